/*
 * Holds the data for one speech-recognition request: recorded audio, its language and a target
 * language, an attached translation message, the input mode and two flags. Each with- method calls
 * the matching setter and returns this, so a request can be built in one chained expression.
 * Because the class extends ModeHolder, ServiceRequestHandler.handleAsrRequest can wrap it in a
 * PendingRequest and queue it.
 */
package app.service.request.asr;

import app.network.InputMode;
import app.network.ModeHolder;

import com.renlevik.android.dataobjects.TranslationMessage;

public class AsrRequest extends ModeHolder {

    private byte[] audioData;
    private String language;
    private String targetLanguage;
    private TranslationMessage translation;
    /**
     * Defaults to TEXT input, and to neither a conversation nor successful until set.
     */
    private InputMode messageType=InputMode.TEXT;
    private boolean conversation =false;
    private boolean success=false;

    public void setTranslation(TranslationMessage translation) {
        this.translation = translation;
    }


    public byte[] getAudioData() {
        return audioData;
    }


    public String getLanguage() {
        return language;
    }

    public AsrRequest withHint(String hint) {
        setHint(hint);
        return this;
    }


    public TranslationMessage getTranslation() {
        return translation;
    }

    public String getTargetLanguage() {
        return targetLanguage;
    }

    public boolean isSuccess() {
        return success;
    }

    public boolean isConversation() {
        return conversation;
    }

    /**
     * Keeps the caller's array itself, not a copy, so later changes to that array show up in the
     * request.
     */
    public void setAudioData(byte[] audioData) {
        this.audioData = audioData;
    }

    /**
     * Talk mode lives in ModeHolder; this only forwards to the inherited setTalkMode.
     */
    public AsrRequest withTalkMode(TalkMode talkMode) {
        setTalkMode(talkMode);
        return this;
    }

    public void setTargetLanguage(String targetLanguage) {
        this.targetLanguage = targetLanguage;
    }

    public InputMode getMessageType() {
        return messageType;
    }

    public AsrRequest withLanguage(String language) {
        setLanguage(language);
        return this;
    }


    public void setHint(String hint) {

    }

    public AsrRequest withTargetLanguage(String targetLanguage) {
        setTargetLanguage(targetLanguage);
        return this;
    }

    public void setMessageType(InputMode messageType) {
        this.messageType = messageType;
    }

    public AsrRequest withAudioData(byte[] audioData) {
        setAudioData(audioData);
        return this;
    }

    public AsrRequest withSuccess(boolean success) {
        setSuccess(success);
        return this;
    }


    public AsrRequest withConversation(boolean conversation) {
        setConversation(conversation);
        return this;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public AsrRequest withMessageType(InputMode messageType) {
        setMessageType(messageType);
        return this;
    }

    public void setConversation(boolean conversation) {
        this.conversation = conversation;
    }
}
