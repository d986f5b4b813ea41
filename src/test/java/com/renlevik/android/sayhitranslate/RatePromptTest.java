/*
 * Checks that the fifth launch, once four days have passed since install, shows the rating prompt
 * with its three buttons. It also checks that "rate now" opens the Play Store page and that a
 * later launch no longer asks. Launches go through Screens.main, and prompted inspects the latest
 * dialog.
 */
package com.renlevik.android.sayhitranslate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.TimeUnit;

/** The prompt to rate the app, which MainActivity sets up at each launch. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = PlayServicesShadow.class)
public class RatePromptTest {

    @Before
    public void setUp() {
        // Clears static state carried over from earlier tests, such as the preferences editor and
        // local broadcast receivers.
        TestBackend.freshProcess();
    }

    @Test
    public void fifthLaunchAfterThreeDaysAsksToRate() {
        // The launch count and this date live in the same SharedPreferences across the
        // Screens.main calls of one test; commit writes the date before the first launch reads it.
        Context app = RuntimeEnvironment.getApplication();
        // the app was installed four days ago (where the rating library keeps that date)
        app.getSharedPreferences("RateThisApp", Context.MODE_PRIVATE).edit()
                .putLong("install_date", System.currentTimeMillis() - TimeUnit.DAYS.toMillis(4)).commit();
        // Four launches do not prompt even though the install date is already old enough; only the
        // fifth does.
        for (int launch = 1; launch <= 4; launch++) {
            Screens.main();
            assertFalse(prompted());
        }
        Screens.main();
        assertTrue(prompted());
        // The cast assumes the prompt is an androidx AlertDialog; prompted has already checked its
        // title.
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(app.getString(R.string.rate_rate_now), prompt.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals(app.getString(R.string.rate_no_thanks), prompt.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        assertEquals(app.getString(R.string.rate_later), prompt.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());

        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the click's work on the main looper run before the started intent is read.
        TestBackend.idle();
        Intent store = Screens.started();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        // The intent is only recorded, not resolved, so no store app is needed.
        assertEquals(Uri.parse("market://details?id=com.renlevik.android.sayhitranslate"), store.getData());
        // rated: not asked again
        Screens.main();
        assertFalse(prompted());
    }

    /**
     * True only when the latest dialog is showing and its title is rate_title, so any other dialog
     * shown at launch does not count.
     */
    private static boolean prompted() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return false;
        }
        // Null when the dialog has no appcompat alert title, which counts as no prompt.
        TextView title = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        return title != null && RuntimeEnvironment.getApplication().getString(R.string.rate_title).contentEquals(title.getText());
    }
}
