/*
 * Holds the settings of one text-to-speech request: text, language, optional translation, speed
 * and voice choice. It adds these to what ModeHolder holds. Values are set either through plain
 * setters or through with* methods that return this same instance, for example new
 * TtsRequest().withText(t).withLanguage(l).
 */
package app.service.request.tts;

import app.network.ModeHolder;

import com.renlevik.android.dataobjects.TranslationMessage;

/**
 * Defaults: femaleVoice is true, speed is 0.0, inputAudio is false, and text, language and
 * translation are null until set.
 */
public class TtsRequest extends ModeHolder {
    private String text;
    private TranslationMessage translation;
    private String language;
    private double speed;
    private boolean femaleVoice = true;
    /**
     * Public field with no accessor; it keeps its default of false unless assigned directly.
     */
    public boolean inputAudio;

    public void setTranslation(TranslationMessage translation){
        this.translation = translation;
    }

    /**
     * The locale argument is not stored anywhere, and no getter returns it.
     */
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

    public String getLanguage() {
        return language;
    }

    public boolean isFemaleVoice() {
        return femaleVoice;
    }

    public void setText(String text) {
        this.text = text;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public TtsRequest withText(String text)
    {
        this.text = text;
        return this;
    }

    public TtsRequest withLocale(String locale)
    {
        // Like setLocale, this ignores its argument and only returns this for chaining.
        return this;
    }

    public TtsRequest withLanguage(String language)
    {
        this.language = language;
        return this;
    }

    /**
     * No range check; the speed is stored as given.
     */
    public void setSpeed(double speed)
    {
        this.speed = speed;
    }

    public TtsRequest withFemaleVoice(boolean femaleVoice)
    {
        this.femaleVoice = femaleVoice;
        return this;
    }

    public void setFemaleVoice(boolean femaleVoice)
    {
        this.femaleVoice = femaleVoice;
    }
}
