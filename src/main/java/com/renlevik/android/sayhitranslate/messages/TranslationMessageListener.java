package com.renlevik.android.sayhitranslate.messages;

import com.renlevik.android.dataobjects.TranslationMessage;
import com.renlevik.android.views.TranslationMessageRecyclerView;

/**
 * Actions on the translated message list. The message calls pass the connection state along with
 * the message.
 */
public interface TranslationMessageListener {
    void addMessage(TranslationMessage message, boolean isOnline);
    void shareAudio(byte[] audio);
    void copyMessage(TranslationMessage message, boolean isOnline);
    void shareMessage(TranslationMessage message, boolean isOnline);
    TranslationMessageRecyclerView getMessagesView();
    void clearMessages();
    void scrollToBottom();
}
