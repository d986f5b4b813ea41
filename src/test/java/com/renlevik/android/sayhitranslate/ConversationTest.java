/*
 * Drives conversation mode end to end under Robolectric. Each test opens the mode from the drawer
 * and closes its first-time dialog (start), then scripts the microphone with Microphone.say or
 * silence. Next, converse taps speak and accepts the terms screen, and stop ends the turn by
 * tapping the listening animation. Results are awaited by polling the fragment's messages list and
 * its RecyclerView rows through TestBackend.await. The fields main and screen are set only by
 * start, so every helper needs start to have run first; tearDown stops any recording or playback
 * still running.
 */
package com.renlevik.android.sayhitranslate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import app.service.request.asr.AudioRequestFactory;

import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.material.navigation.NavigationView;
import com.renlevik.android.audio.AudioComponentFactory;
import com.renlevik.android.dataobjects.TranslationMessage;
import com.renlevik.android.sayhitranslate.conversation.ConversationFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/** Conversation mode, through MainActivity against the stand-in back end. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = DeviceMediaPlayer.class)
public class ConversationTest {

    /**
     * Set by start and read by every helper; null until start runs.
     */
    private MainActivity main;
    private ConversationFragment screen;

    @Before
    public void setUp() {
        // Runs before every test and ahead of any launch, so each test begins from TestBackend's
        // fresh-process state.
        TestBackend.freshProcess();
    }

    @After
    public void tearDown() {
        // Stopped only while still recording, so a test that ended its turn with stop leaves
        // nothing here to do.
        if (AudioRequestFactory.isRecording()) {
            AudioRequestFactory.stopRecording(false);
        }
        // Called every time, since a spoken translation may still be playing when a test ends.
        AudioComponentFactory.interruptPlayback();
    }

    /** Opens conversation mode from the drawer and closes its first-time explanation. */
    private void start() {
        main = AppRunner.launchMain();
        ((NavigationView) main.findViewById(R.id.sidemenu)).getMenu().performIdentifierAction(R.id.sidemenu_conversation, 0);
        // Lets the fragment transaction begun by the drawer item run, so the fragment can be found
        // by its tag on the next line.
        TestBackend.idle();
        screen = (ConversationFragment) main.getSupportFragmentManager().findFragmentByTag("CONVERSATION_FRAGMENT");
        // The first-time explanation is taken to be the latest alert dialog; its negative button
        // closes it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestBackend.idle();
    }

    private View view(int id) {
        return screen.getView().findViewById(id);
    }

    private View row(int position, int id) {
        // Rows are bound at later frames, and findViewHolderForAdapterPosition returns null for a
        // position with no attached view, so this waits (limit 5) before reading the holder.
        TestBackend.await(() -> screen.messagesView.findViewHolderForAdapterPosition(position) != null, 5);
        return screen.messagesView.findViewHolderForAdapterPosition(position).itemView.findViewById(id);
    }

    private String text(int position, int id) {
        return ((TextView) row(position, id)).getText().toString();
    }

    /** Starts a conversation: the speak button, then the privacy terms accepted. */
    private void converse() {
        view(R.id.speak_button).performClick();
        TestBackend.idle();
        // The activity started by the speak tap is the terms screen, taken here as the next
        // started activity.
        ShowMeActivity terms = (ShowMeActivity) AppRunner.next(5);
        terms.findViewById(R.id.show_me_accept_button).performClick();
        // Robolectric does not hand an activity result back by itself, so the terms screen's
        // result code and data are passed to MainActivity here.
        shadowOf(main).receiveResult(terms.getIntent(), shadowOf(terms).getResultCode(), shadowOf(terms).getResultIntent());
        // Listening has begun once the recording visualizer shows.
        TestBackend.await(() -> view(R.id.recording_visualizer).getVisibility() == View.VISIBLE, 10);
    }

    /** Ends the conversation as the user does: a tap on the listening animation. */
    private void stop() {
        // Waits until the microphone is recording, so the tap ends a live turn and does not land
        // before listening starts.
        Microphone.awaitRecording();
        view(R.id.recording_visualizer).performClick();
        // The conversation is over once speak is back and the visualizer is hidden; the limit of
        // 30 leaves time for the last turn's work to finish.
        TestBackend.await(() -> view(R.id.speak_button).getVisibility() == View.VISIBLE
                && view(R.id.recording_visualizer).getVisibility() != View.VISIBLE, 30);
    }

    /**
     * Polls until the message at position exists and all bits of the mask are set in its state
     * (for 0x240 both 0x200 and 0x40). It then idles so views bound from that state are current
     * before they are read.
     */
    private TranslationMessage awaitMessage(int position, int bits) {
        TestBackend.await(() -> screen.messages.size() > position
                && (screen.messages.get(position).getMessageState() & bits) == bits, 60);
        TestBackend.idle();
        return screen.messages.get(position);
    }

    @Test
    public void conversationTranslatesATurnAndListensForTheNext() {
        start();
        assertTrue(((TextView) view(R.id.primary_language_name)).getText().toString().contains("English (US)"));
        assertTrue(((TextView) view(R.id.secondary_language_name)).getText().toString().contains("Spanish (US)"));
        // Queued before converse because recording starts inside it.
        Microphone.say("hello world");
        converse();

        // 0x240 holds the 0x40 bit that the other tests wait for plus 0x200, so this waits for a
        // further state before the texts are checked.
        TranslationMessage message = awaitMessage(0, 0x240);
        assertEquals(TranslationMessage.MessageType.PRIMARY, message.getMessageType());
        assertEquals("hello world", text(0, R.id.input_text));
        assertEquals("hola Mundo", text(0, R.id.primary_text));
        // plays counts how often this message's output audio reached DeviceMediaPlayer, so a count
        // above 0 shows the translation was played.
        TestBackend.await(() -> AppRunner.plays(message.getOutputAudio()) > 0, 10);
        AppRunner.show(main); // with the stop button while the translation is spoken
        // once the translation has been spoken, the next turn is listened for (stop waits for it)
        stop();
    }

    @Test
    public void eachSideHasItsOwnLanguagePair() {
        start();
        // Swapping the sides changes only the conversation languages; the asserts below show the
        // primary and secondary languages keep their own values.
        pick(R.id.primary_language_name, "Spanish (US)");
        pick(R.id.secondary_language_name, "English (US)");
        assertEquals("spa-usa", SayHiPreferences.getConversationPrimaryLanguage());
        assertEquals("eng-usa", SayHiPreferences.getConversationSecondaryLanguage());
        assertEquals("eng-usa", SayHiPreferences.getPrimaryLanguage());
        assertEquals("spa-usa", SayHiPreferences.getSecondaryLanguage());

        // the back end tells which of the two languages was spoken: here the second side's
        Microphone.say("hello world");
        converse();
        // Only 0x40 is needed here, part of the mask the first test waits for.
        TranslationMessage message = awaitMessage(0, 0x40);
        assertEquals(TranslationMessage.MessageType.SECONDARY, message.getMessageType());
        assertEquals("eng-usa", message.getInputLanguageCode());
        // A SECONDARY message carries its translation in secondary_text, not primary_text.
        assertEquals("hola Mundo", text(0, R.id.secondary_text));
        stop();
    }

    @Test
    public void feedbackQuestionAfterConversationsIsAnswered() {
        start();
        List<Integer> inserted = new ArrayList<>();
        // Records where each inserted range starts, so the position at which the question row was
        // inserted can be checked below.
        screen.messagesView.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeInserted(int positionStart, int itemCount) {
                inserted.add(positionStart);
            }
        });
        // Taken before the turns, so index before is the first feedback sent after this point.
        int before = TestBackend.get().getReceivedFeedback().size();
        // the stand-in asks a device from its second poll on
        for (int i = 0; i < 2; i++) {
            // Each pass is a whole conversation with no speech; the question comes only after the
            // second.
            Microphone.silence();
            converse();
            stop();
        }
        RecyclerView.Adapter<?> list = screen.messagesView.getAdapter();
        // The question row is expected after all messages, at the position equal to the message
        // count.
        int question = screen.messages.size();
        // View type 2 is the type the question row is checked for here.
        TestBackend.await(() -> list.getItemCount() > question && list.getItemViewType(question) == 2, 10);
        assertEquals(question, (int) inserted.get(inserted.size() - 1)); // the row's insert names its place
        assertEquals("How well did the conversation translation work?", text(question, R.id.discret_feedback_question_textView));
        assertEquals("Poorly", text(question, R.id.answer_label1_textView));

        ((SeekBar) row(question, R.id.discrete_feedback_seekBar)).setProgress(4);
        row(question, R.id.inline_discrete_feedback_ok_button).performClick();
        TestBackend.await(() -> TestBackend.get().getReceivedFeedback().size() > before, 10);
        JsonNode answer = TestBackend.get().getReceivedFeedback().get(before);
        assertEquals("ConversationFeedback", answer.path("feedbackType").asText());
        assertEquals("conversation-quality", answer.path("feedbackResponseData").path("questionId").asText());
        assertEquals(4, answer.path("feedbackResponseData").path("discreteRangeAnswer").asInt());
        assertEquals(SayHiPreferences.getOrCreateUuid(), answer.path("feedbackResponseData").path("deviceId").asText());
        // Once answered, the question row is removed and the item count falls back to the messages
        // alone.
        TestBackend.await(() -> list.getItemCount() == question, 10);
    }

    @Test
    public void termsClosedWithoutAnAnswerLeaveTheConversationToStartLater() {
        start();
        view(R.id.speak_button).performClick();
        TestBackend.idle();
        ShowMeActivity terms = (ShowMeActivity) AppRunner.next(5);
        // the terms screen ends without an answer: the system hands back no result data
        shadowOf(main).receiveResult(terms.getIntent(), Activity.RESULT_CANCELED, null);
        TestBackend.idle();
        // Speak is visible again, so the conversation was not started and can be started later.
        assertEquals(View.VISIBLE, view(R.id.speak_button).getVisibility());

        // A second start goes through the terms again, this time accepted, and a turn is still
        // translated.
        Microphone.say("hello world");
        converse();
        awaitMessage(0, 0x40);
        stop();
    }

    /**
     * Opens the language selector of a side and picks the language there, hears its name out (the
     * end of any speech is taken for the end of a turn) and goes back.
     */
    private void pick(int side, String language) {
        // Set by the receiver when speech ends; an AtomicBoolean lets the lambda passed to await
        // read it.
        AtomicBoolean spoken = new AtomicBoolean();
        // Registered before the click, so a completion broadcast sent soon after it is not missed.
        LocalBroadcastManager.getInstance(main).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                spoken.set(true);
            }
        }, new IntentFilter("tts-completed"));
        view(side).performClick();
        TestBackend.idle();
        RecyclerView languages = main.findViewById(R.id.language_list);
        // The language list fills in at later frames.
        TestBackend.await(() -> languages.getChildCount() > 0, 5);
        View found = null;
        // Stops at the first laid-out row whose name matches exactly; only rows laid out at this
        // moment are searched.
        for (int i = 0; i < languages.getChildCount() && found == null; i++) {
            TextView name = languages.getChildAt(i).findViewById(R.id.language_name);
            if (name != null && name.getText().toString().equals(language)) {
                found = languages.getChildAt(i);
            }
        }
        found.performClick();
        // Waits for the chosen language's name to be spoken in full, so the end of that speech is
        // not later taken for the end of a conversation turn.
        TestBackend.await(spoken::get, 20);
        // Leaves the selector and returns to the conversation screen.
        main.onBackPressed();
        TestBackend.idle();
    }
}
