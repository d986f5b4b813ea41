package com.renlevik.android.networking.image;

/**
 * Callback that receives a TextRecognitionResponse together with a status code (200 or 500).
 */
public interface TextRecognitionListener {
    void onResponse( TextRecognitionResponse response, int statusCode );
}
