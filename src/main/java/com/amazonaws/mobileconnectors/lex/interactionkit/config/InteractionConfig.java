/*
 * getBotName always throws a NullPointerException. The static block only assigns
 * AudioEncoding.OPUS to a local when the class initializes.
 */
package com.amazonaws.mobileconnectors.lex.interactionkit.config;

import com.amazonaws.mobileconnectors.lex.interactionkit.utils.AudioEncoding;

public class InteractionConfig {
    public String getBotName() {
        throw null;
    }
    static {
        AudioEncoding audioEncoding = AudioEncoding.OPUS;
    }
}
