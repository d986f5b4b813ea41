/*
 * Exercises image mode through MainActivity. setUp accepts the conditions, completes onboarding,
 * launches the app and opens image mode from the drawer; each test then drives the toolbar menu
 * and the language bar. Pictures are drawn as black words on white, saved to a file and handed
 * back as the picker's or camera's result, since Robolectric starts no real activity. Results are
 * read from the TextOverlay blocks, the status line, the stored preferences and the feedback the
 * back end received. menuItem reopens the menu until an item is enabled, and importPicture depends
 * on it.
 */
package com.renlevik.android.sayhitranslate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import app.feedback.DiscreteFeedbackDialog;
import app.feedback.OpenEndedFeedbackDialog;

import backend.StandInBackend;

import com.fasterxml.jackson.databind.JsonNode;

import com.google.android.material.navigation.NavigationView;
import com.renlevik.android.networking.image.Block;
import com.renlevik.android.sayhitranslate.image.TextOverlay;
import com.renlevik.android.utils.OnboardingState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.time.Duration;
import java.util.List;
import java.util.stream.Collectors;

/** Image mode as a user works it: a picture imported through the menu, read, translated, shared. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = PlayServicesShadow.class)
public class ImageTranslationTest {

    private MainActivity main;

    @Before
    public void setUp() {
        TestBackend.freshProcess();
        // Only RECORD_AUDIO is granted here; CAMERA stays ungranted so the camera test sees the
        // permission request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        TestBackend.get();
        // With conditions accepted and onboarding complete, the launch goes straight on to
        // MainActivity, which AppRunner.next(30) waits for.
        SayHiPreferences.setConditionsAccepted(true);
        SayHiPreferences.setOnboardingState(OnboardingState.Complete);
        AppRunner.launch();
        main = (MainActivity) AppRunner.next(30);
        NavigationView drawer = main.findViewById(R.id.sidemenu);
        drawer.getMenu().performIdentifierAction(R.id.sidemenu_image, 0);
        TestBackend.idle();
    }

    @Test
    public void importedPictureShowsItsWordsTranslated() {
        // The secondary selector's tag is the one that finds the output language's selector.
        chooseLanguage(R.id.image_output_language, R.string.language_selector_secondary_language_selector_tag, "Spanish (Spain)");
        assertEquals("spa-esp", SayHiPreferences.getImageOutputLanguageKey());
        TextView output = image().getView().findViewById(R.id.image_output_language);
        assertEquals("Spanish (Spain)", output.getText().toString());

        importPicture(picture("THE RED HOUSE"));
        // An empty status is taken as recognition and translation done with text found;
        // blankPictureShowsNothingDetected shows the other outcome.
        awaitStatus("");
        AppRunner.show(main);

        // A single block, as the words are drawn on a single line.
        List<Block> blocks = overlay().getBlocks();
        assertEquals(1, blocks.size());
        assertEquals("THE RED HOUSE", blocks.get(0).getText());
        assertEquals("La CASA ROJA", blocks.get(0).getTranslationText());
        // Detected by the service, as the input language is "Detect language".
        assertEquals("eng-usa", blocks.get(0).getTextLanguageCode());
        // The blocks are also written to the preferences, with the same text.
        assertEquals(blocks.get(0).getText(), SayHiPreferences.getImageRecognitionBlocks().getBlocks().get(0).getText());

        // Share: the picture with its translation, rendered to a JPEG the chooser hands on.
        menuItem(R.id.action_share);
        // menuItem on the line above waited until share was enabled, so the action is not ignored.
        toolbar().getMenu().performIdentifierAction(R.id.action_share, 0);
        // Share goes through a chooser whose EXTRA_INTENT holds the send intent.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/jpeg", send.getType());
        Bitmap shared = decode(send.getParcelableExtra(Intent.EXTRA_STREAM));
        View frame = image().getView().findViewById(R.id.image_frame);
        // The JPEG has image_frame's pixel size, so the picture is rendered at the frame's size.
        assertEquals(frame.getWidth(), shared.getWidth());
        assertEquals(frame.getHeight(), shared.getHeight());

        // Clear, confirmed: back to the hint, nothing left to share.
        toolbar().getMenu().performIdentifierAction(R.id.action_trash, 0);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs what the confirm button posted before the screen is checked.
        TestBackend.idle();
        assertTrue(overlay().getBlocks().isEmpty());
        assertEquals(main.getString(R.string.image_hint), status());
        // The share item turns disabled only when the menu is rebuilt; menuItem reopens it on
        // every poll until then.
        TestBackend.await(() -> !menuItem(R.id.action_share).isEnabled(), 10); // menu rebuilt at the next frame
    }

    @Test
    public void takePictureAsksForTheCameraThenReadsThePhoto() {
        View takePicture = image().getView().findViewById(R.id.image_take_picture);
        assertTrue(takePicture.isEnabled());
        // Without CAMERA granted, this tap only requests the permission.
        takePicture.performClick();
        assertEquals(Manifest.permission.CAMERA, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        // Only the permission is asked for, no camera yet.
        assertNull(startedForResult(MediaStore.ACTION_IMAGE_CAPTURE));

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        takePicture.performClick();
        // startedForResult skips the activities started before, up to the first one with
        // ACTION_IMAGE_CAPTURE.
        ShadowActivity.IntentForResult camera = startedForResult(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes its photo where the app asked.
        Uri photo = camera.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Acts as the camera: a JPEG is written to the file named by the EXTRA_OUTPUT URI.
        try (FileOutputStream out = new FileOutputStream(providedFile(photo))) {
            picture("THE RED HOUSE").compress(Bitmap.CompressFormat.JPEG, 95, out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        // Null data, because the photo is read from the output file and not from the result
        // intent.
        shadowOf(main).receiveResult(camera.intent, Activity.RESULT_OK, null);
        awaitStatus("");
        assertEquals("THE RED HOUSE", overlay().getBlocks().get(0).getText());
    }

    @Test
    public void blankPictureShowsNothingDetected() {
        // A plain white 600 x 400 bitmap, with no text to find.
        Bitmap blank = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        blank.eraseColor(Color.WHITE);
        importPicture(blank);
        awaitStatus(main.getString(R.string.image_nothing_detected));
        assertTrue(overlay().getBlocks().isEmpty());
        // When nothing is recognized, the recognition view stays off and there is nothing to
        // share.
        assertFalse(SayHiPreferences.isImageTranslationOnRecognitionView());
        assertFalse(menuItem(R.id.action_share).isEnabled());
    }

    @Test
    public void chosenInputLanguageIsTheSourceOfTheTranslation() {
        // The primary selector's tag finds the input language's selector.
        chooseLanguage(R.id.image_input_language, R.string.language_selector_primary_language_selector_tag, "Spanish (Spain)");
        assertEquals("spa-esp", SayHiPreferences.getImageInputLanguageKey());
        importPicture(picture("LA CASA ROJA"));
        awaitStatus("");
        Block block = overlay().getBlocks().get(0);
        // The block carries the chosen input language rather than a detected one.
        assertEquals("spa-esp", block.getTextLanguageCode());
        assertEquals("The RED HOUSE", block.getTranslationText());
    }

    @Test
    public void serviceAsksForFeedbackAfterImageTranslations() {
        // Kept so answers can select this device's feedback from everything the back end received.
        StandInBackend backend = TestBackend.get();
        // The stand-in asks from a device's second translation on: first the rating, then a comment.
        importPicture(picture("HELLO"));
        awaitStatus("");
        // No question after the first translation.
        assertNull(main.getSupportFragmentManager().findFragmentByTag("feedback"));

        importPicture(picture("HELLO"));
        // After the second translation the rating question shows, found under the tag feedback.
        TestBackend.await(() -> main.getSupportFragmentManager().findFragmentByTag("feedback") instanceof DiscreteFeedbackDialog, 60);
        // the device turns while the question shows: the system recreates the dialog
        main = (MainActivity) AppRunner.recreate(main);
        TestBackend.await(() -> main.getSupportFragmentManager().findFragmentByTag("feedback") instanceof DiscreteFeedbackDialog, 10);
        Dialog rating = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("feedback")).getDialog();
        assertEquals("How well was the text in the picture translated?",
                ((TextView) rating.findViewById(R.id.discret_feedback_question_textView)).getText().toString());
        ((SeekBar) rating.findViewById(R.id.discrete_feedback_seekBar)).setProgress(3);
        // The answer is sent with the seek bar's progress of 3.
        rating.findViewById(R.id.discrete_feedback_ok_button).performClick();
        // answers counts only this device's feedback, so 1 is the rating just sent.
        TestBackend.await(() -> answers(backend).size() == 1, 10);
        // Advances the main looper one second, so the dialog's delayed close has run before
        // isShowing is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(rating.isShowing());

        importPicture(picture("HELLO"));
        // The third translation brings the open-ended question.
        TestBackend.await(() -> main.getSupportFragmentManager().findFragmentByTag("feedback") instanceof OpenEndedFeedbackDialog, 60);
        main = (MainActivity) AppRunner.recreate(main);
        TestBackend.await(() -> main.getSupportFragmentManager().findFragmentByTag("feedback") instanceof OpenEndedFeedbackDialog, 10);
        Dialog comment = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("feedback")).getDialog();
        ((EditText) comment.findViewById(R.id.feedback_response_textView)).setText("Bigger text please");
        comment.findViewById(R.id.openend_feedback_ok_button).performClick();
        TestBackend.await(() -> answers(backend).size() == 2, 10);
        // back during the thank-you: the dialog goes at once, and its closing timer must not fire
        comment.onBackPressed();
        // Advances past the thank-you delay to show that the close timer, firing after back, does
        // not bring the fragment back.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertNull(main.getSupportFragmentManager().findFragmentByTag("feedback"));

        List<JsonNode> answers = answers(backend);
        assertEquals("ImageFeedback", answers.get(0).path("feedbackType").asText());
        assertEquals("image-quality", answers.get(0).path("feedbackResponseData").path("questionId").asText());
        assertEquals(3, answers.get(0).path("feedbackResponseData").path("discreteRangeAnswer").asInt());
        assertEquals("ImageFeedback", answers.get(1).path("feedbackType").asText());
        assertEquals("OpenEnded", answers.get(1).path("feedbackResponseData").path("questionType").asText());
        assertEquals("Bigger text please", answers.get(1).path("feedbackResponseData").path("openEndedAnswer").asText());
    }

    /**
     * This device's feedback, matched on deviceId against the UUID from the preferences, kept in
     * the order the back end received it.
     */
    private static List<JsonNode> answers(StandInBackend backend) {
        String device = SayHiPreferences.getOrCreateUuid();
        return backend.getReceivedFeedback().stream()
                .filter(f -> f.path("feedbackResponseData").path("deviceId").asText().equals(device))
                .collect(Collectors.toList());
    }

    private String status() {
        return ((TextView) image().getView().findViewById(R.id.image_status)).getText().toString();
    }

    /**
     * Polls (limit 60) until the status text equals expected exactly, so an empty string matches
     * only an empty status.
     */
    private void awaitStatus(String expected) {
        TestBackend.await(() -> status().equals(expected), 60);
    }

    /** The file behind the app's FileProvider URI (res/xml/file_paths: "images" = external cache images/). */
    private File providedFile(Uri uri) {
        // Checks that the URI has the FileProvider's images path with one file-name segment, so
        // the next line can map it back to a file.
        assertEquals("content://com.renlevik.android.sayhitranslate.fileprovider/images/" + uri.getLastPathSegment(), uri.toString());
        return new File(main.getExternalCacheDir(), "images/" + uri.getLastPathSegment());
    }

    private Bitmap decode(Uri uri) {
        // Read through the content resolver, the way a receiving app opens the shared content URI.
        try (InputStream in = main.getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    private Toolbar toolbar() {
        return main.findViewById(R.id.toolbar);
    }

    /** Opens a language of the language bar, taps the language in the selector, and goes back. */
    private void chooseLanguage(int barId, int selectorTag, String name) {
        image().getView().findViewById(barId).performClick();
        TestBackend.idle();
        // Found by the string behind selectorTag, which tells the primary selector from the
        // secondary one.
        Fragment selector = main.getSupportFragmentManager().findFragmentByTag(main.getString(selectorTag));
        ViewGroup list = selector.getView().findViewById(R.id.language_list);
        // The first frame after opening leaves the list empty.
        TestBackend.await(() -> list.getChildCount() > 0, 10); // laid out at the next frames
        AppRunner.show(main); // with the selector's chevron
        View row = null;
        // Unlike pick in ConversationTest, every row is visited, so the last matching row is the
        // one taken.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView language = list.getChildAt(i).findViewById(R.id.language_name);
            if (language != null && language.getText().toString().equals(name)) {
                row = list.getChildAt(i);
            }
        }
        row.performClick();
        TestBackend.idle();
        // Back closes the selector and returns to image mode.
        main.onBackPressed();
        TestBackend.idle();
    }

    private Fragment image() {
        return main.getSupportFragmentManager().findFragmentByTag("IMAGE_TRANSLATION_FRAGMENT");
    }

    private TextOverlay overlay() {
        return image().getView().findViewById(R.id.text_overlay);
    }

    /** Black words on a white picture, as a photo of a sign would give. */
    private static Bitmap picture(String words) {
        // 900 x 300, with 90 px bold text drawn from x 40 on a baseline at y 180, keeps the words
        // inside the bitmap.
        Bitmap bitmap = Bitmap.createBitmap(900, 300, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(Color.BLACK);
        paint.setTextSize(90);
        paint.setTypeface(Typeface.DEFAULT_BOLD);
        canvas.drawText(words, 40, 180, paint);
        return bitmap;
    }

    /**
     * The toolbar's menu item; while it is disabled the menu is opened again a moment later, as a
     * user would (import waits for the recognizer's one-second readiness check, slower on a busy host).
     */
    private MenuItem menuItem(int id) {
        Toolbar toolbar = toolbar();
        // Up to 20 tries: the first with no wait and each later one after 500 ms, so about 9.5 s
        // in all. Each try invalidates the menu and idles so it is rebuilt. The item is returned
        // as found at the end, even if it is still disabled.
        for (int i = 0; i < 20 && !(toolbar.getMenu().findItem(id) != null && toolbar.getMenu().findItem(id).isEnabled()); i++) {
            if (i > 0) {
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    throw new AssertionError(e);
                }
            }
            main.invalidateOptionsMenu();
            TestBackend.idle();
        }
        return toolbar.getMenu().findItem(id);
    }

    /** The activity started for a result with the action, or null when there is none. */
    private ShadowActivity.IntentForResult startedForResult(String action) {
        ShadowActivity.IntentForResult started;
        // Drains started-for-result activities until one has the action; those before it are
        // dropped, and null comes back once the queue runs out.
        while ((started = shadowOf(main).getNextStartedActivityForResult()) != null && !action.equals(started.intent.getAction())) {
        }
        return started;
    }

    /** Picks the picture through the import menu item, answering the picker as the system would. */
    private void importPicture(Bitmap bitmap) {
        // nanoTime in the name gives each import its own file, as one test imports three times.
        File file = new File(main.getCacheDir(), "picked-" + System.nanoTime() + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality argument of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        // The recognizer's readiness check runs when the menu opens; reopened until it is ready.
        assertTrue(menuItem(R.id.action_import_image).isEnabled());
        toolbar().getMenu().performIdentifierAction(R.id.action_import_image, 0);
        // The import opens a chooser; its result carries the file URI as data, as a picker would
        // return it.
        ShadowActivity.IntentForResult picker = startedForResult(Intent.ACTION_CHOOSER);
        shadowOf(main).receiveResult(picker.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
    }
}
