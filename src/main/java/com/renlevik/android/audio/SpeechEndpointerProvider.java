/*
 * Source of new SpeechEndpointer instances, so callers can get one without naming its class.
 */
package com.renlevik.android.audio;

public interface SpeechEndpointerProvider {
    SpeechEndpointer create();
}
