package app.service.request.tts;

/**
 * Both with* methods set the field and return this object for chaining.
 */
public class TtsResult {
    private byte[] audio;
    private String format;

    private String text;

    public void setText(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public String getFormat() {
        return format;
    }

    public byte[] getAudio() {
        return audio;
    }

    public TtsResult withText(String text) {
        this.setText(text);
        return this;
    }

    /**
     * Stores the array itself, not a copy.
     */
    public void setAudio(byte[] bytes)
    {
        this.audio = bytes;
    }

    public TtsResult withAudio(byte[] bytes)
    {
        this.setAudio(bytes);
        return this;
    }
}
