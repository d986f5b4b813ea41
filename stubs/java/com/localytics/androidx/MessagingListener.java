/*
 * Stand-in for part of the analytics SDK (not served by any registry): the type of the
 * listener that the app hands to LocalyticsFacade.setMessagingListener.
 */
package com.localytics.androidx;

public interface MessagingListener {
}
