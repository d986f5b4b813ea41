package com.renlevik.android.sayhitranslate.image;

import android.graphics.drawable.Drawable;

import com.renlevik.android.utils.LanguageCatalogEntry;

public class ServiceLanguageItem extends LanguageItem {

    private LanguageCatalogEntry language;
    private String text = "";
    private String name = "";

    @Override
    public String getName() {
        // Caches the display name, so without a language the last name seen, or "", is returned.
        if (getLanguage() != null && getLanguage().getDisplayName() != null) {
            name = getLanguage().getDisplayName();
        }
        return name;
    }

    /**
     * Ignored; the text always comes from the language.
     */
    @Override
    public void setText(String text) {
    }

    @Override
    public Drawable getIcon() {
        if (getLanguage() != null) {
            return getLanguage().getFlag();
        } else {
            return null;
        }
    }

    @Override
    public String getCode() {
        return getLanguage() != null ? getLanguage().getIdentifier() : null;
    }

    @Override
    public String getLanguageCode() {
        return getCode();
    }

    public LanguageCatalogEntry getLanguage() {
        return language;
    }

    public ServiceLanguageItem withLanguage(LanguageCatalogEntry language) {
        setLanguage(language);
        return this;
    }

    @Override
    public String getText(boolean isTranslation) {
        // Translation requests give the short name, others the base English name. The result is
        // stored, so it survives a later null language.
        if (getLanguage() != null && getLanguage().getDisplayName() != null) {
            if (isTranslation && getLanguage().getShortName() != null) {
                this.text = getLanguage().getShortName();
            }
            if (!isTranslation && getLanguage().getDisplayName() != null) {
                this.text = getLanguage().getBaseEnglishName();
            }
        }

        return this.text;
    }

    public void setLanguage(LanguageCatalogEntry language) {
        this.language = language;
    }
}
