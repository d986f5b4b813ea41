package com.renlevik.android.networking.image;

/**
 * Callback that receives a TextRecognitionResponse together with an integer tag.
 */
public interface TextRecognitionListener {
    void onResponse( TextRecognitionResponse response, int tag );
}
