package com.renlevik.android.dataobjects;

import com.fasterxml.jackson.annotation.JsonValue;

public enum TranslationCompletionType {
    IMAGE_TRANSLATION_COMPLETE("ImageTranslationComplete"),
        CONVERSATION_TRANSLATION_COMPLETE("ConversationTranslationComplete");

    private final String value;

    TranslationCompletionType(String value) {
        this.value = value;
    }

    /**
     * Jackson writes the string value, e.g. "ImageTranslationComplete", not the constant name.
     */
    @JsonValue
    public String getStr() {
        return this.value;
    }

    @Override
    public String toString() {
        return value;
    }
}
