/*
 * Holds a translation outcome built by ServiceRequestHandler.onTranslationResult: both languages,
 * the translated text and an optional reference id. The text stays null when the reply reports
 * failure. The with- methods return this for chaining, and withOutputLanguage assigns its field
 * directly because no setter exists for it.
 */
package app.service.request.translate;

public class TranslateResult {

    private String referenceId;
    private String outputLanguage;
    private String inputLanguage;
    private String text;


    public String getOutputLanguage() {
        return outputLanguage;
    }

    public void setInputLanguage( String inputLanguage){
        this.inputLanguage=inputLanguage;
    }

    public String getInputLanguage() {
        return inputLanguage;
    }

    public  TranslateResult withOutputLanguage(String outputLanguage) {
        this.outputLanguage=outputLanguage;
        return this;
    }

    public TranslateResult withReferenceId(String referenceId) {
        setReferenceId(referenceId);
        return this;
    }

    public TranslateResult withText(String text) {
        setText(text);
        return this;
    }

    public void setReferenceId(String referenceId) {
        this.referenceId = referenceId;
    }

    public String getText() {
        return text;
    }

    public void setText(String text){
        this.text=text;
    }
    public String getReferenceId(){
        return referenceId;
    }



}
