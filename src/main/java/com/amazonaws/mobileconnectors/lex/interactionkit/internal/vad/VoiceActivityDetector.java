/*
 * A Closeable detector type; VADState names its three stages: no start point yet, start point
 * found, and end point found.
 */
package com.amazonaws.mobileconnectors.lex.interactionkit.internal.vad;

import java.io.Closeable;

public interface VoiceActivityDetector extends Closeable{
    enum VADState {
        NOT_STARTPOINTED,
        STARTPOINTED,
        ENDPOINTED,
    }
}
