/*
 * Builds JSON live-log entries that describe profile attribute changes and passes them to the
 * inherited sendLiveEntry. logProfileOperation assembles an entry from two parts. One is a
 * human-readable text from buildProfileMessage. The other is a metadata object whose value goes
 * through toJsonValue, so Sets appear as JSON arrays in both places. getInstance creates one
 * shared instance lazily.
 */
package com.localytics.androidx;

import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Singleton live logger for profile operations.
 */
class ProfileLiveLogger extends LiveLogger {
    private static ProfileLiveLogger instance4;

    ProfileLiveLogger(AppContext core){
        super(core, true);
    }

    /**
     * The core passed on the first call creates the instance; later calls return it and ignore
     * their argument.
     */
    static ProfileLiveLogger getInstance(AppContext core){
        if(instance4 == null){
            instance4 = new ProfileLiveLogger(core);
        }
        return instance4;
    }

    /**
     * A JSONException from any put is caught and logged at error level, and in that case no entry
     * is sent.
     */
    void logProfileOperation(ProfileManager.ProfileAction profileAction, String attributeName, Object attributeValue, String scope, String source) {
        JSONObject entry;
        try {
            entry = new JSONObject();
            entry.put("type", "profile");
            entry.put("text", buildProfileMessage(profileAction, attributeName, attributeValue));
            final JSONObject metadata = new JSONObject();
            metadata.put("action", profileAction.getActionName());
            metadata.put("attribute_name", attributeName);
            metadata.put("attribute_value", toJsonValue(attributeValue));
            metadata.put("scope", scope);
            metadata.put("source", source);
            entry.put("metadata", metadata);
            sendLiveEntry(entry.toString());
        } catch (JSONException e) {
            logWithException(LogLevel.ERROR, "Failed to create JSON Object for live logging", e);
        }
    }

    private String buildProfileMessage(ProfileManager.ProfileAction profileAction, String attributeName, Object attributeValue) {
        // A null value becomes an empty string, so an ASSIGN of null reads "Profile value '' set
        // for 'name'".
        String text = attributeValue != null ? attributeValue.toString() : "";
        String text2;
        switch(profileAction){
            case ASSIGN:
                // A Set is rendered as a JSON array; for example, a set of "a" and "b" gives text
                // like ["a","b"] in the set's iteration order.
                if(attributeValue instanceof Set){
                    JSONArray arrayValues = new JSONArray();
                    for(Object val : (Set<Object>)attributeValue){
                        arrayValues.put(val);
                    }
                    text = arrayValues.toString();
                }
                text2 = String.format("Profile value '%s' set for '%s'", text, attributeName);
                break;
            case DELETE:
                text2 = String.format("Profile attribute '%s' has been deleted", attributeName);
                break;
            case INCREMENT:
                String verb;
                if(attributeValue instanceof Number){
                    // The direction comes from intValue: 5 gives "incremented by 5" and -2 gives
                    // "decremented by -2". Both 0 and 0.5 truncate to 0 and read "decremented".
                    verb = ((Number)attributeValue).intValue() > 0 ? "incremented" : "decremented";
                    text2 = String.format("Profile attribute '%s' has been %s by %s", attributeName, verb, attributeValue);
                }else{
                    text2 = String.format("Profile attribute '%s' has been incremented", attributeName);
                }
                break;
            case SETADD:
                if(attributeValue instanceof Set){
                    JSONArray arrayValues = new JSONArray();
                    for(Object val : (Set<Object>)attributeValue){
                        arrayValues.put(val);
                    }
                    text = arrayValues.toString();
                }
                text2 = String.format("Profile values '%s' added to '%s'", text, attributeName);
                break;
            case SETREMOVE:
                if(attributeValue instanceof Set){
                    JSONArray arrayValues = new JSONArray();
                    for(Object val : (Set<Object>)attributeValue){
                        arrayValues.put(val);
                    }
                    text = arrayValues.toString();
                }
                text2 = String.format("Profile values '%s' removed from '%s'", text, attributeName);
                break;
            // Any other action yields an empty message.
            default:
                text2 = "";
                break;
        }
        return text2;
    }

    /**
     * Copies Set elements into a new JSONArray so the metadata holds an array; any other value,
     * including null, is returned unchanged.
     */
    private Object toJsonValue(final Object value) {
        if (value instanceof Set) {
            final JSONArray result = new JSONArray();
            for (Object object: (Set<Object>) value) {
                result.put(object);
            }
            return result;
        } else {
            return value;
        }
    }
}
