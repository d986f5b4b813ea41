/*
 * A TextView subclass with the three standard constructors and no added behavior, which gives
 * layouts a type of its own to name.
 */
package com.renlevik.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class TranslationLanguagePairView extends TextView {


    public TranslationLanguagePairView(Context context) {
        super(context);
    }

    public TranslationLanguagePairView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TranslationLanguagePairView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }
}
