/*
 * Checked exception used to wrap failures in endpointer setup, teardown and classification.
 */
package com.renlevik.android.audio;

public class SpeechEndpointerException extends Exception{
    public SpeechEndpointerException(String message){
        super(message);
    }

    public SpeechEndpointerException(String message, Throwable cause){
        super(message, cause);
    }
}
