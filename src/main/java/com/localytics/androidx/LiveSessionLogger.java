/*
 * Sends structured live-log entries and campaign reports for SDK activity. Each log method builds
 * a JSON object with a type (push, event or session), a text line and, for some, a metadata
 * object. It then passes the object's string form to sendLiveEntry, inherited from Logger. JSON
 * errors are logged instead of thrown. Push-token, notification, identifier and custom-dimension
 * changes are also reported to CampaignReporter as key/value maps.
 */
package com.localytics.androidx;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class LiveSessionLogger extends Logger {

    private static LiveSessionLogger instance = null;

    LiveSessionLogger(AppContext appContext) {
        super(appContext, true);
    }

    /**
     * Creates the shared instance lazily. The AppContext from the first call is kept, and
     * arguments passed on later calls are ignored.
     */
    static LiveSessionLogger getInstance(AppContext appContext) {
        if(instance == null) {
            instance = new LiveSessionLogger(appContext);
        }

        return instance;
    }

    void logPushTokenRetrieved(String pushToken) {
        try {
            final JSONObject json = new JSONObject();
            json.put("type", "push");
            json.put("text", "Push token retrieved");

            final JSONObject metadata = new JSONObject();
            metadata.put("push_token", pushToken);
            json.put("metadata", metadata);

            // The live entry is sent before the campaign report, so a JSON failure while building
            // it skips both.
            sendLiveEntry(json.toString());

            //send to campaign
            final Map<String, Object> metadataMap = new HashMap<>();
            metadataMap.put("push_token", pushToken);
            CampaignReporter.report(metadataMap);
        } catch (JSONException e) {
            logWithException(Logger.LogLevel.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    void logRegisterPush() {
        try {
            final JSONObject json = new JSONObject();
            json.put("type", "push");
            json.put("text", "registerPush called");

            sendLiveEntry(json.toString());

        } catch (JSONException e) {
            logWithException(Logger.LogLevel.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    void logTaggedEvent(String eventName, Map<String, String> attributes, long value, String source) {
        try {
            final JSONObject json = new JSONObject();
            json.put("type", "event");
            json.put("text", String.format("Tagged Event '%s'", eventName));

            final JSONObject metadata = new JSONObject();
            metadata.put("event_name", eventName);
            // With org.json, putting null removes the key. Null attributes are therefore left out
            // of the metadata rather than written as JSON null, and a null source is dropped the
            // same way.
            metadata.put("attributes", null == attributes ? null : new JSONObject(attributes));
            metadata.put("clv", value);
            metadata.put("source", source);
            json.put("metadata", metadata);

            sendLiveEntry(json.toString());
        } catch(JSONException e) {
            logWithException(Logger.LogLevel.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    void logPushTokenFailure() {
        try {
            final JSONObject json = new JSONObject();
            json.put("type", "push");
            json.put("text", "Failed to retrieve push token");
            sendLiveEntry(json.toString());
        } catch (JSONException e){
            logWithException(Logger.LogLevel.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    void logSessionOpened(boolean firstSession, boolean appUpgraded, boolean calledFromResume) {
        try {
            final JSONObject json = new JSONObject();
            json.put("type", "session");
            json.put("text", "Session Opened");

            final JSONObject metadata = new JSONObject();
            metadata.put("is_open", true);
            metadata.put("is_first", firstSession);
            metadata.put("is_upgrade", appUpgraded);
            metadata.put("is_resume", calledFromResume);
            json.put("metadata", metadata);

            sendLiveEntry(json.toString());
        } catch (JSONException e) {
            logWithException(Logger.LogLevel.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    void logSessionClosed(boolean isQueued, boolean firstSession, boolean appUpgraded, JSONArray screensArray) {
        try {
            final JSONObject json = new JSONObject();
            json.put("type", "session");
            // Example: isQueued true gives "Session Close Queued"; false gives "Session Closed".
            json.put("text", String.format("Session Close%s", isQueued ? " Queued" : "d"));

            final JSONObject metadata = new JSONObject();
            metadata.put("is_open", false);
            // Set to the inverse of isQueued, so it is true only for a close that was not queued.
            metadata.put("is_trueClose", !isQueued);
            metadata.put("is_first", firstSession);
            metadata.put("is_upgrade", appUpgraded);
            // A null screensArray is dropped from the metadata, because org.json removes keys put
            // with null.
            metadata.put("screens", screensArray);
            json.put("metadata", metadata);

            sendLiveEntry(json.toString());
        } catch (JSONException e) {
            logWithException(Logger.LogLevel.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    /**
     * The text follows the parameter as named: enabled true produces "Notifications disabled by
     * the client" and reports notifications_disabled as true.
     */
    void logNotificationsDisabled(final boolean enabled) {
        try {
            final JSONObject json = new JSONObject();
            json.put("type", "push");
            json.put("text", String.format("Notifications %s by the client", enabled ? "disabled" : "enabled"));
            sendLiveEntry(json.toString());

            //send to campaign
            final Map<String, Object> metadataMap = new HashMap<>();
            metadataMap.put("notifications_disabled", enabled);
            CampaignReporter.report(metadataMap);
        } catch (JSONException e) {
            logWithException(Logger.LogLevel.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    /**
     * Writes no live entry. The identifiers and customer id go only to CampaignReporter, and null
     * values are kept in the HashMap.
     */
    void setIdentifiers(final Map<String,String> identifiers, final String customerId) {
        Map<String, Object> data = new HashMap<>();
        data.put("identifiers", identifiers);
        data.put("customer_id", customerId);
        CampaignReporter.report(data);
    }

    /**
     * Reports the dimension map under custom_dimensions, also without a live entry.
     */
    void setCustomDimensions(final Map<Integer,String> dimensions) {
        Map<String, Object> data = new HashMap<>();
        data.put("custom_dimensions", dimensions);
        CampaignReporter.report(data);
    }
}
