/*
 * A language-list entry for automatic detection. It keeps a caller-set name and text, reports the
 * fixed language code "auto-detect", and has no icon or catalog code. The with-methods set a value
 * and return the same item, so calls can be chained.
 */
package com.renlevik.android.sayhitranslate.image;

import android.graphics.drawable.Drawable;

public class AutoDetectItem extends LanguageItem {
    private String text = "";
    private String name = "";

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setText(String text) {
        this.text = text;
    }

    @Override
    public String getText(boolean translation) {
        // The translation flag is ignored, so both cases return the stored text.
        return text;
    }

    @Override
    public Drawable getIcon() {
        return null;
    }

    @Override
    public String getCode() {
        return null;
    }

    @Override
    public String getLanguageCode() {
        return "auto-detect";
    }

    public void setName(String name) {
        this.name = name;
    }

    public AutoDetectItem withName(String name) {
        setName(name);
        return this;
    }

    public AutoDetectItem withText(String text) {
        setText(text);
        return this;
    }
}
