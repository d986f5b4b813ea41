package com.localytics.androidx;

import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Extends the FirebaseInstanceIdService.
 */
public class FirebaseTokenService extends FirebaseInstanceIdService {
    /**
     * Passes the shared manager instance to the token handler.
     */
    public FirebaseTokenService() {
        // Runs on every construction of this service, so registration can happen repeatedly.
        TokenRefreshHandler.register(LocalyticsManager.getInstance());
    }
}
