/*
 * Stand-in for ML Kit's text recognition, which runs native code that cannot run on the JVM
 * host: the picture is handed to Debian's tesseract-ocr instead.
 */
package com.google.mlkit.vision.text;

import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;

import java.io.Closeable;

public interface TextRecognizer extends Closeable {

    Task<Text> process(InputImage image);

    @Override
    void close();
}
