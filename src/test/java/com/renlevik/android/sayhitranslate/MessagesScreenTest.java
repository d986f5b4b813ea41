/*
 * Exercises the messages screen of MainActivity end to end under Robolectric: each test resets
 * state with TestBackend.freshProcess, launches through AppRunner, and feeds either speech through
 * Microphone or typed text through TextEntryActivity. Results are read from the fragment's
 * messages list and its RecyclerView. A message counts as done when its state holds all the bits
 * awaitMessage is given, and audio counts as heard when AppRunner.plays reports its bytes as
 * played. tearDown stops any recording a test left open and interrupts playback so the next test
 * starts quiet. Several helpers reach into framework internals, such as the popup menu's ListView,
 * ItemTouchHelper's callback field and the chooser's wrapped intent.
 */
package com.renlevik.android.sayhitranslate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.service.request.asr.AudioRequestFactory;

import com.fasterxml.jackson.databind.JsonNode;
import com.renlevik.android.audio.AudioComponentFactory;
import com.renlevik.android.audio.AudioEnergyTracker;
import com.renlevik.android.dataobjects.TranslationMessage;
import com.renlevik.android.sayhitranslate.messages.MessagesFragment;
import com.renlevik.android.sayhitranslate.onboarding.OnboardingActivity;
import com.renlevik.android.utils.TipsViewPager;
import com.renlevik.android.views.Banner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/** The jobs of the tap-to-talk (messages) screen, through MainActivity against the stand-in back end. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = DeviceMediaPlayer.class)
public class MessagesScreenTest {

    /**
     * Set by start and replaced after recreation; every view helper needs start to have run first.
     */
    private MainActivity main;
    private MessagesFragment screen;

    @Before
    public void setUp() {
        // Preferences are reset here, so a test's setting calls must come after this and before
        // start.
        TestBackend.freshProcess();
    }

    @After
    public void tearDown() {
        // Only stops a recording that is still running, such as one a failing test left open.
        if (AudioRequestFactory.isRecording()) {
            AudioRequestFactory.stopRecording(false);
        }
        AudioComponentFactory.interruptPlayback();
    }

    /**
     * The fragment is found by tag right after launch, so preferences set before this call apply
     * from the start.
     */
    private void start() {
        main = AppRunner.launchMain();
        screen = (MessagesFragment) main.getSupportFragmentManager().findFragmentByTag("MESSAGES_FRAGMENT");
    }

    private View view(int id) {
        return screen.getView().findViewById(id);
    }

    /** The view of the given id in the row of the message list at the position. */
    private View row(int position, int id) {
        // A holder exists only once its row is bound, so this waits up to 5 first and then reads
        // the bound view.
        TestBackend.await(() -> screen.messagesView.findViewHolderForAdapterPosition(position) != null, 5);
        return screen.messagesView.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private String text(int position, int id) {
        return ((TextView) row(position, id)).getText().toString();
    }

    /** Waits until the message at the position has all the given state bits, and returns it. */
    private TranslationMessage awaitMessage(int position, int bits) {
        // The mask check needs every requested bit: with bits 0x240, a state of 0x40 alone fails,
        // while 0x240 or 0x2c0 passes.
        TestBackend.await(() -> screen.messages.size() > position
                && (screen.messages.get(position).getMessageState() & bits) == bits, 60);
        // An extra idle lets the adapter bind the message's latest text before callers read the
        // row.
        TestBackend.idle();
        return screen.messages.get(position);
    }

    /**
     * commit writes synchronously, so the value is in place before the activity reads it.
     */
    private static void setting(String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(key, value).commit();
    }

    @Test
    public void tapToTalkShowsAndSpeaksTheTranslation() {
        start();
        Microphone.say("hello world");
        view(R.id.primary_speak_button).performClick();
        // While recording, the visualizer replaces the speak buttons and the button panel is
        // hidden.
        TestBackend.await(() -> view(R.id.recording_visualizer).getVisibility() == View.VISIBLE, 10);
        TestBackend.await(() -> view(R.id.message_view_button_panel).getVisibility() == View.INVISIBLE, 10);

        // English input from the primary button fills only the primary output bubble; the
        // secondary one stays gone.
        TranslationMessage message = awaitMessage(0, 0x240);
        assertEquals("hello world", text(0, R.id.input_text));
        assertEquals("hola Mundo", text(0, R.id.primary_text));
        assertEquals(View.VISIBLE, row(0, R.id.output_primary_bubble).getVisibility());
        assertEquals(View.GONE, row(0, R.id.output_secondary_bubble).getVisibility());
        // The translation's own audio bytes must have been played at least once.
        TestBackend.await(() -> AppRunner.plays(message.getOutputAudio()) > 0, 10);
        // The panel comes back only after that playback.
        TestBackend.await(() -> view(R.id.message_view_button_panel).getVisibility() == View.VISIBLE, 10);
        AppRunner.show(main);
    }

    @Test
    public void recordingAnimationRisesWithTheSpokenWords() {
        start();
        Microphone.say("hello world");
        view(R.id.primary_speak_button).performClick();
        TestBackend.await(() -> view(R.id.recording_visualizer).getVisibility() == View.VISIBLE, 10);
        // the level the animation's balls follow, while the words are heard
        double loudest = 0;
        // Polls until the microphone has played all its words or 10000 ms pass, keeping the
        // highest confidence seen.
        for (long end = System.currentTimeMillis() + 10000; !Microphone.heard() && System.currentTimeMillis() < end; ) {
            loudest = AudioEnergyTracker.confidence > loudest ? AudioEnergyTracker.confidence : loudest;
            TestBackend.idle();
        }
        // A peak above 0.5 shows the level rose with the speech and did not stay flat.
        assertTrue("level " + loudest, loudest > 0.5);
        awaitMessage(0, 0x40);
    }

    @Test
    public void secondTapStopsTheRecording() {
        // With VAD false, nothing arrives after the words are heard, as the empty list a second
        // later shows; only the second tap ends the recording.
        setting("VAD", false);
        start();
        Microphone.say("hello world");
        view(R.id.primary_speak_button).performClick();
        TestBackend.await(() -> view(R.id.recording_visualizer).getVisibility() == View.VISIBLE, 10);
        TestBackend.await(Microphone::heard, 10);
        // The busy wait keeps idling the looper, so any message the app would post during this
        // second has a chance to appear.
        sleep(1000);
        assertTrue(screen.messages.isEmpty());
        // the user taps again where the button was: the recording animation in its place
        view(R.id.recording_visualizer).performClick();

        awaitMessage(0, 0x240);
        assertEquals("hola Mundo", text(0, R.id.primary_text));
    }

    @Test
    public void unrecognizedSpeechShowsItsErrorState() {
        setting("VAD", false);
        start();
        // Silence gives the recognizer nothing, which yields the unrecognized toast.
        Microphone.silence();
        view(R.id.primary_speak_button).performClick();
        TestBackend.await(() -> view(R.id.recording_visualizer).getVisibility() == View.VISIBLE, 10);
        // Stopping before the recording has really begun would test a different path, so this
        // waits for it first.
        Microphone.awaitRecording();
        view(R.id.recording_visualizer).performClick();
        TestBackend.await(() -> ShadowToast.getTextOfLatestToast() != null, 60);
        assertEquals(main.getString(R.string.float_message_asr_unrecognized), ShadowToast.getTextOfLatestToast());
        // The failed attempt still occupies position 0, with no input text.
        TranslationMessage failed = screen.messages.get(0);
        assertEquals(null, failed.getInputText());
        AppRunner.show(main);

        // the failed bubble gives way to the next message
        typeMessage("hola mundo");
        // Typing the next message replaces the failed bubble instead of adding a second row.
        assertEquals(1, screen.messages.size());
        assertFalse(screen.messages.contains(failed));
    }

    @Test
    public void withoutAutomaticPlaybackTheTranslationIsNotSpoken() {
        setting("automaticTTSPlayback", false);
        start();
        Microphone.say("hello world");
        view(R.id.primary_speak_button).performClick();

        TranslationMessage message = awaitMessage(0, 0x40);
        assertEquals("hola Mundo", text(0, R.id.primary_text));
        // 1.5 s of idling gives any playback time to start; the 0x200 bit must still be clear and
        // no audio fetched.
        sleep(1500);
        assertEquals(0, message.getMessageState() & 0x200);
        assertEquals(null, message.getOutputAudio());
    }

    @Test
    public void typedTextIsTranslated() {
        start();
        // Spanish has no speech recognition here: its button is the keyboard
        view(R.id.secondary_speak_button).performClick();
        type("hola mundo");

        TranslationMessage message = awaitMessage(0, 0x240);
        // Text from the secondary button is a SECONDARY message, so the English result is shown in
        // the secondary bubble.
        assertEquals(TranslationMessage.MessageType.SECONDARY, message.getMessageType());
        assertEquals("hola mundo", text(0, R.id.input_text));
        assertEquals("hello World", text(0, R.id.secondary_text));
        TestBackend.await(() -> AppRunner.plays(message.getOutputAudio()) > 0, 10);
    }

    @Test
    public void editingABubbleSendsItAgain() {
        start();
        typeMessage("hola mundo");

        // A long press opens a popup menu whose edit item starts TextEntryActivity filled with the
        // bubble's text.
        row(0, R.id.input_bubble).performLongClick();
        menuItem(R.id.phrase_actions_edit);
        TextEntryActivity entry = (TextEntryActivity) AppRunner.next(5);
        assertEquals("hola mundo", ((TextView) entry.findViewById(R.id.text_edit)).getText().toString());
        type(entry, "buenos días");

        // The same message object at position 0 gets the new translation; the count stays 1, so
        // editing replaces rather than appends.
        TestBackend.await(() -> "good morning".equals(screen.messages.get(0).getTranslatedText()), 30);
        assertEquals(1, screen.messages.size());
        // Idling lets the row rebind before its texts are read.
        TestBackend.idle();
        assertEquals("buenos días", text(0, R.id.input_text));
        assertEquals("good morning", text(0, R.id.secondary_text));
    }

    @Test
    public void bubbleMenuCopiesAndSharesTextAndAudio() throws Exception {
        start();
        TranslationMessage message = typeMessage("hola mundo");

        row(0, R.id.output_secondary_bubble).performLongClick();
        // Copy on the output bubble puts the translated text on the clipboard.
        menuItem(R.id.phrase_actions_copy);
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("hello World", clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        row(0, R.id.input_bubble).performLongClick();
        menuItem(R.id.phrase_actions_share);
        // Sharing text goes through a chooser that wraps a text/plain intent.
        Intent shared = chosen();
        assertEquals("text/plain", shared.getType());
        assertEquals("hola mundo", shared.getStringExtra(Intent.EXTRA_TEXT));

        row(0, R.id.output_secondary_bubble).performLongClick();
        menuItem(R.id.phrase_actions_share_audio);
        // The audio chooser does not start at once, so its arrival is awaited before chosen
        // consumes it.
        TestBackend.await(() -> shadowOf(main).peekNextStartedActivity() != null, 30);
        shared = chosen();
        assertEquals("audio/*", shared.getType());
        Uri clip = shared.getParcelableExtra(Intent.EXTRA_STREAM);
        // The audio is exposed through the app's FileProvider authority, and the file is found
        // under the external cache's Clips folder by the URI's last segment.
        assertEquals("com.renlevik.android.sayhitranslate.fileprovider", clip.getAuthority());
        File file = new File(new File(main.getExternalCacheDir(), "Clips"), clip.getLastPathSegment());
        // The shared file must hold exactly the bytes the message played.
        assertArrayEquals(message.getOutputAudio(), Files.readAllBytes(file.toPath()));
    }

    @Test
    public void tappingABubbleReplaysItsAudio() {
        start();
        TranslationMessage message = typeMessage("hola mundo");
        // replay asserts both the lit-up state and a new play count for these exact bytes.
        replay(row(0, R.id.output_secondary_bubble), message.getOutputAudio());
    }

    @Test
    public void replayWhileATranslationIsUnderWayLeavesItComplete() {
        start();
        TranslationMessage typed = typeMessage("hola mundo");
        Microphone.say("hello world");
        view(R.id.primary_speak_button).performClick();
        // The second message exists once recognition starts, before its translation is in.
        TestBackend.await(() -> screen.messages.size() == 2, 30);
        // recognition and translation are under way when the user replays the first bubble
        replay(row(0, R.id.output_secondary_bubble), typed.getOutputAudio());

        awaitMessage(1, 0x240);
        assertEquals("hello world", text(1, R.id.input_text));
        assertEquals("hola Mundo", text(1, R.id.primary_text));
    }

    @Test
    public void messagesAreSwipedAwayOrAllClearedAfterConfirmation() throws Exception {
        start();
        typeMessage("hola mundo");
        // A second typed message at position 1 gives the swipe something to leave behind.
        view(R.id.secondary_speak_button).performClick();
        type("buenos días");
        awaitMessage(1, 0x240);

        // Calling the swipe callback directly stands in for a drag gesture, which Robolectric
        // cannot perform.
        ItemTouchHelper.Callback swipe = swipeCallback();
        swipe.onSwiped(screen.messagesView.findViewHolderForAdapterPosition(0), ItemTouchHelper.END);
        TestBackend.idle();
        assertEquals(1, screen.messages.size());
        // After the swipe at 0, the later message moves up to position 0.
        assertEquals("good morning", text(0, R.id.secondary_text));

        // Trash asks first: negative keeps the list, positive empties it, and an empty list brings
        // the tips back.
        shadowOf(main).clickMenuItem(R.id.action_trash);
        dialogButton(DialogInterface.BUTTON_NEGATIVE);
        assertEquals(1, screen.messages.size());
        shadowOf(main).clickMenuItem(R.id.action_trash);
        dialogButton(DialogInterface.BUTTON_POSITIVE);
        assertEquals(0, screen.messages.size());
        assertEquals(View.VISIBLE, view(R.id.tips_pager).getVisibility());
    }

    @Test
    public void messagesAndTheirAudioComeBackAfterRecreation() {
        start();
        TranslationMessage message = typeMessage("hola mundo");
        byte[] audio = message.getOutputAudio();
        // Recreation makes a new activity and fragment, so both fields are fetched again before
        // use.
        main = (MainActivity) AppRunner.recreate(main);
        screen = (MessagesFragment) main.getSupportFragmentManager().findFragmentByTag("MESSAGES_FRAGMENT");
        // messages may be null until the new fragment restores them.
        TestBackend.await(() -> screen.messages != null && screen.messages.size() == 1, 10);
        assertEquals("hello World", text(0, R.id.secondary_text));
        assertArrayEquals(audio, screen.messages.get(0).getOutputAudio());

        // the bubble replays its audio from the cache, without asking the back end
        ShadowLog.clear();
        // ShadowLog was cleared just before, so only logs from this replay count.
        replay(row(0, R.id.output_secondary_bubble), audio);
        // The cache path is proved by its log line under the WebSocketClient tag.
        assertTrue(ShadowLog.getLogsForTag("WebSocketClient").stream().anyMatch(l -> l.msg.equals("### Audio playing from cache")));
    }

    @Test
    public void transcriptionCheckIsAnsweredToTheBackEnd() {
        start();
        List<Integer> inserted = new ArrayList<>();
        // The observer records where each insertion started, so the check row's position can be
        // compared with the message count.
        screen.messagesView.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted.add(positionStart);
            }
        });
        TranslationMessage checked = speakUntilChecked();
        // The check row sits one past the last message, so its adapter position equals
        // messages.size().
        assertEquals(TRANSCRIPTION_CHECK, screen.messagesView.getAdapter().getItemViewType(screen.messages.size()));
        assertEquals(screen.messages.size(), (int) inserted.get(inserted.size() - 1)); // the row's insert names its place

        // Tapping yes posts feedback, and the row then thanks the user before it goes.
        row(screen.messages.size(), R.id.transcription_verification_yes).performClick();
        JsonNode answer = awaitFeedback();
        assertEquals("TranscriptionVerification", answer.path("feedbackType").asText());
        assertEquals(checked.getTransactionRefId(), answer.path("txRefId").asText());
        // A positive answer is sent as "ok" with the checked message's reference id.
        assertEquals("ok", answer.path("feedbackResponseData").path("userResponse").asText());
        TestBackend.await(() -> row(screen.messages.size(), R.id.thankYouHolder).getVisibility() == View.VISIBLE, 10);
        // Once the thank-you is done, the adapter holds only the messages again.
        TestBackend.await(() -> screen.messagesView.getAdapter().getItemCount() == screen.messages.size(), 10);
    }

    @Test
    public void transcriptionRejectedDropsTheMessageAndListensAgain() {
        start();
        TranslationMessage checked = speakUntilChecked();
        int count = screen.messages.size();
        // Silence is queued so that the listening started by try again hears nothing.
        Microphone.silence();
        // The check row is at position count, right after the last message.
        row(count, R.id.transcription_verification_try_again).performClick();

        JsonNode answer = awaitFeedback();
        assertEquals("not_ok", answer.path("feedbackResponseData").path("userResponse").asText());
        assertEquals(checked.getTransactionRefId(), answer.path("txRefId").asText());
        // Rejecting removes the checked message from the list, one fewer than before.
        assertFalse(screen.messages.contains(checked));
        assertEquals(count - 1, screen.messages.size());
        // the primary speaker's turn is taken again
        TestBackend.await(() -> view(R.id.recording_visualizer).getVisibility() == View.VISIBLE, 10);
    }

    @Test
    public void tipsTurnWhileTheListIsEmpty() {
        start();
        TipsViewPager tips = (TipsViewPager) view(R.id.tips_pager);
        assertEquals(View.VISIBLE, tips.getVisibility());
        // While there are no messages, the list is hidden and the tips pager takes its place.
        assertEquals(View.INVISIBLE, screen.messagesView.getVisibility());
        assertEquals(main.getString(R.string.tips_gs_title), tips.getAdapter().getPageTitle(tips.getCurrentItem()));
        // The pager turns to page 1 on its own within the wait.
        TestBackend.await(() -> tips.getCurrentItem() == 1, 15);
        assertEquals(main.getString(R.string.tips_type_title), tips.getAdapter().getPageTitle(1));

        // the "what's new" tip's button shows the introduction again
        tips.setCurrentItem(3);
        TestBackend.idle();
        ((Fragment) tips.getAdapter().instantiateItem(tips, 3)).getView().findViewById(R.id.tips_button).performClick();
        Intent intro = shadowOf(main).getNextStartedActivity();
        assertEquals(OnboardingActivity.class.getName(), intro.getComponent().getClassName());
        // The extra is read with false as default, so it must have been set to true by the tip.
        assertTrue(intro.getBooleanExtra("buttonClosesActivity", false));
    }

    @Test
    public void clipboardTextIsOfferedAndTranslated() {
        // The clipboard is filled before launch, so the screen finds the text when it starts.
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText("text", "good morning"));
        start();
        TestBackend.await(() -> view(R.id.clipboard_container).getVisibility() == View.VISIBLE, 10);
        view(R.id.clipboard_translation_yes_button).performClick();

        awaitMessage(0, 0x40);
        // The English clip is translated as primary-language input.
        assertEquals("eng-usa", screen.messages.get(0).getInputLanguageCode());
        assertEquals("buenos días", text(0, R.id.primary_text));
        // The offer hides after it is accepted.
        TestBackend.await(() -> view(R.id.clipboard_container).getVisibility() == View.GONE, 10);
    }

    @Test
    public void bannerFromTheBackEndIsShownInItsMode() {
        // The banner text comes from the back end and appears only after a wait.
        start();
        Banner banner = (Banner) view(R.id.banner_layout);
        TestBackend.await(() -> banner.getVisibility() == View.VISIBLE, 10);
        AppRunner.show(main);
        assertEquals("Tip: conversation mode listens for both languages in turn.",
                ((TextView) banner.findViewById(R.id.banner_text)).getText().toString());
        banner.findViewById(R.id.close_button).performClick();
        TestBackend.await(() -> banner.getVisibility() == View.GONE, 5);
        // Closing it sets a cooldown of 24 × 60 × 60 × 1000 = 86,400,000 ms.
        assertEquals(24L * 60 * 60 * 1000, SayHiPreferences.getBannerCooldown());
    }

    /**
     * Compared with the adapter's view type for the row one past the last message.
     */
    private static final int TRANSCRIPTION_CHECK = 1;

    /** Speaks until the back end asks to check a transcription (every third voice translation). */
    private TranslationMessage speakUntilChecked() {
        RecyclerView.Adapter<?> list = screen.messagesView.getAdapter();
        // The feedback count is recorded before speaking, so awaitFeedback returns the first
        // answer posted afterwards.
        feedbackBefore = TestBackend.get().getReceivedFeedback().size();
        // At most three voice translations are made; the method returns at the first that gets a
        // check row.
        for (int i = 0; i < 3; i++) {
            Microphone.say("hello world");
            view(R.id.primary_speak_button).performClick();
            // A copy of i is needed because the lambdas in awaitMessage's callers may only capture
            // effectively final values.
            int position = i;
            awaitMessage(position, 0x240);
            TestBackend.await(() -> view(R.id.message_view_button_panel).getVisibility() == View.VISIBLE, 10);
            // a check follows the translation's speech at once, if the back end asks for one
            for (long end = System.currentTimeMillis() + 3000; list.getItemCount() == screen.messages.size()
                    && System.currentTimeMillis() < end; ) {
                TestBackend.idle();
            }
            // If the check arrived, the message just spoken is the one it concerns.
            if (list.getItemCount() > screen.messages.size()) {
                return screen.messages.get(position);
            }
        }
        throw new AssertionError("no transcription check after three voice translations");
    }

    /**
     * Index of the first feedback answer not yet consumed: with 2 answers already received,
     * awaitFeedback returns get(2).
     */
    private int feedbackBefore;

    /** The next answer posted to /v2/feedback. */
    private JsonNode awaitFeedback() {
        // Needs speakUntilChecked to have set feedbackBefore first; otherwise it is 0 and the
        // earliest answer is returned.
        TestBackend.await(() -> TestBackend.get().getReceivedFeedback().size() > feedbackBefore, 10);
        return TestBackend.get().getReceivedFeedback().get(feedbackBefore);
    }

    /** Taps a bubble, which lights up and plays its audio once more. */
    private static void replay(View bubble, byte[] audio) {
        // The play count before the tap, so a later higher count proves a fresh playback and not
        // an earlier one.
        int before = AppRunner.plays(audio);
        bubble.performClick();
        // Activation is checked right after the tap, before any idling.
        assertTrue(bubble.isActivated());
        TestBackend.await(() -> AppRunner.plays(audio) > before, 30);
    }

    /** Sends text from the keyboard (Spanish) button and waits for its translation to be spoken. */
    private TranslationMessage typeMessage(String text) {
        view(R.id.secondary_speak_button).performClick();
        type(text);
        TestBackend.await(() -> !screen.messages.isEmpty()
                && (screen.messages.get(screen.messages.size() - 1).getMessageState() & 0x240) == 0x240, 60);
        TranslationMessage message = screen.messages.get(screen.messages.size() - 1);
        // The message counts as sent only once its own audio has played.
        TestBackend.await(() -> AppRunner.plays(message.getOutputAudio()) > 0, 10);
        return message;
    }

    /** The intent the user picks an app for in the chooser the app started. */
    private Intent chosen() {
        // getNextStartedActivity consumes the intent, so each call sees the next started activity.
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real share intent in EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    private static void dialogButton(int which) {
        ((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        TestBackend.idle();
    }

    /** The swipe handling ItemTouchHelper attached to the message list. */
    private ItemTouchHelper.Callback swipeCallback() throws Exception {
        // ItemTouchHelper attaches itself to the list as an item decoration, which is how it is
        // found here.
        for (int i = 0; i < screen.messagesView.getItemDecorationCount(); i++) {
            if (screen.messagesView.getItemDecorationAt(i) instanceof ItemTouchHelper) {
                // Its callback is kept in the private mCallback field, read by reflection.
                Field callback = ItemTouchHelper.class.getDeclaredField("mCallback");
                callback.setAccessible(true);
                return (ItemTouchHelper.Callback) callback.get(screen.messagesView.getItemDecorationAt(i));
            }
        }
        throw new AssertionError("no swipe handling on the list");
    }

    /** Types the text into the text entry screen that is opening, and sends it. */
    private void type(String text) {
        // AppRunner.next(5) hands back the activity being started, which must be a
        // TextEntryActivity.
        type((TextEntryActivity) AppRunner.next(5), text);
    }

    private void type(TextEntryActivity entry, String text) {
        EditText field = entry.findViewById(R.id.text_edit);
        field.setText(text);
        // The send action on the field is what submits the text, as the keyboard's send key would.
        field.onEditorAction(EditorInfo.IME_ACTION_SEND);
        // A finishing entry screen shows that the send was accepted.
        assertTrue(entry.isFinishing());
        // The entry's result is passed to the main activity by hand, since the shadows do not
        // deliver it on their own.
        shadowOf(main).receiveResult(entry.getIntent(), shadowOf(entry).getResultCode(), shadowOf(entry).getResultIntent());
        TestBackend.idle();
    }

    /** Picks the item of the popup menu a long press opened, as a tap on its row does. */
    private static void menuItem(int id) {
        TestBackend.idle();
        // The popup's content is either the ListView itself or a container whose first child is
        // the list.
        View content = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView();
        ListView list = content instanceof ListView ? (ListView) content : (ListView) ((ViewGroup) content).getChildAt(0);
        for (int i = 0; i < list.getCount(); i++) {
            if (((MenuItem) list.getItemAtPosition(i)).getItemId() == id) {
                // Clicking by position and id with no view, as the popup does for a tapped row;
                // every row with a matching id is clicked.
                list.performItemClick(null, i, i);
            }
        }
        TestBackend.idle();
    }

    private static void sleep(long ms) {
        // Waits by idling in a loop rather than blocking the thread, so posted work keeps running
        // during the wait.
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            TestBackend.idle();
        }
    }
}
