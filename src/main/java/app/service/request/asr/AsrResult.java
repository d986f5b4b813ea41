/*
 * Carries a recognition outcome: the detected language, the recognized text and a request id.
 * ServiceRequestHandler fills these through chained with- calls and hands the result to the ASR
 * listener. The fields are package-private, so code in this package can also read them directly.
 */
package app.service.request.asr;

public class AsrResult {

    String language;
    String recognizedText;
    String requestId;


    public String getLanguage() {
        return language;
    }

    public String getRecognizedText() {
        return recognizedText;
    }

    public String getRequestId() {
        return requestId;
    }


    public AsrResult withLanguage(String language) {
        setLanguage(language);
        return this;
    }

    public void setSuccess(boolean success) {
    }

    public AsrResult withRecognizedText(String recognizedText) {
        setRecognizedText(recognizedText);
        return this;
    }

    public void setCancelled(boolean cancelled) {
    }

    /**
     * onAsrResult always sets an id, starting with a random UUID.
     */
    public AsrResult withRequestId(String requestId) {
        setRequestId(requestId);
        return this;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public void setRecognizedText(String recognizedText) {
        this.recognizedText = recognizedText;
    }

    public void setRequestId(String requestId) {
        this.requestId = requestId;
    }

    public AsrResult withSuccess(boolean success) {
        setSuccess(success);
        return this;
    }


}
