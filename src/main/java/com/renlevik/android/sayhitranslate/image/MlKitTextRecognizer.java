/*
 * Runs on-device ML Kit Latin text recognition on a bitmap and builds a TextRecognitionResponse of
 * blocks whose boxes are fractions of the image size. recognize is asynchronous: the result
 * reaches the listener from the Task's success or failure callback, with code 200 when blocks were
 * found and 500 for no text or an error. A separate static check, updateModelStatus, processes a
 * bundled image to test whether the recognizer works. It keeps one status that all instances share
 * and that is saved in preferences.
 */
package com.renlevik.android.sayhitranslate.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.util.Log;

import app.language.LanguageManager;
import app.metrics.MetricsLogger;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.mlkit.vision.common.InputImage;
import com.google.mlkit.vision.text.Text;
import com.google.mlkit.vision.text.TextRecognition;
import com.google.mlkit.vision.text.latin.TextRecognizerOptions;

import com.renlevik.android.networking.image.Block;
import com.renlevik.android.networking.image.BoundingBox;
import com.renlevik.android.networking.image.TextRecognitionListener;
import com.renlevik.android.networking.image.TextRecognitionResponse;
import com.renlevik.android.sayhitranslate.R;
import com.renlevik.android.sayhitranslate.SayHiPreferences;
import com.renlevik.android.utils.LanguageCatalogEntry;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Google's ML Kit Text Recognizer
 */
public class MlKitTextRecognizer implements TextRecognizer {

    /**
     * Read from preferences once, when the class loads. A value of 1 means ready and stops further
     * checks, and 2 means still not ready after five minutes. Any value other than 1 leads to
     * another probe on the next call.
     */
    private static int modelStatus = SayHiPreferences.getMlkitModelDownloadStatus();
    /**
     * Start of the five-minute window, set on the first updateModelStatus call in this process; 0
     * means the window has not started.
     */
    private static long lastCheckTime = 0;

    // Runs recognition on a bundled image to check whether the model can be used
    private static boolean isModelReady(Context context) {
        // The bundled image is only probe input; the result depends solely on whether processing
        // succeeds.
        Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.amazon_polly_logo);
        com.google.mlkit.vision.text.TextRecognizer detector = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
        InputImage image = InputImage.fromBitmap(bitmap, 0);

        Task<Text> task = detector.process(image);
        int attempts = 0;
        // Polls up to 10 times at 100 ms, so the caller's thread blocks for about one second at
        // most. A task still running afterwards counts as not ready, because isSuccessful is false
        // for an incomplete task.
        while (!task.isComplete() && attempts < 10) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            attempts += 1;
        }
        // The detector is released after the wait, whether or not the task has finished.
        detector.close();

        return task.isSuccessful();
    }

    /**
     * Example: a first call at time T that fails sets lastCheckTime to T and leaves the status
     * unchanged. A failing call six minutes later stores 2, and any later success stores 1.
     */
    public static int updateModelStatus(Context context) {

        if (modelStatus == 1) {
            // READY, no need to check again next time
            return modelStatus;
        }

        if (lastCheckTime == 0) {
            lastCheckTime = System.currentTimeMillis();
        }

        if (isModelReady(context)) {
            // ready to use
            modelStatus = 1;
            SayHiPreferences.setMlkitModelDownloadStatus(modelStatus);

        } else {

            // 1000 * 60 * 5 is 300000 ms, counted from the first call, not the latest one.
            if (System.currentTimeMillis() - lastCheckTime > 1000 * 60 * 5) {
                // after 5 minutes the model is still not ready
                modelStatus = 2;
                SayHiPreferences.setMlkitModelDownloadStatus(modelStatus);
            }
        }

        return modelStatus;
    }

    /**
     * Recognize text in a bitmap image.
     * @param languageCode Current selected language
     * @param bitmap Bitmap image to perform OCR on
     * @param listener Listener for the OCR response
     */
    @Override
    public void recognize(Bitmap bitmap, final String languageCode, final TextRecognitionListener listener, Context context) {

        // Rotation 0 treats the bitmap as upright, so the returned boxes are in its pixel space.
        InputImage image = InputImage.fromBitmap(bitmap, 0);

        // used when reading info from result
        final float imageWidth = image.getWidth();
        final float imageHeight = image.getHeight();

        com.google.mlkit.vision.text.TextRecognizer detector = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS);
        // process returns at once, and the listeners added below run when recognition ends.
        Task<Text> task = detector.process(image);
        task.addOnSuccessListener(new OnSuccessListener<Text>() {
            @Override
            public void onSuccess(Text result) {
                TextRecognitionResponse recognitionResponse =  new TextRecognitionResponse();
                for(Text.TextBlock textBlock : result.getTextBlocks()) {
                    Block block = new Block();
                    block.setText(textBlock.getText());

                    Rect rect = textBlock.getBoundingBox();

                    // Pixel edges are divided by the image size to match the Ratio format.
                    // Example: in a 1000×500 image, a block with left 250 and top 100 gets left
                    // 0.25 and top 0.2.
                    BoundingBox boundingBox = new BoundingBox(
                            rect.top / imageHeight,
                            rect.left / imageWidth,
                            rect.bottom / imageHeight,
                            rect.right / imageWidth,
                            BoundingBox.ValueFormat.Ratio
                    );

                    block.setBoundingBox(boundingBox);
                    // TextOverlay divides the box height by this count to choose a starting text
                    // size.
                    block.setNumLines(textBlock.getLines().size());

                    // With no selected language, blocks carry no text language code and no
                    // mismatch is logged.
                    if (languageCode != null) {
                        block.setTextLanguageCode(languageCode);

                        // validate detected language matches user selected language
                        String detectedLanguageCode = toAppLanguageCode(textBlock.getRecognizedLanguage());
                        // If the detected language maps to a different catalog entry, or to none
                        // (which gives the eng-usa fallback), only a metrics event is logged; the
                        // block is still added.
                        if (!languageCode.equalsIgnoreCase(detectedLanguageCode)) {
                            Map<String, String> metaData = new HashMap<>();
                            metaData.put("userSelectedLanguage", languageCode);
                            metaData.put("detectedLanguage", detectedLanguageCode);
                            MetricsLogger.logEventWithAttributes("Text Recognition.detected language not match user selected", metaData);
                        }
                    }

                    recognitionResponse.addBlock(block);
                }

                // An image with no text blocks is reported as an error with code 500, the same
                // code the failure path uses.
                if (recognitionResponse.getBlocks().size() == 0){
                    recognitionResponse.setError(true);
                    recognitionResponse.setErrorMessage("Nothing detected");
                    listener.onResponse(recognitionResponse, 500);
                } else {
                    recognitionResponse.setError(false);
                    listener.onResponse(recognitionResponse, 200);
                }
            }
        });

        task.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                Log.d("MLKitProvider", e.getMessage());
                // Failed to recognize
                TextRecognitionResponse response =  new TextRecognitionResponse();
                response.setError(true);
                response.setErrorMessage(e.getMessage());
                listener.onResponse(response, 500);
            }
        });
    }

    /**
     * Maps ML Kit's recognized language code to a catalog identifier by comparing ISO 639-1 codes.
     */
    private String toAppLanguageCode(String textLanguageCode) {
        // Falls back to "eng-usa" when no ISO 639-1 code matches; if several match, the last one
        // wins.
        String languageCode = "eng-usa";
        for (LanguageCatalogEntry language : LanguageManager.getLanguages()) {
            if (Objects.equals(language.getIso639Code(), textLanguageCode)) {
                languageCode = language.getIdentifier();
            }
        }

        return languageCode;
    }
}
