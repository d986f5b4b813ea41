/*
 * An abstract language-list entry: a name, a text that may depend on the translation flag, an
 * optional icon, and two codes.
 */
package com.renlevik.android.sayhitranslate.image;

import android.graphics.drawable.Drawable;

/**
 * An entry of a language selection.
 */
public abstract class LanguageItem {
    abstract public String getName();
    abstract public String getText(boolean isTranslation);
    abstract public void setText(String text);
    abstract public Drawable getIcon();
    abstract public String getCode();
    abstract public String getLanguageCode();
}
