/*
 * Tests of the settings screen opened from the side drawer. They check that each switch starts on,
 * that turning it off reaches the matching SayHiPreferences reader, and that the privacy button
 * and opt-out link start the right web pages. They also check that recreating the screen keeps one
 * fragment. Each test starts with freshProcess, so defaults come from a new set of preferences.
 */
package com.renlevik.android.sayhitranslate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.TwoStatePreference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.function.BooleanSupplier;

/** The settings screen, opened from the drawer. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = PlayServicesShadow.class)
public class SettingsTest {

    @Before
    public void setUp() {
        TestBackend.freshProcess();
    }

    @Test
    public void eachSwitchIsReadBackWhereItIsUsed() {
        MainActivity main = Screens.main();
        Screens.pick(main, R.id.sidemenu_settings);
        // Fails with a ClassCastException if picking the item opened any other screen.
        SettingsActivity settings = (SettingsActivity) Screens.next();
        assertEquals(settings.getString(R.string.settings_fragment_title), settings.getTitle().toString());
        PreferenceFragmentCompat fragment = (PreferenceFragmentCompat) settings.getSupportFragmentManager()
                .findFragmentById(R.id.fragment_container);

        // keys and readers are paired by index; a new switch needs an entry at the same position
        // in both arrays.
        String[] keys = {"recordingSounds", "automaticTTSPlayback", "VAD", "clipboardTranslation",
                "isDataCollectionEnabled", "autoSaveCamera"};
        BooleanSupplier[] readers = {SayHiPreferences::isRecordingSounds, SayHiPreferences::isAutomaticTtsPlayback,
                SayHiPreferences::isVadEnabled, SayHiPreferences::isClipboardTranslationEnabled,
                SayHiPreferences::isDataCollectionEnabled, SayHiPreferences::isAutoSaveCamera};
        for (int i = 0; i < keys.length; i++) {
            TwoStatePreference preference = fragment.findPreference(keys[i]);
            // Every switch must be shown and on by default in a fresh install.
            assertTrue(keys[i], preference.isVisible() && preference.isChecked());
            assertTrue(keys[i], readers[i].getAsBoolean());
            // performClick toggles the switch and stores the new value, so the reader must now see
            // false.
            preference.performClick();
            assertFalse(keys[i], readers[i].getAsBoolean());
        }
    }

    @Test
    public void privacyButtonAndOptOutLinkOpenTheirPages() {
        MainActivity main = Screens.main();
        Screens.pick(main, R.id.sidemenu_settings);
        SettingsActivity settings = (SettingsActivity) Screens.next();

        // Searches the whole window by button text; if no button matches, find returns null and
        // the click throws.
        find(settings.getWindow().getDecorView(), Button.class, settings.getString(R.string.fragment_about_privacy_notice_title)).performClick();
        Intent privacy = Screens.started();
        assertEquals(WebViewActivity.class.getName(), privacy.getComponent().getClassName());
        assertEquals("https://www.talkbridge.example/privacy", privacy.getStringExtra("url"));

        TextView optOut = settings.findViewById(R.id.opt_out_desc_text);
        // The opt-out text must carry exactly one link.
        ClickableSpan[] links = ((Spanned) optOut.getText()).getSpans(0, optOut.getText().length(), ClickableSpan.class);
        assertEquals(1, links.length);
        // Calls the span directly, as a tap on the link would.
        links[0].onClick(optOut);
        Intent faq = Screens.started();
        assertEquals(settings.getString(R.string.faq_fragment_title), faq.getStringExtra("toolbarTitle"));
        assertEquals("https://www.talkbridge.example/faq#voice", faq.getStringExtra("url"));
    }

    @Test
    public void turningTheDeviceKeepsOneSettingsScreen() {
        MainActivity main = Screens.main();
        Screens.pick(main, R.id.sidemenu_settings);
        // Recreating the activity, as when the device turns, must not add a second fragment on top
        // of the one restored.
        SettingsActivity settings = (SettingsActivity) AppRunner.recreate(Screens.next());
        assertEquals(1, settings.getSupportFragmentManager().getFragments().size());
    }

    /** The view of the given type that shows the given text. */
    private static <T extends TextView> T find(View view, Class<T> type, String text) {
        // contentEquals compares the text whatever CharSequence type holds it, styled text
        // included.
        if (type.isInstance(view) && text.contentEquals(((TextView) view).getText())) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
