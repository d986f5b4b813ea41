/*
 * Request body that polls the server for feedback, carrying a device id and a
 * TranslationCompletionType event; null fields are left out of the JSON and unknown properties
 * ignored when read.
 */
package com.renlevik.android.dataobjects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class FeedbackPollRequest implements Marker, Serializable {

    private static final long serialVersionUID = 1L;
    private String deviceId;
    private TranslationCompletionType eventType;

    public String getDeviceId() {
        return deviceId;
    }

    public TranslationCompletionType getEventType() {
        return eventType;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setEventType(TranslationCompletionType eventType) {
        this.eventType = eventType;
    }
}
