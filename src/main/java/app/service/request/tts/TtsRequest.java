package app.service.request.tts;

import app.network.ModeHolder;

import com.renlevik.android.dataobjects.TranslationMessage;

/**
 * Defaults: enabled is true, speed is 0.0, autoPlay is false, and text, voice and translation are
 * null until set.
 */
public class TtsRequest extends ModeHolder {
    private String text;
    private TranslationMessage translation;
    private String voice;
    private double speed;
    private boolean enabled = true;
    public boolean autoPlay;

    /**
     * Keeps the given reference, so later changes to that message show through this request.
     */
    public void setTranslation(TranslationMessage translation){
        this.translation = translation;
    }

    public void setLocale(String locale){

    }

    public String getText() {
        return text;
    }

    public double getSpeed() {
        return speed;
    }

    public TranslationMessage getTranslation(){
        return this.translation;
    }

    public String getVoice() {
        return voice;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setVoice(String voice) {
        this.voice = voice;
    }

    /**
     * The with* methods change this same object and return it, so calls can be chained.
     */
    public TtsRequest withText(String text)
    {
        this.text = text;
        return this;
    }

    public TtsRequest withLocale(String locale)
    {
        return this;
    }

    public TtsRequest withVoice(String voice)
    {
        this.voice = voice;
        return this;
    }

    public void setSpeed(double speed)
    {
        this.speed = speed;
    }

    public TtsRequest withEnabled(boolean enabled)
    {
        this.enabled = enabled;
        return this;
    }

    public void setEnabled(boolean enabled)
    {
        this.enabled = enabled;
    }
}
