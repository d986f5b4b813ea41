/*
 * Bundles a TranslationMessage, its AsrResult and two editing flags into one object that is passed
 * around as a unit, and the getters hand back exactly what was stored.
 */
package com.renlevik.android.dataobjects;

import app.service.request.asr.AsrResult;

/**
 * editingMessage starts false and changes only through setEditingMessage. Message, asrResult and
 * editingInputText are fixed at construction and are not null-checked.
 */
public class PendingMessage {
    private TranslationMessage message;
    private boolean editingInputText;
    private boolean editingMessage;
    private AsrResult asrResult;

    public PendingMessage(final TranslationMessage message,
                          final AsrResult asrResult,
                          final boolean editingInputText) {
        // The reference is kept as given, not copied, so later changes to that TranslationMessage
        // show through getMessage.
        this.message = message;
        this.editingInputText = editingInputText;
        this.asrResult = asrResult;
    }

    public AsrResult getAsrResult() {
        return asrResult;
    }

    public boolean isEditingMessage() {
        return editingMessage;
    }

    public boolean isEditingInputText() {
        return editingInputText;
    }

    public TranslationMessage getMessage() {
        return message;
    }

    public void setEditingMessage(final boolean editingMessage) {
        this.editingMessage = editingMessage;
    }
}
