/*
 * Both methods throw a NullPointerException at once, because throw null throws one.
 */
package com.amazonaws.mobileconnectors.lex.interactionkit;

import java.util.Map;

public class InteractionClient {
    public void audioInForAudioOut(Map<String, String> sessionAttributes) {
        throw null;
    }

    public void cancel() {
        throw null;
    }
}
