/*
 * Request body for language detection, holding the text to examine and a map of client metadata
 * whose values may be of any type. Null fields are dropped when written and unknown properties
 * ignored when read.
 */
package com.renlevik.android.dataobjects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class LanguageDetectionRequest implements Marker, Serializable {

    private static final long serialVersionUID = 1L;

    private String inputText;
    private Map<String, Object> clientMetadata;

    public Map<String, Object> getClientMetadata() {
        return clientMetadata;
    }

    public String getInputText() {
        return inputText;
    }

    public void setClientMetadata(Map<String, Object> clientMetadata)
    {
        this.clientMetadata = clientMetadata;
    }

    public void setInputText(String inputText)
    {
        this.inputText = inputText;
    }
}
