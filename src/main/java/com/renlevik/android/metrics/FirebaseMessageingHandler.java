package com.renlevik.android.metrics;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.localytics.androidx.LocalyticsFacade;

public class FirebaseMessageingHandler extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("FirebaseMsgHandler", "Got message from: " + remoteMessage.getFrom() + "\n" + remoteMessage.getData());
        // Only the message's data reaches the push handler; the rest of the message is not passed on.
        LocalyticsFacade.handlePushMessage(remoteMessage.getData());
    }
}
