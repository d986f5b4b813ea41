/*
 * Stand-in for part of the analytics SDK (not served by any registry): the type of the
 * listener that the app hands to w0.a(c2).
 */
package com.localytics.androidx;

public interface c2 {
}
