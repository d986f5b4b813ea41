/*
 * A static front for LocalyticsManager.getInstance(). Each public call first checks that the
 * device is at LOLLIPOP or higher. Below that level it logs a warning and does nothing, and
 * handlePushMessage returns false. getVersion and getCustomerId skip the check. The class keeps no
 * state of its own; state lives in the manager singleton and in DebugMode.
 */
package com.localytics.androidx;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import java.util.Map;

public class LocalyticsFacade {

    public enum Side {
        LEFT, RIGHT
    }

    /**
     * Scope for attributes; getCode() gives its short code, "org" or "app".
     */
    public enum ProfileScope {
        ORGANIZATION("org"),
        APPLICATION("app");

        /**
         * The short code returned by getCode, fixed per constant.
         */
        private final String code;

        ProfileScope(final String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void setLoggingEnabled(final boolean loggingEnabled) {
        // Forwards the flag to the manager only on supported levels; on older devices logging
        // stays as it was.
        if (isApiLevelSupported(Build.VERSION_CODES.LOLLIPOP)) {
            LocalyticsManager.getInstance().setLoggingEnabled(loggingEnabled);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void setDebugModeEnabled(final boolean debugModeEnabled) {
        if (isApiLevelSupported(Build.VERSION_CODES.LOLLIPOP)) {
            // Sets DebugMode.enabled directly instead of going through LocalyticsManager.getInstance().
            DebugMode.enabled = debugModeEnabled;
        }
    }

    /**
     * @param application Must be non-null.
     * @throws IllegalArgumentException If <code>application</code> is <code>null</code>.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void autoIntegrate(final Application application) {
        if (isApiLevelSupported(Build.VERSION_CODES.LOLLIPOP)) {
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
    public static void integrate(final Context context) {
        // As in autoIntegrate, a null context is only rejected on supported levels.
        if (isApiLevelSupported(Build.VERSION_CODES.LOLLIPOP)) {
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
    public static void onNewIntent(final Activity activity, final Intent intent) {
        // The level is checked here and again inside handleNewIntent and in each step it calls.
        if (isApiLevelSupported(Build.VERSION_CODES.LOLLIPOP)) {
            handleNewIntent(activity, intent);
        }
    }

    /**
     * Runs the steps in this fixed order. Each public step repeats the level check, so on an older
     * device nothing here runs.
     */
    private static void handleNewIntent(final Activity activity, final Intent intent) {
        if (isApiLevelSupported(Build.VERSION_CODES.LOLLIPOP)) {
            // The same intent goes first to handlePushIntent and then to handleIntent, after the
            // session is opened, events dispatched and the activity set.
            openSession();
            dispatch();
            setCurrentActivity(activity);
            handlePushIntent(intent);
            handleIntent(intent);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void openSession() {
        if (isApiLevelSupported(Build.VERSION_CODES.LOLLIPOP)) {
            LocalyticsManager.getInstance().openSession();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void registerPush() {
        if (isApiLevelSupported(Build.VERSION_CODES.LOLLIPOP)) {
            // Forwards with no arguments.
            LocalyticsManager.getInstance().registerPush();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void d() {
        if (isApiLevelSupported(Build.VERSION_CODES.LOLLIPOP)) {
            // Forwards to the manager's H under the level check.
            LocalyticsManager.getInstance().H();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void dispatch() {
        if (isApiLevelSupported(Build.VERSION_CODES.LOLLIPOP)) {
            // Forwards to the manager's dispatch, which handleNewIntent also calls as its second
            // step.
            LocalyticsManager.getInstance().dispatch();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void b() {
        if (isApiLevelSupported(Build.VERSION_CODES.LOLLIPOP)) {
            // Forwards to the manager's D under the level check.
            LocalyticsManager.getInstance().D();
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void c() {
        if (isApiLevelSupported(Build.VERSION_CODES.LOLLIPOP)) {
            // Forwards to the manager's E under the level check.
            LocalyticsManager.getInstance().E();
        }
    }

    public static String getVersion() {
        // Reads LibraryVersion.value directly, with no level check.
        return LibraryVersion.value;
    }

    /**
     * Same as {@link #tagEvent(String, Map, long)} with a time of 0.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void tagEvent(final String eventName, final Map<String, String> eventAttribute) {
        tagEvent(eventName, eventAttribute, 0);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void tagEvent(final String eventName, final Map<String, String> eventAttribute, final long timeInSeconds) {
        if (isApiLevelSupported(Build.VERSION_CODES.LOLLIPOP)) {
            // Every event sent through this class carries the "integration" label.
            LocalyticsManager.getInstance().tagEvent(eventName, eventAttribute, timeInSeconds, "integration");
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void setPushToken(final String token) {
        if (isApiLevelSupported(Build.VERSION_CODES.LOLLIPOP)) {
            // The token is passed on as given; nothing here checks for null or empty.
            LocalyticsManager.getInstance().setPushToken(token);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void handlePushIntent(final Intent intent) {
        if (isApiLevelSupported(Build.VERSION_CODES.LOLLIPOP)) {
            // Also called by handleNewIntent, before handleIntent, with the same intent.
            LocalyticsManager.getInstance().handlePushIntent(intent);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void handleIntent(final Intent intent) {
        if (isApiLevelSupported(Build.VERSION_CODES.LOLLIPOP)) {
            // Also called last by handleNewIntent.
            LocalyticsManager.getInstance().handleIntent(intent);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void setMessagingListener(final MessagingListener listener) {
        if (isApiLevelSupported(Build.VERSION_CODES.LOLLIPOP)) {
            // Passes the listener on unchanged.
            LocalyticsManager.getInstance().setMessagingListener(listener);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void setOptedOut(final boolean optedOut) {
        if (isApiLevelSupported(Build.VERSION_CODES.LOLLIPOP)) {
            // Forwards the flag, whichever value it has.
            LocalyticsManager.getInstance().setOptedOut(optedOut);
        }
    }

    /**
     * @return false when the API level is too low, otherwise the delegate's result.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static boolean handlePushMessage(final Map<String, String> extras) {
        if (isApiLevelSupported(Build.VERSION_CODES.LOLLIPOP)) {
            // On supported levels the delegate's answer is returned unchanged.
            return LocalyticsManager.getInstance().handlePushMessage(extras);
        }
        // False is returned both for an unsupported OS version and for a false result from the
        // delegate.
        return false;
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void setCurrentActivity(final Activity activity) {
        if (isApiLevelSupported(Build.VERSION_CODES.LOLLIPOP)) {
            // Also called by handleNewIntent before the intents are handled.
            LocalyticsManager.getInstance().setCurrentActivity(activity);
        }
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void setProfileAttribute(final String attribute, final String value, final ProfileScope scope) {
        if (isApiLevelSupported(Build.VERSION_CODES.LOLLIPOP)) {
            // The scope enum itself is passed; getCode gives its short form.
            LocalyticsManager.getInstance().setProfileAttribute(attribute, value, scope);
        }
    }

    /**
     * Same as {@link #setProfileAttribute(String, String, ProfileScope)} with the
     * {@link ProfileScope#APPLICATION} scope.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void setProfileAttribute(final String attribute, final String value) {
        setProfileAttribute(attribute, value, ProfileScope.APPLICATION);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static void setCustomerId(final String customerId) {
        if (isApiLevelSupported(Build.VERSION_CODES.LOLLIPOP)) {
            // Forwarded as given; getCustomerId reads the manager's customerId field.
            LocalyticsManager.getInstance().setCustomerId(customerId);
        }
    }

    /**
     * Returns whether the device runs at least the given API level and logs a warning if not.
     */
    private static boolean isApiLevelSupported(final int apiLevel) {
        // Gate for every public call. It passes when the device API level is at least apiLevel;
        // for example, apiLevel 21 on a device at 19 gives false. On false it logs a warning and
        // the caller skips its work without throwing.
        final boolean result = apiLevel <= Build.VERSION.SDK_INT;
        if (!result) {
            // The message prints the device level first, then the required level.
            Log.w("Localytics", String.format("Suppressing method call.  Current OS version (%s) does not support this functionality. " +
                    "Functionality can only be run on API %s or higher", Build.VERSION.SDK_INT, apiLevel));
        }
        return result;
    }

    /**
     * No level gate here or in getVersion(), so both return a value on any OS version.
     */
    public static ObservableString getCustomerId() {
        // Returns the manager's own ObservableString instance, so listeners added to it hear later
        // changes to the customer id.
        return LocalyticsManager.getInstance().customerId;
    }

}
