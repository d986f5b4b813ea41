/*
 * Stand-in for the analytics SDK's core behind LocalyticsFacade (the SDK is not served by any
 * registry). It keeps what the app hands it (settings, listener, push token, customer id,
 * profile attributes) and sends nothing. A push message carrying a "message" is turned into a
 * notification, which the registered listener may change before it is posted.
 */
package com.localytics.androidx;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.HashMap;
import java.util.Map;

public class LocalyticsManager {

    private static final String TAG = "Localytics";
    static final String CHANNEL_ID = "push";
    private static final LocalyticsManager INSTANCE = new LocalyticsManager();

    /** The customer id. */
    public final ObservableString customerId = new ObservableString();

    Context context;
    boolean loggingEnabled;
    boolean optedOut;
    String pushToken;
    MessagingListener listener;
    final Map<String, String> profileAttributes = new HashMap<>();
    private int notificationId;

    public static LocalyticsManager getInstance() {
        return INSTANCE;
    }

    public void setLoggingEnabled(boolean loggingEnabled) { this.loggingEnabled = loggingEnabled; }
    public void autoIntegrate(Application application) { context = application.getApplicationContext(); }
    public void integrate(Context context) { this.context = context.getApplicationContext(); }
    public void setOptedOut(boolean optedOut) { this.optedOut = optedOut; }
    public void setMessagingListener(MessagingListener listener) { this.listener = listener; }
    /** The push registration id. */
    public void setPushToken(String token) { pushToken = token; }
    public void setCustomerId(String customerId) { this.customerId.set(customerId); }

    public void setProfileAttribute(String attribute, String value, LocalyticsFacade.ProfileScope scope) {
        profileAttributes.put(scope.getCode() + ":" + attribute, value);
    }

    public void tagEvent(String eventName, Map<String, String> attributes, long timeInSeconds, String label) {
        if (loggingEnabled) {
            Log.d(TAG, "Event " + eventName + " " + attributes);
        }
    }

    /**
     * These bodies are empty here: the SDK opens a session, registers for push and uploads what it
     * has collected on dispatch.
     */
    public void openSession() { }
    public void registerPush() { }
    public void H() { }
    public void dispatch() { }
    public void D() { }
    public void E() { }
    public void setCurrentActivity(Activity activity) { }
    public void handleIntent(Intent intent) { }
    public void handlePushIntent(Intent intent) { }

    /** Posts a notification for a push message of this SDK; false for any other message. */
    public boolean handlePushMessage(Map<String, String> data) {
        if (data == null || data.get("message") == null || context == null) {
            return false;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26 && manager.getNotificationChannel(CHANNEL_ID) == null) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, "Notifications", NotificationManager.IMPORTANCE_DEFAULT));
        }
        PushCampaign campaign = new PushCampaign(data);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setContentText(campaign.getMessage())
                .setAutoCancel(true);
        if (campaign.getTitle() != null) {
            builder.setContentTitle(campaign.getTitle());
        }
        if (listener instanceof MessagingListenerAdapter) {
            builder = ((MessagingListenerAdapter) listener).customizeNotification(builder, campaign);
        }
        manager.notify(++notificationId, builder.build());
        return true;
    }
}
