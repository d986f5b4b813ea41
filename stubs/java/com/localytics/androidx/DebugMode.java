/*
 * Stand-in for part of the analytics SDK (not served by any registry): the debug switch.
 */
package com.localytics.androidx;

public class DebugMode {
    public static boolean enabled;
}
