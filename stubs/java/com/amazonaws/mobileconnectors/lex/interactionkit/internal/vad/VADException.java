/*
 * Stand-in for the Amazon Lex Android SDK's VADException (aws-android-sdk-lex, whose voice
 * activity detector is native and not usable here): thrown when the detector cannot process
 * samples. As in the SDK it is an AmazonClientException.
 */
package com.amazonaws.mobileconnectors.lex.interactionkit.internal.vad;

import com.amazonaws.AmazonClientException;

public class VADException extends AmazonClientException {

    public VADException(String message) {
        super(message);
    }
}
