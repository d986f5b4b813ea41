/*
 * One detection candidate, pairing a confidence value with the language codes it applies to.
 */
package com.renlevik.android.dataobjects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class LanguageItem implements Serializable {
    private static final long serialVersionUID = 1L;

    private double confidenceValue;
    private List<String> languageCodes;

    /**
     * Starts with an empty list, so getLanguageCodes is non-null for a fresh item and stays empty
     * when the JSON omits the codes; setLanguageCodes can still replace it with null.
     */
    public LanguageItem() {
        languageCodes = new ArrayList<>();
    }

    public double getConfidenceValue() {
        return this.confidenceValue;
    }

    public List<String> getLanguageCodes() {
        return this.languageCodes;
    }

    public void setConfidenceValue(double confidenceValue) {
        this.confidenceValue = confidenceValue;
    }

    public void setLanguageCodes(List<String> languageCodes) {
        this.languageCodes = languageCodes;
    }
}
