/*
 * Contract for recognizing text in a bitmap; results arrive through the listener rather than a
 * return value, so they may come later.
 */
package com.renlevik.android.sayhitranslate.image;

import android.content.Context;
import android.graphics.Bitmap;

import com.renlevik.android.networking.image.TextRecognitionListener;

/**
 * Recognizes text in a bitmap image.
 */
public interface TextRecognizer {
    void recognize(Bitmap image, String language, TextRecognitionListener listener, Context context);
}
