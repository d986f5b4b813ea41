/*
 * Mutable record of one language's capabilities and names, filled through setters and read through
 * getters. Some getters are aliases: getName and getBaseEnglishName both return name, and getCode
 * and getIdentifier both return identifier. The flag is not derived automatically: loadFlag must
 * run after setIdentifier, and getFlag returns null until it does.
 */
package com.renlevik.android.utils;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import java.util.List;
import java.util.Map;

/**
 * One language of the catalog, built from a ClientLanguage in LanguageManager.setCatalog.
 */
public class LanguageCatalogEntry {

    private String name;
    private String identifier;
    private boolean asrAvailable;
    private boolean translationAvailable;
    private boolean ttsAvailable;
    private boolean femaleVoiceAvailable;
    private boolean maleVoiceAvailable;
    private String countryCode;
    private String iso639Code;
    private List<String> textRecognitionProviders;
    /**
     * Set only by loadFlag, so it keeps the old colour if the identifier changes afterwards.
     */
    private Drawable flag;
    private boolean lidAvailable;
    private String shortName;
    private String displayName;
    private String listenLivePrivacy;
    private Map<String, String> translations;

    /** The catalog name, in English. */
    public void setName(String name) { this.name = name; }
    public void setIdentifier(String identifier) { this.identifier = identifier; }
    /** Speech recognition is available. */
    public void setAsrAvailable(boolean asrAvailable) { this.asrAvailable = asrAvailable; }
    public void setTranslationAvailable(boolean translationAvailable) { this.translationAvailable = translationAvailable; }
    /** Speech synthesis is available. */
    public void setTtsAvailable(boolean ttsAvailable) { this.ttsAvailable = ttsAvailable; }
    public void setFemaleVoiceAvailable(boolean femaleVoiceAvailable) { this.femaleVoiceAvailable = femaleVoiceAvailable; }
    public void setMaleVoiceAvailable(boolean maleVoiceAvailable) { this.maleVoiceAvailable = maleVoiceAvailable; }
    /** The ISO 3166 alpha-3 country code. */
    public void setCountryCode(String countryCode) { this.countryCode = countryCode; }
    /** The ISO 639-1 code. */
    public void setIso639Code(String iso639Code) { this.iso639Code = iso639Code; }
    public void setTextRecognitionProviders(List<String> textRecognitionProviders) { this.textRecognitionProviders = textRecognitionProviders; }
    /** Language identification is available, which conversation mode needs. */
    public void setLidAvailable(boolean lidAvailable) { this.lidAvailable = lidAvailable; }
    public void setShortName(String shortName) { this.shortName = shortName; }
    /** The name in the device's language. */
    public void setDisplayName(String displayName) { this.displayName = displayName; }
    public void setListenLivePrivacy(String listenLivePrivacy) { this.listenLivePrivacy = listenLivePrivacy; }
    /**
     * Stores the caller's map itself, so later edits to that map change what getTranslation
     * returns.
     */
    public void setTranslations(Map<String, String> translations) { this.translations = translations; }

    /** A plain swatch in a colour of the language's own, in place of a flag picture. */
    public void loadFlag() {
        // A null identifier hashes to 0, which gives a grey of rgb(64, 64, 64).
        int hash = identifier == null ? 0 : identifier.hashCode();
        // Each channel takes seven bits of the hash, at offsets 0, 8 and 16, and adds 64. This
        // keeps every channel between 64 and 191, so no swatch is near black or white. For
        // example, identifier "a" hashes to 97 and gives rgb(161, 64, 64).
        flag = new ColorDrawable(Color.rgb(64 + (hash & 0x7f), 64 + ((hash >> 8) & 0x7f), 64 + ((hash >> 16) & 0x7f)));
    }

    public String getIdentifier() { return identifier; }
    public String getName() { return name; }
    public String getDisplayName() { return displayName; }
    public String getBaseEnglishName() { return name; }
    public String getShortName() { return shortName; }
    public String getCode() { return identifier; }
    public String getIso639Code() { return iso639Code; }
    public Drawable getFlag() { return flag; }

    /** A client string of this language, or null. */
    public String getTranslation(String key) {
        // Returns null both when no map was set and when the key is absent.
        return translations == null ? null : translations.get(key);
    }

    public boolean hasFemaleVoice() { return femaleVoiceAvailable; }
    public boolean hasMaleVoice() { return maleVoiceAvailable; }
    public boolean isAsrAvailable() { return asrAvailable; }
    public boolean isTtsAvailable() { return ttsAvailable; }
    public boolean isTranslationAvailable() { return translationAvailable; }
    /**
     * Hidden means exactly that translation is unavailable.
     */
    public boolean isHidden() { return !translationAvailable; }
    /**
     * Conversation support rests only on the language-identification flag; the other capabilities
     * are not considered.
     */
    public boolean supportsConversation() { return lidAvailable; }
}
