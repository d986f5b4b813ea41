/*
 * Drives MainActivity's two language panes under Robolectric and checks that each choice lands in
 * SayHiPreferences and that the row list redraws to match. setUp resets state through TestBackend
 * and hooks the shadow media player so the bytes of every file it is given are kept in played;
 * awaitSpokenName then waits on that list's length and checks the newest clip. The pane and row
 * helpers read whatever children the visible RecyclerView holds: pane waits until the list is
 * first laid out, and rows waits until animations settle. Each row becomes its label, with an
 * asterisk when the row is selected, so a whole section can be compared as a list of strings.
 */
package com.renlevik.android.sayhitranslate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The two language panes, opened from the language names above the messages. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h1280dp-xhdpi", shadows = PlayServicesShadow.class)
public class LanguageSelectionTest {

    /** What the device's media player was given to play. */
    private final List<byte[]> played = new CopyOnWriteArrayList<>();

    /**
     * Runs before each test so that played and the preferences never carry over from an earlier
     * test.
     */
    @Before
    public void setUp() {
        TestBackend.freshProcess();
        // The provider runs once for each data source the shadow player prepares, so played grows
        // by one entry for each clip handed to the player.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            try {
                // The file path sits in DataSource's private dataSource field and is read by
                // reflection; any failure (no such field, a non-string value, an unreadable file)
                // drops into the catch, and no entry is added.
                Field path = DataSource.class.getDeclaredField("dataSource");
                path.setAccessible(true);
                played.add(Files.readAllBytes(new File((String) path.get(source)).toPath()));
            } catch (Exception e) {
                // not a file, such as a tone from the app's resources
            }
            // Every source, captured or not, reports a 100 ms duration and no preparation delay.
            return new ShadowMediaPlayer.MediaInfo(100, 0);
        });
    }

    /**
     * Covers both panes in one run, since the second pane is reached from a control inside the
     * first.
     */
    @Test
    public void panesSetThePairAndTheSelectedLanguagesInputVoiceAndSpeed() {
        MainActivity main = Screens.main();
        Fragment messages = main.getSupportFragmentManager().findFragmentByTag("MESSAGES_FRAGMENT");
        messages.getView().findViewById(R.id.primary_language_name).performClick();
        TestBackend.idle();
        RecyclerView list = pane(main, "PRIMARY_LANGUAGE_SELECTOR");
        List<String> rows = rows(list);
        // The index of the "All languages" header splits the list: rows 1 up to it are the recent
        // section, and the rows after it are the full list.
        int all = rows.indexOf("All languages");
        assertEquals("Recent languages", rows.get(0));
        // Only membership is checked in the recent section, because its order is not asserted; the
        // asterisk marks the selected row.
        assertTrue(rows.subList(1, all).containsAll(Arrays.asList("English (US)*", "Spanish (US)")));
        // The full list is compared in order, and the current primary language carries the
        // asterisk.
        assertEquals(Arrays.asList("English (UK)", "English (US)*", "Spanish (Spain)", "Spanish (US)"),
                rows.subList(all + 1, rows.size()));

        // the selected language's input, voice and speed; a new voice or speed says its name
        View selected = row(list, "English (US)");
        ((Spinner) selected.findViewById(R.id.language_input_selector)).setSelection(0);
        // Idling lets the spinner's selection listener run before the preference is read.
        TestBackend.idle();
        assertEquals(0, SayHiPreferences.getInputMode("eng-usa"));
        ((Spinner) selected.findViewById(R.id.language_voice_selector)).setSelection(1);
        TestBackend.idle();
        // Voice position 1 leaves the female-voice preference false for eng-usa.
        assertFalse(SayHiPreferences.isUseFemaleVoice("eng-usa"));
        // The voice change must have produced the first captured clip.
        awaitSpokenName(1);
        SeekBar speed = selected.findViewById(R.id.language_speed_selector);
        speed.setProgress(75);
        // setProgress alone does not reach the app's stop-tracking handler, so the listener is
        // fetched from the shadow and called as a finished drag would call it.
        shadowOf(speed).getOnSeekBarChangeListener().onStopTrackingTouch(speed);
        // Progress 75 is stored as speed 1.25 for the non-female voice (the false argument).
        assertEquals(1.25f, SayHiPreferences.getVoiceSpeed("eng-usa", false), 0.001f);
        // A second clip must follow the speed change.
        awaitSpokenName(2);

        // choosing a language sets it and says its name
        row(list, "English (UK)").performClick();
        TestBackend.idle();
        // Tapping a row in the primary pane sets the primary language directly.
        assertEquals("eng-gbr", SayHiPreferences.getPrimaryLanguage());
        awaitSpokenName(3);
        // The rows are read again, because the selection moves and the asterisk now marks English
        // (UK).
        rows = rows(list);
        assertEquals(Arrays.asList("English (UK)*", "English (US)", "Spanish (Spain)", "Spanish (US)"),
                rows.subList(rows.indexOf("All languages") + 1, rows.size()));

        // the other pane's name switches to choosing the other language of the pair
        ((View) list.getParent()).findViewById(R.id.lang_secondary_language_name).performClick();
        TestBackend.idle();
        list = pane(main, "SECONDARY_LANGUAGE_SELECTOR");
        // The secondary pane opens with the current secondary language marked.
        assertTrue(rows(list).contains("Spanish (US)*"));
        row(list, "Spanish (Spain)").performClick();
        TestBackend.idle();
        assertEquals("spa-esp", SayHiPreferences.getSecondaryLanguage());

        // Back must close the pane and bring back the messages screen with both new names in its
        // header.
        main.onBackPressed();
        TestBackend.idle();
        assertTrue(messages.isVisible());
        assertTrue(((TextView) messages.getView().findViewById(R.id.primary_language_name)).getText().toString().contains("English (UK)"));
        assertTrue(((TextView) messages.getView().findViewById(R.id.secondary_language_name)).getText().toString().contains("Spanish (Spain)"));
    }

    /**
     * Uses the conversation screen's pane; English (UK) there brings up the LanguageNotSupported
     * dialog instead of being set.
     */
    @Test
    public void conversationPaneOffersTranslateForALanguageWithoutLanguageIdentification() {
        MainActivity main = Screens.main();
        Screens.pick(main, R.id.sidemenu_conversation);
        Fragment conversation = main.getSupportFragmentManager().findFragmentByTag("CONVERSATION_FRAGMENT");
        conversation.getView().findViewById(R.id.primary_language_name).performClick();
        TestBackend.idle();
        RecyclerView list = pane(main, "PRIMARY_LANGUAGE_SELECTOR");

        // No is tried first and then yes; after either button the conversation's primary language
        // must still be eng-usa.
        for (int button : new int[]{R.id.language_not_supported_no_button, R.id.language_not_supported_yes_button}) {
            row(list, "English (UK)").performClick();
            TestBackend.idle();
            DialogFragment notSupported = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("LanguageNotSupported");
            assertTrue(notSupported.getDialog().isShowing());
            notSupported.getDialog().findViewById(button).performClick();
            TestBackend.idle();
            // After a button the dialog is either gone entirely (null) or no longer showing.
            assertFalse(notSupported.getDialog() != null && notSupported.getDialog().isShowing());
            assertEquals("eng-usa", SayHiPreferences.getConversationPrimaryLanguage());
        }
        // yes: the language goes to Translate, which opens
        assertEquals("eng-gbr", SayHiPreferences.getPrimaryLanguage());
        // Choosing yes also switches the app to the messages screen.
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("MESSAGES_FRAGMENT").isVisible());
    }

    /** Waits until the given number of clips was played, the last one an MP3 of speech. */
    private void awaitSpokenName(int clips) {
        // The awaited count is cumulative across the test: clips 2 means the second clip played
        // since setUp.
        TestBackend.await(() -> played.size() >= clips, 30);
        // For example, clips 3 reads played.get(2), the newest one counted.
        byte[] audio = played.get(clips - 1);
        // More than 1000 bytes rules out a near-empty file.
        assertTrue(audio.length > 1000);
        // The first byte must be 0xff and the top three bits of the second must be set: the 11-bit
        // MPEG audio frame sync.
        assertEquals(0xff, audio[0] & 0xff);
        assertEquals(0xe0, audio[1] & 0xe0);
    }

    /**
     * Asserts the pane with this fragment tag is visible, and returns its list once at least one
     * row exists.
     */
    private static RecyclerView pane(MainActivity main, String tag) {
        Fragment pane = main.getSupportFragmentManager().findFragmentByTag(tag);
        assertTrue(tag, pane.isVisible());
        RecyclerView list = pane.getView().findViewById(R.id.language_list);
        TestBackend.await(() -> list.getChildCount() > 0, 10); // laid out at the next frames
        return list;
    }

    /** The row of the language in the list of all languages. */
    private static View row(RecyclerView list, String name) {
        View found = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView text = list.getChildAt(i).findViewById(R.id.language_name);
            if (text != null && name.equals(text.getText().toString())) {
                found = list.getChildAt(i);
            }
        }
        return found;
    }

    /**
     * Rows without a language name are section headers, which are read from their title view
     * instead.
     */
    private static List<String> rows(RecyclerView list) {
        // rows that leave or move are still children until their animation ends
        TestBackend.await(() -> !list.isAnimating() && !list.hasPendingAdapterUpdates(), 10);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            TextView name = row.findViewById(R.id.language_name);
            if (name == null) {
                name = row.findViewById(R.id.section_title);
            }
            // The asterisk is what lets the tests check the selection alongside the order.
            rows.add(name.getText().toString() + (row.isSelected() ? "*" : ""));
        }
        return rows;
    }
}
