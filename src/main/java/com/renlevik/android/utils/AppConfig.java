/*
 * Resolves a named setting by checking the prefixed system property first, then the string
 * resource of that name in the context saved by load. Before load runs, only the property counts,
 * and a missing key yields null.
 */
package com.renlevik.android.utils;

import android.content.Context;

/**
 * The app's settings: each key is a string resource of the same name (res/values/config.xml).
 * A system property "talkbridge.<key>" overrides a value, so a run can point the app at another
 * server (for example the stand-in back end on this machine).
 */
public class AppConfig {

    private static Context context;

    public static void load(Context appContext) {
        context = appContext.getApplicationContext() != null ? appContext.getApplicationContext() : appContext;
    }

    public static String getValue(String key) {
        String value = System.getProperty("talkbridge." + key);
        if (value != null || context == null) {
            return value;
        }
        // getIdentifier returns 0 for an unknown key, which becomes null.
        int id = context.getResources().getIdentifier(key, "string", context.getPackageName());
        return id == 0 ? null : context.getString(id);
    }
}
