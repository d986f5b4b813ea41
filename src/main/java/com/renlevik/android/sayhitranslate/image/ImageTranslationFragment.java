/*
 * Handles image mode from picture to overlay. takePicture asks for camera permission, then starts
 * the camera writing to a FileProvider URI. onActivityResult may save the picture to the gallery
 * and passes it to onImageSelected, which decodes it on a worker thread and starts text
 * recognition on the main thread. onResponse translates every block and counts replies, and after
 * the last one showTranslations draws the overlay, stores the blocks in preferences and asks for a
 * feedback poll. exitCameraMode clears that state and the stored blocks.
 */
package com.renlevik.android.sayhitranslate.image;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import app.language.LanguageManager;
import app.metrics.MetricsLogger;
import app.network.ApiEndpoints;
import app.network.HttpCallback;
import app.network.ServiceRequestHandler;
import app.service.request.translate.TranslateRequest;
import app.service.request.translate.TranslateResult;
import app.service.request.translate.TranslateService;

import com.renlevik.android.dataobjects.FeedbackPollRequest;
import com.renlevik.android.dataobjects.FeedbackPollResponse;
import com.renlevik.android.dataobjects.TranslationCompletionType;
import com.renlevik.android.networking.image.Block;
import com.renlevik.android.networking.image.TextRecognitionListener;
import com.renlevik.android.networking.image.TextRecognitionResponse;
import com.renlevik.android.sayhitranslate.ActivityCallback;
import com.renlevik.android.sayhitranslate.R;
import com.renlevik.android.sayhitranslate.SayHiPreferences;
import com.renlevik.android.sayhitranslate.messages.FeedbackUtil;
import com.renlevik.android.utils.LanguageCatalogEntry;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Image mode: a picture taken with the camera or picked from the device has its text recognized,
 * each block translated into the output language and drawn over the picture.
 */
public class ImageTranslationFragment extends Fragment implements TextRecognitionListener {

    private static final String TAG = "ImageTranslation";
    /**
     * Request codes that tell this fragment's camera result and permission request apart from
     * others.
     */
    private static final int TAKE_PICTURE_REQUEST = 3000;
    private static final int CAMERA_PERMISSION_REQUEST = 3001;
    /**
     * FileProvider.getUriForFile only accepts an authority that a declared provider uses, so this
     * must match that declaration.
     */
    private static final String AUTHORITY = "com.renlevik.android.sayhitranslate.fileprovider";

    /** The picture with its overlay, as shared by MainActivity. */
    public View textImageFrameLayout;

    private ImageView imageView;
    private TextOverlay textOverlay;
    private TextView statusText;
    private TextView inputLanguageText;
    private TextView outputLanguageText;
    private Button takePictureButton;
    /**
     * Remembered so the button state can be applied when the view is created after setActive.
     */
    private boolean active;
    /**
     * Set just before the camera starts and cleared by exitCameraMode, so a camera result that
     * arrives after an exit is ignored.
     */
    private Uri pictureUri;
    private final TextRecognizer recognizer = new MlKitTextRecognizer();
    /**
     * Both selections are handed to the activity's language selectors, which change them directly.
     */
    private final LanguageSelection inputSelection = new LanguageSelection();
    private final LanguageSelection outputSelection = new LanguageSelection();
    /**
     * Worker threads and translation callbacks post here before touching views.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // The language selector shows over this screen and stores the choice under the image keys.
    private final SharedPreferences.OnSharedPreferenceChangeListener languageListener = (preferences, key) -> {
        // Changes to other preferences do not reload the lists.
        if ("image translation input language key".equals(key) || "image translation output language key".equals(key)) {
            loadLanguages();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image_translation, container, false);
        textImageFrameLayout = view.findViewById(R.id.image_frame);
        imageView = view.findViewById(R.id.image_view);
        textOverlay = view.findViewById(R.id.text_overlay);
        textOverlay.setTextDisplayMode("alphaBlack");
        statusText = view.findViewById(R.id.image_status);
        inputLanguageText = view.findViewById(R.id.image_input_language);
        outputLanguageText = view.findViewById(R.id.image_output_language);
        takePictureButton = view.findViewById(R.id.image_take_picture);
        // Applies any active state set before the view existed.
        takePictureButton.setEnabled(active);
        takePictureButton.setOnClickListener(v -> takePicture());
        // The input language opens the primary selector, the output language the secondary one.
        inputLanguageText.setOnClickListener(v -> ((ActivityCallback) getActivity()).openPrimaryLanguageSelector(false, inputSelection, outputSelection));
        outputLanguageText.setOnClickListener(v -> ((ActivityCallback) getActivity()).openSecondaryLanguageSelector(false, inputSelection, outputSelection));
        // Each new view starts empty, and the stored recognition blocks are cleared as well.
        exitCameraMode();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        loadLanguages();
        // Listening only between onResume and onPause, with a reload on resume, picks up choices
        // made while the screen was paused.
        SayHiPreferences.registerListener(languageListener);
    }

    @Override
    public void onPause() {
        super.onPause();
        SayHiPreferences.unregisterListener(languageListener);
    }

    /** The input languages (auto-detect first) and output languages, selected as stored (SplashActivity sets the defaults). */
    private void loadLanguages() {
        List<LanguageItem> inputs = new ArrayList<>();
        List<LanguageItem> outputs = new ArrayList<>();
        // Auto-detect is always the first input, so the input list is never empty, while the
        // output list can be.
        inputs.add(new AutoDetectItem().withName(getString(R.string.image_auto_detect)).withText(getString(R.string.image_auto_detect)));
        if (LanguageManager.getLanguages() != null) {
            for (LanguageCatalogEntry language : LanguageManager.getLanguages()) {
                // Only languages with translation available are offered, on both sides.
                if (language.isTranslationAvailable()) {
                    outputs.add(new ServiceLanguageItem().withLanguage(language));
                    inputs.add(new ServiceLanguageItem().withLanguage(language));
                }
            }
        }
        // When the stored key matches no item, setSelectedIndex is not called and the selection
        // keeps its default.
        select(inputSelection, inputs, SayHiPreferences.getImageInputLanguageKey());
        select(outputSelection, outputs, SayHiPreferences.getImageOutputLanguageKey());
        // Labels change only once the view exists and some language offers translation; otherwise
        // they keep their previous text.
        if (inputLanguageText != null && !outputs.isEmpty()) {
            inputLanguageText.setText(inputSelection.getSelectedItem().getText(false));
            outputLanguageText.setText(outputSelection.getSelectedItem().getText(false));
        }
    }

    private static void select(LanguageSelection selection, List<LanguageItem> items, String key) {
        selection.setItems(items);
        // The loop does not stop at the first match, so with duplicate codes the last one wins;
        // Objects.equals lets a null key match a null code.
        for (int i = 0; i < items.size(); i++) {
            if (Objects.equals(items.get(i).getLanguageCode(), key)) {
                selection.setSelectedIndex(i);
            }
        }
    }

    /** Enabled only while connected: recognized text is translated by the service. */
    public void setActive(boolean active) {
        // Stored even before the view exists, for onCreateView to apply.
        this.active = active;
        if (takePictureButton != null) {
            takePictureButton.setEnabled(active);
        }
    }

    /** Drops the current picture and its translations and waits for a new picture. */
    public void exitCameraMode() {
        pictureUri = null;
        // Before the view exists only the field and the stored preferences are reset.
        if (imageView != null) {
            imageView.setImageDrawable(null);
            textOverlay.setBlocks(new ArrayList<>());
            textOverlay.invalidate();
            statusText.setText(R.string.image_hint);
        }
        SayHiPreferences.clearImageRecognitionBlocks();
        SayHiPreferences.setImageTranslationOnRecognitionView(false);
        if (getActivity() != null) {
            // Lets the activity rebuild its options menu now that the recognition view flag is
            // false.
            getActivity().invalidateOptionsMenu();
        }
    }

    private void takePicture() {
        Activity activity = getActivity();
        // Without the permission, the request is made and the method returns, so this click takes
        // no picture.
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.CAMERA}, CAMERA_PERMISSION_REQUEST);
            return;
        }
        try {
            // If the file cannot be created, the error is logged and the camera is not started.
            File file = ImageUtils.createTempImageFile("Camera_", new File(activity.getExternalCacheDir(), "images"));
            pictureUri = FileProvider.getUriForFile(activity, AUTHORITY, file);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            // With EXTRA_OUTPUT the camera writes the full-size image to the URI, and the flag
            // grants it write access.
            intent.putExtra(MediaStore.EXTRA_OUTPUT, pictureUri);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            startActivityForResult(intent, TAKE_PICTURE_REQUEST);
        } catch (IOException e) {
            Log.e(TAG, "No file for the picture", e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled capture or a cleared pictureUri is ignored.
        if (requestCode == TAKE_PICTURE_REQUEST && resultCode == Activity.RESULT_OK && pictureUri != null) {
            // Copied into a local variable so the gallery thread and recognition keep this URI
            // even if the field is cleared later.
            final Uri taken = pictureUri;
            if (SayHiPreferences.isAutoSaveCamera()) {
                // The gallery save runs on its own thread, apart from recognition; a failure is
                // only logged.
                new Thread(() -> {
                    try {
                        ImageUtils.saveToGallery(taken, getContext());
                    } catch (Exception e) {
                        Log.e(TAG, "Could not save the picture", e);
                    }
                }).start();
            }
            MetricsLogger.logEvent("Image.TakePicture");
            onImageSelected(taken);
        }
    }

    /** Loads the picture off the main thread, shows it and recognizes its text. */
    public void onImageSelected(final Uri uri) {
        statusText.setText(R.string.image_recognizing);
        textOverlay.setBlocks(new ArrayList<>());
        // Taken while the fragment is attached, because the worker and the recognizer use it after
        // this method returns.
        final android.content.Context context = getContext().getApplicationContext();
        new Thread(() -> {
            try {
                final Bitmap bitmap = ImageUtils.loadBitmap(uri, context);
                mainHandler.post(() -> {
                    imageView.setImageBitmap(bitmap);
                    // With no input items the recognizer gets a null language code.
                    String input = inputSelection.getItems() == null ? null : inputSelection.getSelectedItem().getCode();
                    // The fragment itself is the listener, so the result comes back in onResponse.
                    recognizer.recognize(bitmap, input, this, context);
                });
            } catch (Exception e) {
                Log.e(TAG, "Could not load the picture", e);
                // A failed decode only changes the status text, on the main thread.
                mainHandler.post(() -> statusText.setText(R.string.general_error_message));
            }
        }).start();
    }

    @Override
    public void onResponse(TextRecognitionResponse response, int statusCode) {
        // A null response, the error flag or any status other than 200 all end in nothing
        // detected.
        if (response == null || response.isError() || statusCode != 200) {
            statusText.setText(R.string.image_nothing_detected);
            MetricsLogger.logEvent("Image.NothingDetected");
            return;
        }
        statusText.setText(R.string.image_translating);
        final List<Block> blocks = response.getBlocks();
        // A one-element array so the callbacks can count down; every decrement runs on the main
        // thread. For example, with 3 blocks showTranslations runs after the third reply; with 0
        // blocks no reply comes and the status stays on translating.
        final int[] pending = {blocks.size()};
        // Falls back to the stored output key when the output list is empty.
        String output = outputSelection.getItems().isEmpty() ? SayHiPreferences.getImageOutputLanguageKey() : outputSelection.getSelectedItem().getCode();
        for (final Block block : blocks) {
            block.cleanText();
            block.setTranslationLanguageCode(output);
            TranslateRequest request = new TranslateRequest();
            // A block with no detected language is sent as auto-detect.
            request.setSourceLanguage(block.getTextLanguageCode() != null ? block.getTextLanguageCode() : "auto-detect");
            request.setText(block.getText());
            request.setTargetLanguage(output);
            new ServiceRequestHandler().setTranslateListener(new TranslateService.TranslateListener() {
                @Override
                public void onTranslateResult(TranslateResult result, int responseCode, String txRefId) {
                    mainHandler.post(() -> {
                        // A failed translation leaves the block untranslated but still counts
                        // down, so the other blocks are still shown.
                        if (responseCode == 200) {
                            block.setTranslationText(result.getText());
                            if (block.getTextLanguageCode() == null) {
                                // Takes the input language the service reported when recognition
                                // gave none.
                                block.setTextLanguageCode(result.getInputLanguage());
                            }
                        }
                        if (--pending[0] == 0) {
                            showTranslations(response);
                        }
                    });
                }
            }).handleTranslateRequest(request);
        }
    }

    private void showTranslations(TextRecognitionResponse response) {
        textOverlay.setBlocks(response.getBlocks());
        textOverlay.setDisplayTranslations(true);
        textOverlay.invalidate();
        statusText.setText("");
        // Storing the blocks and the flag lets the activity act on this translation;
        // exitCameraMode clears both.
        SayHiPreferences.setImageRecognitionBlocks(response);
        SayHiPreferences.setImageTranslationOnRecognitionView(true);
        MetricsLogger.logEvent("Image.Translated");
        if (getActivity() != null) {
            getActivity().invalidateOptionsMenu();
        }
        requestFeedbackPoll();
    }

    /** Asks the service whether it wants feedback on this translation; its question opens as a dialog. */
    private void requestFeedbackPoll() {
        FeedbackPollRequest request = new FeedbackPollRequest();
        request.setEventType(TranslationCompletionType.IMAGE_TRANSLATION_COMPLETE);
        request.setDeviceId(SayHiPreferences.getOrCreateUuid());
        ApiEndpoints.postFeedbackPoll(request, (HttpCallback<FeedbackPollResponse>) response -> {
            FeedbackPollResponse poll = response.getRepsonseObject();
            LanguageCatalogEntry entry = LanguageManager.findLanguage(LanguageManager.getDeviceLanguage());
            // The prompt needs a poll that asks for feedback with an event, a known device
            // language and a fragment that is still added.
            if (poll != null && poll.isRequestingFeedback() && poll.getFeedbackEvent() != null && entry != null && isAdded()) {
                Map<String, String> metaData = new HashMap<>();
                metaData.put("l1Language", SayHiPreferences.getImageInputLanguageKey());
                metaData.put("l2Language", SayHiPreferences.getImageOutputLanguageKey());
                FeedbackUtil.showFeedbackPrompt(poll.getFeedbackEvent(), "ImageFeedback", "Image.", entry, getFragmentManager(), null, metaData);
            }
        });
    }

    /** Draws the view into a JPEG in the cache and returns its shareable content URI. */
    public Uri renderViewToFile(View view) {
        // Bitmap.createBitmap rejects a zero size, so a view that is not laid out yet (0 by 0)
        // gives a 1 by 1 image.
        Bitmap bitmap = Bitmap.createBitmap(Math.max(view.getWidth(), 1), Math.max(view.getHeight(), 1), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        try {
            File file = ImageUtils.createTempImageFile("Shared_Image_", new File(getContext().getExternalCacheDir(), "images"));
            try (FileOutputStream out = new FileOutputStream(file)) {
                // JPEG at quality 90; try-with-resources closes the file before its URI is
                // returned.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
            }
            return FileProvider.getUriForFile(getContext(), AUTHORITY, file);
        } catch (IOException e) {
            Log.e(TAG, "Could not write the image", e);
            // Callers get null when the file cannot be written.
            return null;
        }
    }
}
