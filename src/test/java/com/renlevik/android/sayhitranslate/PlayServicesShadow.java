/*
 * Robolectric shadow of GoogleApiAvailabilityLight that reports Play services as available, so
 * code that checks for them goes ahead on the JVM; tests enable it through @Config shadows.
 */
package com.renlevik.android.sayhitranslate;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.GoogleApiAvailabilityLight;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** A device with current Google Play services, which the JVM host lacks. */
@Implements(GoogleApiAvailabilityLight.class)
public class PlayServicesShadow {

    @Implementation
    protected int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    @Implementation
    protected int getApkVersion(Context context) {
        // Reports exactly the version code the client library was built with.
        return GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE;
    }
}
