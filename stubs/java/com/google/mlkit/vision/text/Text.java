/*
 * Stand-in for ML Kit's text recognition, which runs native code that cannot run on the JVM
 * host: the picture is handed to Debian's tesseract-ocr instead.
 */
package com.google.mlkit.vision.text;

import android.graphics.Rect;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike ML Kit's Text, this class has no getText of its own for the whole page; text is read
 * block by block.
 */
public class Text {

    final List<TextBlock> textBlocks = new ArrayList<>();

    public List<TextBlock> getTextBlocks() {
        return textBlocks;
    }

    public static class TextBlock {

        final Rect boundingBox;
        final String recognizedLanguage;
        final List<Line> lines = new ArrayList<>();

        TextBlock(Rect boundingBox, String recognizedLanguage) {
            this.boundingBox = boundingBox;
            this.recognizedLanguage = recognizedLanguage;
        }

        public String getText() {
            List<String> texts = new ArrayList<>();
            for (Line line : lines) {
                texts.add(line.getText());
            }
            return String.join("\n", texts);
        }

        public Rect getBoundingBox() {
            return boundingBox;
        }

        public List<Line> getLines() {
            return lines;
        }

        public String getRecognizedLanguage() {
            return recognizedLanguage;
        }
    }

    public static class Line {

        final Rect boundingBox;
        final List<String> words = new ArrayList<>();

        Line(Rect boundingBox) {
            this.boundingBox = boundingBox;
        }

        public String getText() {
            return String.join(" ", words);
        }

        public Rect getBoundingBox() {
            return boundingBox;
        }
    }
}
