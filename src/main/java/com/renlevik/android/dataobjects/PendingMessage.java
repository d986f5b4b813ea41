package com.renlevik.android.dataobjects;

import app.service.request.asr.AsrResult;

/**
 * sent starts false and changes only through setSent. Message, destination and retry are fixed at
 * construction and are not null-checked.
 */
public class PendingMessage {
    private TranslationMessage message;
    private boolean retry;
    private boolean sent;
    private AsrResult destination;

    public PendingMessage(final TranslationMessage message,
                          final AsrResult destination,
                          final boolean retry) {
        this.message = message;
        this.retry = retry;
        this.destination = destination;
    }

    public AsrResult getDestination() {
        return destination;
    }

    public boolean isSent() {
        return sent;
    }

    public boolean isRetry() {
        return retry;
    }

    public TranslationMessage getMessage() {
        return message;
    }

    public void setSent(final boolean sent) {
        this.sent = sent;
    }
}
