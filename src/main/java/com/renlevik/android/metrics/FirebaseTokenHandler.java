/*
 * Reacts to a Firebase instance ID token refresh by reading the current token and handing it to
 * the Localytics facade as the push token.
 */
package com.renlevik.android.metrics;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.localytics.androidx.LocalyticsFacade;

public class FirebaseTokenHandler extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        String token = FirebaseInstanceId.getInstance().getToken();
        // Only the refresh event is logged; the token value itself is kept out of the log.
        Log.d("FirebaseTokenHandler", "Refreshed token");

        LocalyticsFacade.setPushToken(token);
    }
}
