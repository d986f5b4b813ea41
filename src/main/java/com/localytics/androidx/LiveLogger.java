/*
 * Formats SDK log text and location and geofence events as JSON entries and forwards them through
 * an AppContext, while also writing log text to Logcat. Two static flags control output: enabled
 * gates Logcat, and active, together with the per-instance sendsLive, gates forwarding.
 * startLiveLogging sets both flags and asks Agent to start live logging; deactivate clears only
 * active, so Logcat output continues. Each event method builds a {type, text, metadata} object. If
 * JSON building fails, it reports the failure as an ERROR raw entry through logWithException. Two
 * lazily created instances exist side by side, one bound to Agent and one to the first context
 * passed in.
 */
package com.localytics.androidx;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveLogger
{

    final AppContext core;
    /**
     * Checked in LogLevel.logToLogcat; set only by startLiveLogging and never cleared in this
     * class.
     */
    static boolean enabled;
    /**
     * Checked in sendLiveEntry; set by startLiveLogging and cleared by deactivate.
     */
    static boolean active;
    private boolean sendsLive = false;
    /**
     * Used only by the no-argument getInstance, which binds it to Agent.
     */
    private static LiveLogger instance;
    /**
     * Used only by getInstance(AppContext), separately from instance.
     */
    private  static LiveLogger instance3 = null;

    protected LiveLogger(AppContext core, boolean sendsLive){
        this.sendsLive = sendsLive;
        this.core = core;
    }

    private LiveLogger(AppContext context)
    {
        this(context, true);
    }

    static LiveLogger getInstance(AppContext context)
    {
        // Once created, later calls return the same object and ignore the context they pass.
        if( instance3 == null)
        {
            instance3 = new LiveLogger(context);
        }
        return instance3;
    }

    void sendGeofencesUrl(String url)
    {
        Map<String, Object> arg = new HashMap<>();
        arg.put("places_geofences_url", url);
        // Sent as a state update under the "places_geofences_url" key, using core.
        core.requestStateUpdate(arg);
    }

    void logLocationMonitoring(boolean enabled, String source, String persistence)
    {
        try
        {
            JSONObject logEntry = new JSONObject();

            logEntry.put("type", "location");
            // Yields, for example, "Location monitoring enabled in SDK".
            logEntry.put("text", String.format("Location monitoring %s in SDK", enabled ? "enabled" : "disabled"));

            JSONObject metaData = new JSONObject();
            metaData.put("enabled", enabled);
            metaData.put("source", source);
            metaData.put("persistence", persistence);
            logEntry.put("metadata", metaData);

            sendLiveEntry(logEntry.toString());
        }
        catch (JSONException e)
        {
            // The failure goes to Logcat if enabled, and forwards as a raw entry if active.
            logWithException(LogLevel.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    void logLocationUpdate(double latitude, double longitude)
    {
        try
        {
            JSONObject logEntry = new JSONObject();

            logEntry.put("type", "location");
            logEntry.put("text", String.format("Location updated to (%s, %s)", latitude, longitude));

            JSONObject metaData = new JSONObject();
            metaData.put("lat", latitude);
            metaData.put("long", longitude);
            logEntry.put("metadata", metaData);

            sendLiveEntry(logEntry.toString());
        }
        catch (JSONException e)
        {
            logWithException(LogLevel.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    void logGeofenceTriggered(Region region, Region.RegionEvent event)
    {
        try
        {
            JSONObject logEntry = new JSONObject();

            logEntry.put("type", "places");
            logEntry.put("text", String.format("Geofence %s triggered for geofence '%s'", event.type, region.getName()));

            JSONObject metaData = new JSONObject();
            metaData.put("geofence", region.getName());
            metaData.put("event", event.type);
            logEntry.put("metadata", metaData);

            sendLiveEntry(logEntry.toString());
        }
        catch (JSONException e)
        {
            logWithException(LogLevel.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    void logGeofenceTriggerSuppressed(Region region, Region.RegionEvent event, long timestampEnter, long dwellTime)
    {
        try
        {
            JSONObject logEntry = new JSONObject();

            logEntry.put("type", "places");
            // The reason text is computed by describeSuppression from the event and dwell time.
            logEntry.put("text", String.format("Geofence %s trigger suppressed for geofence '%s'; %s", event.type, region.getName(), describeSuppression(event, dwellTime)));

            JSONObject metaData = new JSONObject();
            metaData.put("geofence", region.getName());
            metaData.put("event", event.type);
            metaData.put("enter_time", timestampEnter);
            metaData.put("dwell_time", dwellTime);
            // Min and max dwell times are read from the settings at logging time, not at the time
            // of the event.
            metaData.put("min_dwell_time", GeofenceSettings.getInstance().getMinDwellTime());
            metaData.put("max_dwell_time", GeofenceSettings.getInstance().getMaxDwellTime());
            logEntry.put("metadata", metaData);

            sendLiveEntry(logEntry.toString());
        }
        catch (JSONException e)
        {
            logWithException(LogLevel.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    void logGeofenceEventTagged(Region region, boolean isEntryEvent, long dwellTime)
    {
        try
        {
            JSONObject logEntry = new JSONObject();

            String eventType = isEntryEvent ? "enter" : "exit";
            logEntry.put("type", "places");
            logEntry.put("text", String.format("Geofence %s event tagged for geofence '%s'", eventType, region.getName()));

            JSONObject metaData = new JSONObject();
            metaData.put("geofence", region.getName());
            metaData.put("event", eventType);
            // Dwell time is recorded only for exit events.
            if (!isEntryEvent)
            {
                metaData.put("dwellTime", dwellTime);
            }
            logEntry.put("metadata", metaData);

            sendLiveEntry(logEntry.toString());
        }
        catch (JSONException e)
        {
            logWithException(LogLevel.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    void logGeofenceEventSuppressed(Region region, boolean isEntryEvent)
    {
        try
        {
            JSONObject logEntry = new JSONObject();

            String eventType = isEntryEvent ? "enter" : "exit";
            logEntry.put("type", "places");
            logEntry.put("text",
                    String.format("Geofence %s event suppressed for geofence '%s'; Analytics disabled for %s events", eventType, region.getName(), eventType));

            JSONObject metaData = new JSONObject();
            metaData.put("geofence", region.getName());
            metaData.put("event", eventType);
            logEntry.put("metadata", metaData);

            sendLiveEntry(logEntry.toString());
        }
        catch (JSONException e)
        {
            logWithException(LogLevel.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    // region Helper Methods
    private String describeSuppression(Region.RegionEvent event, long dwellTime)
    {
        long minDwellTime = GeofenceSettings.getInstance().getMinDwellTime();
        // Any event other than ENTER is described as a dwell-time suppression, and the comparison
        // is strict. With a minimum of 60, a dwell of 60 reads "short" and a dwell of 61 reads
        // "long".
        return (event == Region.RegionEvent.ENTER)
                ? "Too many geofencing events have been received within the throttle time"
                : "Dwell time was too " + (minDwellTime < dwellTime ? "long" : "short");
    }
    //endregion

    void log(LogLevel level, String text) {
        logWithException(level, text, null);
    }

    void logWithException(LogLevel level, String text, Throwable e) {
        // Logcat output depends only on enabled; forwarding is decided separately in
        // sendLiveEntry.
        level.logToLogcat(text, e);
        String entry = buildLiveEntry(level, text, e);
        sendLiveEntry(entry);
    }

    void sendLiveEntry(String entry) {

        // Both conditions must hold; an instance built with sendsLive false never forwards, even
        // while active.
        if (!active || !sendsLive) {

            return;
        }

        core.sendLiveLogEntry(entry);
    }

    static LiveLogger getInstance(){
        if(instance == null){
            // Uses the Agent singleton as the AppContext.
            instance = new LiveLogger(Agent.getInstance(), true);
        }
        return instance;
    }

    static void deactivate() {
        active = false;
    }

    static void startLiveLogging(String installId) {
        // Does nothing when settings disable live logging or when it is already active, so
        // repeated calls start it only once.
        if (GeofenceSettings.getInstance().isLiveLoggingEnabled() && !active) {
            enabled = true;
            active = true;
            Agent.getInstance().startLiveLogging(installId);
        }
    }

    private String buildLiveEntry(LogLevel level, String text, Throwable e) {
        JSONObject entry;
        try {
            entry = new JSONObject();
            entry.put("type", "raw");
            entry.put("level", level.toString());
            entry.put("text", text);
            // An empty string stands in when there is no exception, so the key is always present.
            entry.put("exception", e == null ? "" : e.toString());

            return entry.toString();
        } catch (JSONException f) {
            // Logs to Logcat directly instead of through logWithException, which calls this method
            // and would build another entry.
            LogLevel.ERROR.logToLogcat("Failed to create JSON Object for live logging", f);
        }

        // The fallback is plain text, not JSON, and is forwarded unchanged by logWithException.
        return "Failed to generate live logging entry";
    }

    enum LogLevel {

        VERBOSE,
        INFO,
        DEBUG,
        WARN,
        WTF,
        ERROR,
        ;

        private void logToLogcat(final String message, final Throwable e) {
            // Silent until startLiveLogging has set enabled.
            if (enabled) {
                switch (this) {
                    case INFO:
                        Log.i("Localytics", message, e);
                        break;
                    case DEBUG:
                        Log.d("Localytics", message, e);
                        break;
                    case WARN:
                        Log.w("Localytics", message, e);
                        break;
                    case WTF:
                        Log.wtf("Localytics", message, e);
                        break;
                    case ERROR:
                        Log.e("Localytics", message, e);
                        break;
                    case VERBOSE:
                        Log.v("Localytics", message, e);
                        break;
                    // Unreachable, since every constant has its own case.
                    default:
                        break;
                }
            }
        }
    }
}
