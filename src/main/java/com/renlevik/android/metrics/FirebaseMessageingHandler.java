package com.renlevik.android.metrics;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class FirebaseMessageingHandler extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d("FirebaseMsgHandler", "Got message from: " + remoteMessage.a() + "\n" + remoteMessage.b());
        // Only these two values reach PushHandler; the rest of the message is not passed on.
        PushHandler.handleMessage(remoteMessage.a(), remoteMessage.b());
    }
}
