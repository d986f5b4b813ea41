/*
 * Stand-in for part of the analytics SDK (not served by any registry): its version.
 */
package com.localytics.androidx;

public class LibraryVersion {
    public static String value = "stand-in";
}
