/*
 * Forwards each incoming push message's data map and each new registration token to the imported
 * push-handling facade.
 */
package com.renlevik.android.sayhitranslate;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.localytics.androidx.LocalyticsFacade;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if ( LocalyticsFacade.handlePushMessage( remoteMessage.getData() ) ) {
        }
    }

    @Override
    public void onNewToken(String s) {
        // Called whenever Firebase issues a new token, so the facade always holds the current one.
        LocalyticsFacade.setPushToken( s );
    }
}
