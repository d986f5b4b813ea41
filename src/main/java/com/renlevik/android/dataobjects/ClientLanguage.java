/*
 * Carries one language as exchanged with the server. It holds country and language codes in
 * several ISO forms, a name and a legacy string, plus the flags translation, asr, tts (with female
 * and male variants), rtl and lidAvailable. It also holds a map of client strings and a list of
 * text recognition providers. It is a plain bean with a getter and setter for each field and no
 * logic; Jackson drops nulls when writing it and skips unknown properties when reading.
 */
package com.renlevik.android.dataobjects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ClientLanguage implements Serializable {

    private static final long serialVersionUID = 2L;
    /**
     * Each boolean flag is false unless set, so a flag missing from the JSON reads as false.
     */
    private boolean translation = false;
    private boolean asr = false;
    private boolean tts = false;
    private boolean ttsFemale = false;
    private boolean ttsMale = false;
    private boolean rtl = false;
    private String ident;
    private String iso3166d1da3;
    private String iso3166d1da2;
    private String iso639d3;
    private String iso639d1;
    private String name;
    private String legacy;
    /**
     * Null until set, and then left out of written JSON.
     */
    private Map<String, String> clientStrings;
    private List<String> textRecognitionProviders;
    private boolean lidAvailable;

    public boolean getAsr() {
        return asr;
    }

    public Map<String, String> getClientStrings() {
        return clientStrings;
    }

    public String getIdent() {
        return ident;
    }

    public String getIso3166d1da2() {
        return iso3166d1da2;
    }

    public String getIso3166d1da3() {
        return iso3166d1da3;
    }

    public String getIso639d1() {
        return iso639d1;
    }

    public String getIso639d3() {
        return iso639d3;
    }

    public String getLegacy() {
        return legacy;
    }

    public boolean getLidAvailable() {
        return lidAvailable;
    }

    /**
     * The explicit name ties the JSON property "name" to this getter.
     */
    @JsonProperty("name")
    public String getName() {
        return name;
    }

    public List<String> getTextRecognitionProviders() {
        return textRecognitionProviders;
    }

    /**
     * Boolean getters use the get prefix except isRtl; under Jackson's bean naming both forms give
     * a property named after the field, such as translation or rtl.
     */
    public boolean getTranslation() {
        return translation;
    }

    public boolean getTts() {
        return tts;
    }

    public boolean getTtsFemale() {
        return ttsFemale;
    }

    public boolean getTtsMale() {
        return ttsMale;
    }

    public boolean isRtl() {
        return rtl;
    }

    public void setAsr(boolean asr) {
        this.asr = asr;
    }

    public void setClientStrings(Map<String, String> clientStrings) {
        this.clientStrings = clientStrings;
    }

    public void setIdent(String ident) {
        this.ident = ident;
    }

    public void setIso3166d1da2(String iso3166d1da2) {
        this.iso3166d1da2 = iso3166d1da2;
    }

    public void setIso3166d1da3(String iso3166d1da3) {
        this.iso3166d1da3 = iso3166d1da3;
    }

    public void setIso639d1(String iso639d1) {
        this.iso639d1 = iso639d1;
    }

    public void setIso639d3(String iso639d3) {
        this.iso639d3 = iso639d3;
    }

    public void setLegacy(String legacy) {
        this.legacy = legacy;
    }

    public void setLidAvailable(boolean lidAvailable) {
        this.lidAvailable = lidAvailable;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setRtl(boolean rtl) {
        this.rtl = rtl;
    }

    public void setTextRecognitionProviders(List<String> textRecognitionProviders) {
        this.textRecognitionProviders = textRecognitionProviders;
    }

    /**
     * The parameter is named differently, but this still sets the translation property.
     */
    public void setTranslation(boolean translationAvailable) {
        this.translation = translationAvailable;
    }

    public void setTts(boolean tts) {
        this.tts = tts;
    }

    public void setTtsFemale(boolean ttsFemale) {
        this.ttsFemale = ttsFemale;
    }

    public void setTtsMale(boolean ttsMale) {
        this.ttsMale = ttsMale;
    }

    /**
     * Static, so Jackson does not treat it as a property even though it has a getter name.
     */
    public static long getSerialversionuid() {
        return serialVersionUID;
    }
}
