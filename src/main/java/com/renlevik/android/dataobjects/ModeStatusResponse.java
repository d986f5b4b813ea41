/*
 * Server reply on mode status, saying whether image mode and conversation mode are enabled and
 * giving a deprecation date kept as a raw string rather than a Date. Only getters are offered, so
 * code using it can read but not set these values.
 */
package com.renlevik.android.dataobjects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ModeStatusResponse implements Marker, Serializable {
    private String deprecationDate;
    private boolean imageModeEnabled;
    private boolean conversationModeEnabled;

    public ModeStatusResponse() {
    }

    public boolean getConversationModeEnabled() {
        return conversationModeEnabled;
    }

    public String getDeprecationDate() {
        return deprecationDate;
    }

    public boolean getImageModeEnabled() {
        return imageModeEnabled;
    }
}
