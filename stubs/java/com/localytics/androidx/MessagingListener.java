/*
 * Stand-in for part of the analytics SDK (not served by any registry): the type of the
 * listener that the app hands to w0.a(MessagingListener).
 */
package com.localytics.androidx;

public interface MessagingListener {
}
