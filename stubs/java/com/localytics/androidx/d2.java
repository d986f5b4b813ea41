/*
 * Stand-in for part of the analytics SDK (not served by any registry): a listener that may
 * change each push notification before it is posted.
 */
package com.localytics.androidx;

import androidx.core.app.NotificationCompat;

public abstract class d2 implements c2 {

    public NotificationCompat.Builder a(NotificationCompat.Builder builder, PushCampaign campaign) {
        return builder;
    }
}
