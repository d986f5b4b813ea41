package com.renlevik.android.sayhitranslate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.TextView;

import androidx.preference.PreferenceManager;

import app.service.request.asr.AudioRequestFactory;

import com.renlevik.android.dataobjects.TranslationMessage;
import com.renlevik.android.sayhitranslate.messages2.MessagesFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** The tap-to-talk screen's jobs, through MainActivity against the stand-in back end. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class TapToTalkTest {

    private MainActivity main;
    private MessagesFragment screen;

    @Before
    public void setUp() {
        TestBackend.freshProcess();
        org.robolectric.shadows.ShadowLog.stream = System.out;
    }

    @After
    public void tearDown() {
        if (AudioRequestFactory.isRecording()) {
            AudioRequestFactory.stopRecording(false);
        }
    }

    private void start() {
        main = AppRunner.launchMain();
        screen = (MessagesFragment) main.getSupportFragmentManager().findFragmentByTag("MESSAGES_FRAGMENT");
    }

    private View view(int id) {
        return screen.getView().findViewById(id);
    }

    /** The view of the given id in the row of the message list at the position. */
    private View row(int position, int id) {
        TestBackend.await(() -> screen.messagesView.findViewHolderForAdapterPosition(position) != null, 5);
        return screen.messagesView.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private String text(int position, int id) {
        return ((TextView) row(position, id)).getText().toString();
    }

    /** Waits until the message at the position has all the given state bits, and returns it. */
    private TranslationMessage awaitMessage(int position, int bits) {
        TestBackend.await(() -> screen.messages.size() > position
                && (screen.messages.get(position).getMessageState() & bits) == bits, 60);
        TestBackend.idle();
        return screen.messages.get(position);
    }

    private static void setting(String key, boolean value) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putBoolean(key, value).commit();
    }

    @Test
    public void tapToTalkShowsAndSpeaksTheTranslation() {
        start();
        Microphone.say("hello world");
        view(R.id.primary_speak_button).performClick();
        TestBackend.await(() -> view(R.id.recording_visualizer).getVisibility() == View.VISIBLE, 10);
        TestBackend.await(() -> view(R.id.message_view_button_panel).getVisibility() == View.INVISIBLE, 10);

        TranslationMessage message = awaitMessage(0, 0x240);
        assertEquals("hello world", text(0, R.id.input_text));
        assertEquals("hola Mundo", text(0, R.id.primary_text));
        assertEquals(View.VISIBLE, row(0, R.id.output_primary_bubble).getVisibility());
        assertEquals(View.GONE, row(0, R.id.output_secondary_bubble).getVisibility());
        TestBackend.await(() -> AppRunner.played(message.getOutputAudio()), 10);
        TestBackend.await(() -> view(R.id.message_view_button_panel).getVisibility() == View.VISIBLE, 10);
        AppRunner.show(main);
    }

    @Test
    public void secondTapStopsTheRecording() {
        setting("VAD", false);
        start();
        Microphone.say("hello world");
        view(R.id.primary_speak_button).performClick();
        TestBackend.await(() -> view(R.id.recording_visualizer).getVisibility() == View.VISIBLE, 10);
        TestBackend.await(Microphone::heard, 10);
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
        Microphone.silence();
        view(R.id.primary_speak_button).performClick();
        TestBackend.await(() -> view(R.id.recording_visualizer).getVisibility() == View.VISIBLE, 10);
        sleep(1000);
        view(R.id.recording_visualizer).performClick();
        TestBackend.await(() -> ShadowToast.getTextOfLatestToast() != null, 60);
        assertEquals(main.getString(R.string.float_message_asr_unrecognized), ShadowToast.getTextOfLatestToast());
        AppRunner.show(main);
    }

    private static void sleep(long ms) {
        long end = System.currentTimeMillis() + ms;
        while (System.currentTimeMillis() < end) {
            TestBackend.idle();
        }
    }
}
