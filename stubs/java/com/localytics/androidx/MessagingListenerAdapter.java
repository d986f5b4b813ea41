/*
 * Stand-in for part of the analytics SDK (not served by any registry): a listener that may
 * change each push notification before it is posted.
 */
package com.localytics.androidx;

import androidx.core.app.NotificationCompat;

public abstract class MessagingListenerAdapter implements MessagingListener {

    public NotificationCompat.Builder customizeNotification(NotificationCompat.Builder builder, PushCampaign campaign) {
        return builder;
    }
}
