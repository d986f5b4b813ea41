package com.renlevik.android.utils;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;

import java.util.List;
import java.util.Map;

/**
 * One language of the catalog, built from a ClientLanguage in LanguageManager.setCatalog. The
 * setters keep the names that LanguageManager calls them by; see there for which catalog field
 * each one holds.
 */
public class LanguageCatalogEntry {

    private String nameKey;
    private String identifier;
    private boolean visible;
    private boolean translationSupported;
    private boolean translatable;
    private boolean ttsSupported;
    private boolean offline;
    private String nativeName;
    private String regionName;
    private List<String> dialects;
    private Drawable flag;
    private boolean beta;
    private String languageCode;
    private String englishName;
    private String listenLivePrivacy;
    private Map<String, String> translations;

    public void setNameKey(String nameKey) { this.nameKey = nameKey; }
    public void setIdentifier(String identifier) { this.identifier = identifier; }
    /** Speech recognition is available. */
    public void setVisible(boolean visible) { this.visible = visible; }
    public void setTranslationSupported(boolean translationSupported) { this.translationSupported = translationSupported; }
    /** Speech synthesis is available. */
    public void setTranslatable(boolean translatable) { this.translatable = translatable; }
    /** A female voice is available. */
    public void setTtsSupported(boolean ttsSupported) { this.ttsSupported = ttsSupported; }
    /** A male voice is available. */
    public void setOffline(boolean offline) { this.offline = offline; }
    public void setNativeName(String nativeName) { this.nativeName = nativeName; }
    /** The ISO 639-1 code. */
    public void setRegionName(String regionName) { this.regionName = regionName; }
    /** The text recognition providers. */
    public void setDialects(List<String> dialects) { this.dialects = dialects; }
    /** Language identification is available, which conversation mode needs. */
    public void setBeta(boolean beta) { this.beta = beta; }
    public void setLanguageCode(String languageCode) { this.languageCode = languageCode; }
    /** The name in the device's language. */
    public void setEnglishName(String englishName) { this.englishName = englishName; }
    public void setListenLivePrivacy(String listenLivePrivacy) { this.listenLivePrivacy = listenLivePrivacy; }
    public void setTranslations(Map<String, String> translations) { this.translations = translations; }

    /** A plain swatch in a colour of the language's own, in place of a flag picture. */
    public void loadFlag() {
        int hash = identifier == null ? 0 : identifier.hashCode();
        flag = new ColorDrawable(Color.rgb(64 + (hash & 0x7f), 64 + ((hash >> 8) & 0x7f), 64 + ((hash >> 16) & 0x7f)));
    }

    public String getIdentifier() { return identifier; }
    public String getIdentifier2() { return identifier; }
    public String getNameKey() { return nameKey; }
    public String getEnglishName() { return englishName; }
    public String getDisplayName() { return englishName; }
    public String getBaseEnglishName() { return nameKey; }
    public String getLanguageCode() { return languageCode; }
    public String getCode() { return identifier; }
    public String getRegionName() { return regionName; }
    public Drawable getFlag() { return flag; }

    /** A client string of this language, or null. */
    public String getTranslation(String key) {
        return translations == null ? null : translations.get(key);
    }

    public boolean isVisible() { return visible; }
    public boolean isTranslatable() { return translatable; }
    public boolean isRecognizable() { return translationSupported; }
    public boolean isTtsSupported() { return ttsSupported; }
    public boolean isOffline() { return offline; }
    public boolean isBeta() { return beta; }
    public boolean isAsrAvailable() { return visible; }
    public boolean isTtsAvailable() { return translatable; }
    public boolean isHidden() { return !translationSupported; }
    public boolean supportsConversation() { return beta; }
}
