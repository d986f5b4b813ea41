package com.renlevik.android.sayhitranslate.messages;

import com.renlevik.android.dataobjects.TranslationMessage;
import com.renlevik.android.views.TranslationMessageRecyclerView;

/**
 * Actions on the translated message list. The message calls say whether the input bubble, not the
 * translation, was acted on.
 */
public interface TranslationMessageListener {
    void editMessage(TranslationMessage message, boolean inputBubble);
    void shareAudio(byte[] audio);
    void copyMessage(TranslationMessage message, boolean inputBubble);
    void shareMessage(TranslationMessage message, boolean inputBubble);
    TranslationMessageRecyclerView getMessagesView();
    void startPrimaryInput();
    void startSecondaryInput();
}
