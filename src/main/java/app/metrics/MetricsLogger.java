package app.metrics;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Log;

import com.localytics.androidx.LocalyticsFacade;
import com.renlevik.android.sayhitranslate.SayHiPreferences;

import java.util.Map;

/**
 * Analytics logger backed by Localytics. Nothing is logged unless Localytics data logging
 * is enabled in the preferences.
 */
public class MetricsLogger {
    /**
     * Tag shared by every debug and error line this class writes.
     */
    private static final String LOG_TAG = "Metrics";

    /**
     * Static so the listener object stays referenced after start returns; each call to start
     * replaces it and registers another one.
     */
    private static SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

    private MetricsLogger() {
        // do nothing
    }

    private final static MetricsLogger instance = new MetricsLogger();

    public static MetricsLogger getInstance() {

        return instance;
    }

    /**
     * Initializes Localytics with the application and keeps the analytics collection state in
     * sync with the data collection preferences.
     */
    public void start(Application appContext) {

        // Switched on only while initializing
        LocalyticsFacade.setLoggingEnabled(true);

        LocalyticsFacade.autoIntegrate(appContext);

        // Collection stays off unless both data collection preferences are enabled
        boolean dataCollectionEnabled = (SayHiPreferences.isLocalyticsDataLoggingEnabled() && SayHiPreferences.isDataCollectionEnabled());
        // Receives the inverse of the combined flag, so both preferences must be true to pass
        // false.
        LocalyticsFacade.setOptedOut(!dataCollectionEnabled);

        Log.d(LOG_TAG, "On Start, Analytics collection is set to " + dataCollectionEnabled);

        LocalyticsFacade.setLoggingEnabled(false);

        // Register the device for push
        registerPush();

        // Re-evaluates only the two keys that feed the collection flag; other preference changes
        // are ignored.
        preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {


                if(key.equals("isLocalyticsDataLoggingEnabled") || key.equals("isDataCollectionEnabled")) {
                    boolean dataCollectionEnabled = (SayHiPreferences.isLocalyticsDataLoggingEnabled() && SayHiPreferences.isDataCollectionEnabled());
                    LocalyticsFacade.setOptedOut(!dataCollectionEnabled);
                    Log.d(LOG_TAG, "Analytics collection is set to " + (dataCollectionEnabled));

                }

                // Turning Localytics logging off also lands here, but registerPush does nothing
                // unless the flag is now true.
                if(key.equals("isLocalyticsDataLoggingEnabled")) {
                    // Register the device for push
                    registerPush();
                }


            }
        };
        SayHiPreferences.registerListener(preferenceListener);
        Log.d(LOG_TAG, "Metrics Initialized");
    }

    /**
     * Registers the device for push when Localytics data logging is enabled.
     */
    private void registerPush() {
        // Catches Throwable so a push registration failure never escapes into start or the
        // preference listener.
        if (SayHiPreferences.isLocalyticsDataLoggingEnabled()) {
            try {
                LocalyticsFacade.registerPush();
            } catch (Throwable e) {
                Log.e(LOG_TAG, "Localytics registerPush Failed " + e);
            }
        }

    }


    /**
     * Logs a device attribute. All attributes are Strings.
     */
    public static void logDeviceAttribute(String attributeName, String attributeValue) {
        // These log methods check only the Localytics flag, not the data collection flag combined
        // in start.
        if (SayHiPreferences.isLocalyticsDataLoggingEnabled()) {
            Log.d(LOG_TAG, "Logging a device attribute!");
            LocalyticsFacade.setProfileAttribute(attributeName, attributeValue);
        }

    }

    /**
     * This logs an an event. It must be descriptive.
     */
    public static void logEvent(final String eventName) {
        if (SayHiPreferences.isLocalyticsDataLoggingEnabled()) {
            Log.d(LOG_TAG, "Logging an event!");
            LocalyticsFacade.tagEvent(eventName, null);
        }
    }

    /**
     * Logs an event with attributes. All attributes are Strings.
     */
    public static void logEventWithAttributes(final String eventName, final Map<String, String> attributes) {
        if (SayHiPreferences.isLocalyticsDataLoggingEnabled()) {
            Log.d(LOG_TAG, "Logging an event!");
            LocalyticsFacade.tagEvent(eventName, attributes);
        }
    }

    /**
     * Logs a screen.
     *
     * @param customID This is usually the activity name but you can name it anything you want.
     */
    public static void logScreen(final String customID) {
        if (SayHiPreferences.isLocalyticsDataLoggingEnabled()) {
            Log.d(LOG_TAG, "Logging a screen!");
            LocalyticsFacade.setCustomerId(customID);
        }
    }

    /**
     * Gives attribute maps the literal strings "true" and "false", since all attributes are
     * Strings.
     */
    public static String boolToString(boolean bool) {
        return bool ? "true" : "false";
    }

    /**
     * A null becomes the literal text "null", so an attribute value is never null.
     */
    public static String nullToString(String value) {
        return (value == null) ? "null" : value;
    }
}
