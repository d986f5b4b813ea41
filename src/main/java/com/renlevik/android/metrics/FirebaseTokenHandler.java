package com.renlevik.android.metrics;

import android.util.Log;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

public class FirebaseTokenHandler extends FirebaseInstanceIdService {
    @Override
    public void onTokenRefresh() {
        String token = FirebaseInstanceId.a().d();
        // Logs only that a refresh happened; the token itself is never logged.
        Log.d("FirebaseTokenHandler", "Refreshed token");

        PushHandler.handleToken(token);
    }
}
