/*
 * Adds no behaviour to AppCompatEditText; its only constructor is the attribute-set one used when
 * inflating from layout XML.
 */
package com.renlevik.android.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * The text entry field of the typed-text screen.
 */
public class SayHiEditText extends AppCompatEditText {

    public SayHiEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
