/*
 * Holds the input for one translation: source and target languages, the text, a reference id, an
 * attached translation message, and the input mode, which defaults to TEXT. It extends ModeHolder
 * so ServiceRequestHandler can wrap it in a PendingRequest, and TranslateService's worker casts it
 * back before passing it to the web-socket client. Unlike AsrRequest it has only plain setters, so
 * each field is set in its own call.
 */
package app.service.request.translate;

import app.network.InputMode;
import app.network.ModeHolder;

import com.renlevik.android.dataobjects.TranslationMessage;

public class TranslateRequest extends ModeHolder {

    private String sourceLanguage;
    private String targetLanguage;
    private String text;
    private String referenceId;
    private TranslationMessage translation;
    private InputMode messageType=InputMode.TEXT;



    public String getSourceLanguage() {
        return sourceLanguage;
    }

    public String getTargetLanguage() {
        return targetLanguage;
    }



    public void setHint(String hint) {

    }

    public String getReferenceId() {
        return referenceId;
    }

    public void setText(String text) {
        this.text = text;
    }

    public InputMode getMessageType() {
        return messageType;
    }

    public TranslationMessage getTranslation() {
        return translation;
    }

    public String getText() {
        return text;
    }

    public void setSourceLanguage(String sourceLanguage) {
        this.sourceLanguage = sourceLanguage;
    }

    public void setTargetLanguage(String targetLanguage) {
        this.targetLanguage = targetLanguage;
    }

    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    public void setTranslation(TranslationMessage translation) {
        this.translation = translation;
    }

    public void setMessageType(InputMode messageType) {
        this.messageType = messageType;
    }
}
