/*
 * Thin wrappers over GoogleApiAvailability. isAvailable requires a SUCCESS status, and
 * isVersionSupported also compares the installed APK version with the library's
 * GOOGLE_PLAY_SERVICES_VERSION_CODE.
 */
package com.renlevik.android.utils;

import android.content.Context;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;

/**
 * Checks for Google Play services on the device.
 */
public class PlayServicesUtils {

    public static boolean isAvailable(Context context) {
        return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS;
    }

    /** Installed and at least the version this app was built against. */
    public static boolean isVersionSupported(Context context) {
        // Short-circuits, so the version is queried only when services report as available.
        return isAvailable(context)
                && GoogleApiAvailability.getInstance().getApkVersion(context) >= GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE;
    }
}
