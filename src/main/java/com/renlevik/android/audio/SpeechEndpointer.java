/*
 * Contract for finding where speech starts and ends in a stream of audio buffers: init prepares
 * it, classify handles each buffer, destroy releases it.
 */
package com.renlevik.android.audio;

public interface SpeechEndpointer {
    public enum EndpointState {
        NOT_STARTPOINTED, STARTPOINTED, ENDPOINTED
    }

    public boolean init() throws SpeechEndpointerException;
    public boolean destroy() throws SpeechEndpointerException;
    public EndpointState classify(final byte[] byteArray, int byteCount) throws SpeechEndpointerException;
}
