/*
 * Reply to language detection, naming the provider that answered and a list of LanguageItem
 * candidates, each pairing a confidence value with language codes. Null fields are dropped on
 * output and unknown properties skipped on input.
 */
package com.renlevik.android.dataobjects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class LanguageDetectionResponse implements Marker, Serializable {
    private static final long serialVersionUID = 1L;

    private String provider;
    private List<LanguageItem> languageList;

    public List<LanguageItem> getLanguageList() {
        return this.languageList;
    }

    public String getProvider() {
        return this.provider;
    }

    public void setLanguageList(List<LanguageItem> languageList) {
        this.languageList = languageList;
    }

    public void setProvider(String provider) {
        this.provider = provider;
    }
}
