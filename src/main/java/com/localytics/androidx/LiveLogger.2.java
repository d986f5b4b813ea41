package com.localytics.androidx;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class LiveLogger {

    final AppContext core;
    /**
     * enabled gates logcat output and active gates sending entries. Both start false and are
     * shared by all instances.
     */
    static boolean enabled;
    static boolean active;
    private boolean sendsLive = false;
    private static LiveLogger instance;

    protected LiveLogger(AppContext core, boolean sendsLive){
        this.sendsLive = sendsLive;
        this.core = core;
    }

    void log(LogLevel level, String text) {
        logWithException(level, text, null);
    }

    void logWithException(LogLevel level, String text, Throwable e) {
        level.logToLogcat(text, e);
        String entry = buildLiveEntry(level, text, e);
        sendLiveEntry(entry);
    }

    void sendLiveEntry(String entry) {

        // An entry is dropped unless live logging is active and this logger was built to send
        // entries.
        if (!active || !sendsLive) {

            return;
        }

        core.sendLiveLogEntry(entry);
    }

    static LiveLogger getInstance(){
        if(instance == null){
            instance = new LiveLogger(Agent.getInstance(), true);
        }
        return instance;
    }

    static void deactivate() {
        active = false;
    }

    static void startLiveLogging(String installId) {
        // Starting has no effect while live logging is already active, and deactivate allows a
        // later start. enabled is never reset here, so logcat output stays on after deactivate.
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
            entry.put("exception", e == null ? "" : e.toString());

            return entry.toString();
        } catch (JSONException f) {
            LogLevel.ERROR.logToLogcat("Failed to create JSON Object for live logging", f);
        }

        // This text is returned when JSON building fails, so a live entry is still sent.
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

        /**
         * Nothing is written until startLiveLogging sets enabled. e may be null.
         */
        private void logToLogcat(final String message, final Throwable e) {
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
                    default:
                        break;
                }
            }
        }
    }
}
