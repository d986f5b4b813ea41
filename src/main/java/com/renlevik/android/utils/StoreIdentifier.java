/*
 * Maps the installer package name the package manager records for this app onto Store.
 * identifyStore calls getInstallerName and compares the result with fixed names; any other or
 * absent installer gives UNKNOWN.
 */
package com.renlevik.android.utils;

import android.content.Context;

/**
 * Tells which app store installed the app.
 */
public class StoreIdentifier {

    public enum Store { AMAZON_APP_STORE, GOOGLE_PLAY, UNKNOWN }

    /** The installer's package name, or null when it is not known (side-loaded). */
    public static String getInstallerName(Context context) {
        try {
            return context.getPackageManager().getInstallerPackageName(context.getPackageName());
        } catch (IllegalArgumentException e) {
            // The package manager throws this for a package it does not know. Returning null sends
            // identifyStore to UNKNOWN.
            return null;
        }
    }

    public static Store identifyStore(Context context) {
        String installer = getInstallerName(context);
        // The literal comes first, so a null installer compares false instead of throwing.
        if ("com.amazon.venezia".equals(installer)) {
            return Store.AMAZON_APP_STORE;
        }
        if ("com.android.vending".equals(installer) || "com.google.android.feedback".equals(installer)) {
            return Store.GOOGLE_PLAY;
        }
        return Store.UNKNOWN;
    }
}
