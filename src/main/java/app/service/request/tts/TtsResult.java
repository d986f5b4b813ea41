/*
 * Carries a synthesized audio result and its language, set through setters or chainable with*
 * methods. txRefId has a getter but no setter here, so it stays null.
 */
package app.service.request.tts;

public class TtsResult {
    private byte[] audio;
    private String txRefId;

    private String language;

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getLanguage() {
        return language;
    }

    public String getTxRefId() {
        return txRefId;
    }

    public byte[] getAudio() {
        return audio;
    }

    public TtsResult withLanguage(String language) {
        this.setLanguage(language);
        return this;
    }

    public void setAudio(byte[] bytes)
    {
        // The array reference is stored as passed, so later changes by the caller show through
        // getAudio.
        this.audio = bytes;
    }

    public TtsResult withAudio(byte[] bytes)
    {
        this.setAudio(bytes);
        return this;
    }
}
