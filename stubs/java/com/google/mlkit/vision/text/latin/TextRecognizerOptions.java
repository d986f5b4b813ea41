/*
 * Stand-in for ML Kit's text recognition, which runs native code that cannot run on the JVM
 * host: the picture is handed to Debian's tesseract-ocr instead.
 */
package com.google.mlkit.vision.text.latin;

public class TextRecognizerOptions {

    public static final TextRecognizerOptions DEFAULT_OPTIONS = new TextRecognizerOptions();

    private TextRecognizerOptions() {
    }
}
