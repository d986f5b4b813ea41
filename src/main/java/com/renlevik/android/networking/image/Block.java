/*
 * Holds one block of recognized text, deserialized from JSON by Jackson: its position, confidence,
 * line count, text and language, an optional translation, and the words inside it. Unknown JSON
 * properties are skipped rather than failing the parse, and null fields are left out when the
 * object is written back to JSON. The class is Serializable, so it can be passed whole between
 * Android components.
 */
package com.renlevik.android.networking.image;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonInclude(JsonInclude.Include.NON_NULL)
public class Block implements Serializable {
    private BoundingBox boundingBox;
    private float confidence;
    private int numLines;
    private String text;
    private String textLanguageCode;
    private String translationLanguageCode;
    private String translationText;

    /**
     * Starts as an empty list so addWord works even when the JSON has no words array; setWords
     * replaces it with the caller's list itself, not a copy.
     */
    private List<Word> words = new ArrayList<>();

    public void addWord( Word word ) {
        words.add( word );
    }

    /**
     * Turns a multi-line block into one line, for example "Hello\nWorld" becomes "Hello World";
     * call it only after text has been set.
     */
    public void cleanText() {
        text = text.replace( "\n", " " );
    }

    public BoundingBox getBoundingBox() {
        return boundingBox;
    }

    public float getConfidence() {
        return confidence;
    }

    public int getNumLines() {
        return numLines;
    }

    public String getText() {
        return text;
    }

    public String getTextLanguageCode() {
        return textLanguageCode;
    }

    public String getTranslationLanguageCode() {
        return translationLanguageCode;
    }

    public String getTranslationText() {
        return translationText;
    }

    public List<Word> getWords() {
        return words;
    }

    public void setBoundingBox( BoundingBox boundingBox ) {
        this.boundingBox = boundingBox;
    }

    public void setConfidence( float confidence ) {
        this.confidence = confidence;
    }

    public void setNumLines( int numLines ) {
        this.numLines = numLines;
    }

    public void setText( String text ) {
        this.text = text;
    }

    public void setTextLanguageCode( String textLanguageCode ) {
        this.textLanguageCode = textLanguageCode;
    }

    public void setTranslationLanguageCode( String translationLanguageCode ) {
        this.translationLanguageCode = translationLanguageCode;
    }

    public void setTranslationText( String translationText ) {
        this.translationText = translationText;
    }

    public void setWords( List<Word> words )  {
        this.words = words;
    }
}
