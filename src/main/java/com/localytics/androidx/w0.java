package com.localytics.androidx;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.Map;

public class w0 {

    public enum a_2 {
        LEFT, RIGHT
    }

    /**
     * Scope for attributes; d() gives its short code, "org" or "app".
     */
    public enum b_2 {
        ORGANIZATION("org"),
        APPLICATION("app");

        private final String b;

        b_2(final String code) {
            this.b = code;
        }

        public String d() {
            return b;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void a(final boolean loggingEnabled) {
        if (a(Build.VERSION_CODES.LOLLIPOP)) {
            LocalyticsManager.getInstance().setLoggingEnabled(loggingEnabled);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void b(final boolean debugModeEnabled) {
        if (a(Build.VERSION_CODES.LOLLIPOP)) {
            // Sets DebugMode.enabled directly instead of going through LocalyticsManager.getInstance().
            DebugMode.enabled = debugModeEnabled;
        }
    }

    /**
     * @param application Must be non-null.
     * @throws IllegalArgumentException If <code>application</code> is <code>null</code>.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void a(final Application application) {
        if (a(Build.VERSION_CODES.LOLLIPOP)) {
            // The null check comes after the level check, so on devices below LOLLIPOP a null
            // argument is ignored rather than rejected.
            if (application == null) {
                throw new IllegalArgumentException("application cannot be null");
            }

            LocalyticsManager.getInstance().autoIntegrate(application);
        }
    }

    /**
     * @param context Must be non-null.
     * @throws IllegalArgumentException If <code>context</code> is <code>null</code>.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void a(final Context context) {
        if (a(Build.VERSION_CODES.LOLLIPOP)) {
            if (context == null) {
                throw new IllegalArgumentException("context cannot be null");
            }

            LocalyticsManager.getInstance().integrate(context);
        }
    }


    /**
     * Convenience method that runs several of the other calls in one step.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void b(final Activity activity, final Intent intent) {
        if (a(Build.VERSION_CODES.LOLLIPOP)) {
            a(activity, intent);
        }
    }

    /**
     * Runs the steps in this fixed order. Each public step repeats the level check, so on an older
     * device nothing here runs.
     */
    private static void a(final Activity activity, final Intent intent) {
        if (a(Build.VERSION_CODES.LOLLIPOP)) {
            f();
            h();
            a(activity);
            b(intent);
            a(intent);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void f() {
        if (a(Build.VERSION_CODES.LOLLIPOP)) {
            LocalyticsManager.getInstance().openSession();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void g() {
        if (a(Build.VERSION_CODES.LOLLIPOP)) {
            LocalyticsManager.getInstance().registerPush();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void d() {
        if (a(Build.VERSION_CODES.LOLLIPOP)) {
            LocalyticsManager.getInstance().H();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void h() {
        if (a(Build.VERSION_CODES.LOLLIPOP)) {
            LocalyticsManager.getInstance().dispatch();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void b() {
        if (a(Build.VERSION_CODES.LOLLIPOP)) {
            LocalyticsManager.getInstance().D();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void c() {
        if (a(Build.VERSION_CODES.LOLLIPOP)) {
            LocalyticsManager.getInstance().E();
        }
    }

    public static String e() {
        return LibraryVersion.value;
    }

    /**
     * Same as {@link #a(String, Map, long)} with a time of 0.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void a(final String eventName, final Map<String, String> eventAttribute) {
        a(eventName, eventAttribute, 0);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void a(final String eventName, final Map<String, String> eventAttribute, final long timeInSeconds) {
        if (a(Build.VERSION_CODES.LOLLIPOP)) {
            // Every event sent through this class carries the "integration" label.
            LocalyticsManager.getInstance().tagEvent(eventName, eventAttribute, timeInSeconds, "integration");
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void a(final String name) {
        if (a(Build.VERSION_CODES.LOLLIPOP)) {
            LocalyticsManager.getInstance().setPushToken(name);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void b(final Intent intent) {
        if (a(Build.VERSION_CODES.LOLLIPOP)) {
            LocalyticsManager.getInstance().handlePushIntent(intent);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void a(final Intent intent) {
        if (a(Build.VERSION_CODES.LOLLIPOP)) {
            LocalyticsManager.getInstance().handleIntent(intent);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void a(final MessagingListener callback) {
        if (a(Build.VERSION_CODES.LOLLIPOP)) {
            LocalyticsManager.getInstance().setMessagingListener(callback);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void c(final boolean value) {
        if (a(Build.VERSION_CODES.LOLLIPOP)) {
            LocalyticsManager.getInstance().setOptedOut(value);
        }
    }

    /**
     * @return false when the API level is too low, otherwise the delegate's result.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean a(final Map<String, String> extras) {
        if (a(Build.VERSION_CODES.LOLLIPOP)) {
            return LocalyticsManager.getInstance().handlePushMessage(extras);
        }
        // False is returned both for an unsupported OS version and for a false result from the
        // delegate.
        return false;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void a(final Activity activity) {
        if (a(Build.VERSION_CODES.LOLLIPOP)) {
            LocalyticsManager.getInstance().setCurrentActivity(activity);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void a(final String attribute, final String value, final b_2 scope) {
        if (a(Build.VERSION_CODES.LOLLIPOP)) {
            LocalyticsManager.getInstance().setProfileAttribute(attribute, value, scope);
        }
    }

    /**
     * Same as {@link #a(String, String, b_2)} with the {@link b_2#APPLICATION} scope.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void a(final String attribute, final String value) {
        a(attribute, value, b_2.APPLICATION);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void b(final String customerId) {
        if (a(Build.VERSION_CODES.LOLLIPOP)) {
            LocalyticsManager.getInstance().setCustomerId(customerId);
        }
    }

    /**
     * Returns whether the device runs at least the given API level and logs a warning if not.
     */
    private static boolean a(final int apiLevel) {
        // Gate for every public call. It passes when the device API level is at least apiLevel;
        // for example, apiLevel 21 on a device at 19 gives false. On false it logs a warning and
        // the caller skips its work without throwing.
        final boolean result = apiLevel <= Build.VERSION.SDK_INT;
        if (!result) {
            Log.w("Localytics", String.format("Suppressing method call.  Current OS version (%s) does not support this functionality. " +
                    "Functionality can only be run on API %s or higher", Build.VERSION.SDK_INT, apiLevel));
        }
        return result;
    }

    /**
     * No level gate here or in e(), so both return a value on any OS version.
     */
    public static ObservableString a() {
        return LocalyticsManager.getInstance().customerId;
    }

}
