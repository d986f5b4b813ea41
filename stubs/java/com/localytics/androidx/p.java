/*
 * Stand-in for part of the analytics SDK (not served by any registry): its version.
 */
package com.localytics.androidx;

public class p {
    public static String a = "stand-in";
}
