/*
 * Stand-in for the crash reporting SDK, which no package registry serves: it keeps logs and
 * exceptions in the device log and sends nothing.
 */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {

    private static final String TAG = "Crashlytics";

    public static void log(String message) {
        Log.i(TAG, message);
    }

    public static void logException(Throwable throwable) {
        Log.e(TAG, "Logged exception", throwable);
    }
}
