/*
 * Pairs a TranslationMessage with an input or output flag and copies the message's refId at
 * construction. Equality and hashing use only the flag and that refId. The message field is
 * transient, so Java serialization keeps the flag and refId but drops the message.
 */
package com.renlevik.android.dataobjects;

import java.io.Serializable;

public class AudioReference implements Serializable {
    public boolean input;
    public transient TranslationMessage message;
    public String transactionRefId;

    public AudioReference(boolean input, TranslationMessage message) throws IllegalArgumentException {
        this.input = input;
        this.message = message;
        // Both fields are assigned before this check, so a null message still throws, and no
        // object is returned.
        if (message == null) {
            throw new IllegalArgumentException();
        }
        transactionRefId = message.getTransactionRefId();
    }

    public String getTransactionRefId() {
        return transactionRefId;
    }

    @Override
    public boolean equals(Object other) {
        if (!(other instanceof AudioReference)) {
            return false;
        } else {
            AudioReference otherAudioReference = (AudioReference) other;
            // If either refId is null the result is false, even when an object is compared with
            // itself.
            return input == otherAudioReference.input && transactionRefId != null && otherAudioReference.transactionRefId != null &&  transactionRefId.equals(otherAudioReference.transactionRefId);
        }
    }

    @Override
    public int hashCode() {
        // Equal references share the flag and refId, so their hashes match as equals requires.
        return (input ? 1 : 0) + 31 * (transactionRefId != null ? transactionRefId.hashCode() : 0);
    }

    @Override
    public String toString() {
        return "Audio: " + (input ? "Input " : "Output ") + message + " " + transactionRefId;
    }
}
