/*
 * Checks the help, about, Show Me, offline, update and deprecation screens and the drawer's
 * outward links by launching the app and following what each tap starts. Screens helpers open
 * drawer items and collect the activities and intents started next. installViewerOf makes a URI
 * resolvable so its view intent can go out. TestBackend's setAnswers sets the version and
 * deprecation answers a launch receives, and tearDown clears them so they never reach the next
 * test.
 */
package com.renlevik.android.sayhitranslate;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.google.android.material.navigation.NavigationView;
import com.renlevik.android.utils.OnboardingState;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Help, About and the pages they open, Show Me, offline help, the screens and prompt that the back
 * end's answers open, and the drawer's share, learn and rate items.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = PlayServicesShadow.class)
public class InformationScreensTest {

    /**
     * The app's own store page, made viewable with installViewerOf before any update or rate link
     * is followed.
     */
    private static final String STORE_URL = "market://details?id=com.renlevik.android.sayhitranslate";

    @Before
    public void setUp() {
        // Each test starts from TestBackend's fresh-process state.
        TestBackend.freshProcess();
    }

    @After
    public void tearDown() {
        // All three answers are cleared, whichever ones the test set.
        TestBackend.get().setAnswers(null, null, null);
    }

    @Test
    public void helpOpensFaqAndSendsSupportEmailWithItsAttachment() throws Exception {
        // a launch for screenshots, which the support data reports
        TestBackend.get();
        SayHiPreferences.setConditionsAccepted(true);
        SayHiPreferences.setOnboardingState(OnboardingState.Complete);
        // Sent sticky so that a receiver registered during the launch below still receives it.
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Launched through SplashActivity with the Screenshots extra, which the support data later
        // reports as Debug Screenshots true.
        Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)
                .addCategory(Intent.CATEGORY_LAUNCHER).putExtra("Screenshots", true)).setup();
        MainActivity main = (MainActivity) AppRunner.next(30);

        Screens.pick(main, R.id.sidemenu_help);
        Activity help = Screens.next();
        assertEquals(HelpActivity.class, help.getClass());
        help.findViewById(R.id.faqButton).performClick();
        WebViewActivity faq = (WebViewActivity) Screens.next();
        assertEquals(help.getString(R.string.faq_fragment_title), faq.getTitle().toString());
        // The Robolectric WebView shadow reports the last URL loaded, which shows the FAQ page was
        // requested.
        assertEquals("https://www.talkbridge.example/faq", shadowOf((WebView) faq.findViewById(R.id.webview)).getLastLoadedUrl());

        ((CheckBox) help.findViewById(R.id.supportDataOptIn)).setChecked(true);
        // The opt-in is checked first, so the support data file is attached to the email.
        help.findViewById(R.id.emailButton).performClick();
        // The email goes through a chooser, whose EXTRA_INTENT holds the ACTION_SEND.
        Intent email = Screens.started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertArrayEquals(new String[]{help.getString(R.string.sayhi_support_email_address)},
                email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        Uri attachment = email.getParcelableExtra(Intent.EXTRA_STREAM);
        // the FileProvider's "support" path: the support folder of the external cache
        assertEquals("com.renlevik.android.sayhitranslate.fileprovider", attachment.getAuthority());
        assertEquals("support", attachment.getPathSegments().get(0));
        // The URI's last segment is the file name inside the support folder, so the file is read
        // straight from disk.
        File file = new File(new File(help.getExternalCacheDir(), "support"), attachment.getLastPathSegment());
        JSONObject data = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
        // The support data reports the regular primary and secondary languages under the
        // Conversation keys, and a length of 0 since no conversation was held.
        assertEquals(SayHiPreferences.getPrimaryLanguage(), data.getString("Conversation Primary"));
        assertEquals(SayHiPreferences.getSecondaryLanguage(), data.getString("Conversation Secondary"));
        assertEquals("true", data.getString("Debug Screenshots"));
        assertEquals("0", data.getString("Conversation Length"));
    }

    @Test
    public void aboutShowsVersionAndOpensConditionsPrivacyAndPartners() throws Exception {
        MainActivity main = Screens.main();
        Screens.pick(main, R.id.sidemenu_about);
        Activity about = Screens.next();
        assertEquals(AboutActivity.class, about.getClass());
        // The version shown must equal the package's own version name.
        String version = about.getPackageManager().getPackageInfo(about.getPackageName(), 0).versionName;
        TextView versionView = about.findViewById(R.id.about_version_number);
        assertEquals(version, versionView.getText().toString());
        // Tapping the version opens a dialog whose message starts with that version.
        versionView.performClick();
        TextView details = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertTrue(details.getText().toString().startsWith("Version: " + version));

        about.findViewById(R.id.about_terms).performClick();
        WebViewActivity conditions = (WebViewActivity) Screens.next();
        assertEquals(about.getString(R.string.fragment_about_conditions_of_use_title), conditions.getTitle().toString());
        WebView page = conditions.findViewById(R.id.webview);
        assertEquals("https://www.talkbridge.example/conditions", shadowOf(page).getLastLoadedUrl());
        // a mailto link on the page opens the email composer instead
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "mailto:legal@talkbridge.example"));
        Intent email = Screens.started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertArrayEquals(new String[]{"legal@talkbridge.example"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertFalse(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://www.talkbridge.example/more"));

        about.findViewById(R.id.about_privacy).performClick();
        // Privacy is checked only through the started intent's url extra, without opening the
        // screen.
        assertEquals("https://www.talkbridge.example/privacy", Screens.started().getStringExtra("url"));
        about.findViewById(R.id.about_partner_services).performClick();
        assertEquals(PartnerServiceActivity.class, Screens.next().getClass());
    }

    @Test
    public void showMeCardShowsBothLanguages() {
        MainActivity main = Screens.main();
        // Opened from the toolbar's Show Me menu item.
        shadowOf(main).clickMenuItem(R.id.action_show_me);
        Activity showMe = Screens.next();
        assertEquals(ShowMeActivity.class, showMe.getClass());
        // English for the primary language, Spanish for the secondary one
        assertEquals("Privacy policy", ((TextView) showMe.findViewById(R.id.show_me_target_user_l1)).getText().toString());
        assertEquals("Política de privacidad", ((TextView) showMe.findViewById(R.id.show_me_target_user_l2)).getText().toString());
        // With no accept button, this is the plain card, and back closes it.
        assertEquals(View.GONE, showMe.findViewById(R.id.show_me_accept_button).getVisibility());
        showMe.onBackPressed();
        assertTrue(showMe.isFinishing());
    }

    @Test
    public void showMeForALanguageTheCatalogLacksShowsTheOtherOne() {
        MainActivity main = Screens.main();
        // a stored language that the catalog no longer lists
        Activity showMe = Robolectric.buildActivity(ShowMeActivity.class, new Intent(main, ShowMeActivity.class)
                .putExtra("l1LanguageCodeString", SayHiPreferences.getPrimaryLanguage())
                .putExtra("l2LanguageCodeString", "xyz-old")).setup().get();
        assertEquals("Privacy policy", ((TextView) showMe.findViewById(R.id.show_me_target_user_l1)).getText().toString());
        assertTrue(((TextView) showMe.findViewById(R.id.show_me_accept_button)).getText().toString().contains("Aceptar"));
    }

    @Test
    public void conversationStartsOnlyOnceShowMeIsAccepted() {
        MainActivity main = Screens.main();
        Screens.pick(main, R.id.sidemenu_conversation);
        Fragment conversation = main.getSupportFragmentManager().findFragmentByTag("CONVERSATION_FRAGMENT");
        // First round cancels, second accepts, on the same fragment, so a cancel must leave speak
        // usable.
        for (boolean accept : new boolean[]{false, true}) {
            conversation.getView().findViewById(R.id.speak_button).performClick();
            TestBackend.idle();
            // The request is kept so the result can be handed back to it below.
            Intent request = shadowOf(main).getNextStartedActivityForResult().intent;
            ShowMeActivity showMe = (ShowMeActivity) Screens.next();
            // Back does nothing here: only accept or cancel closes the screen.
            showMe.onBackPressed();
            assertFalse(showMe.isFinishing());
            (accept ? showMe.acceptButton : showMe.cancelButton).performClick();
            assertTrue(showMe.isFinishing());
            shadowOf(main).receiveResult(request, shadowOf(showMe).getResultCode(), shadowOf(showMe).getResultIntent());
            // Lets the result's handling run before the permission request is checked.
            TestBackend.idle();
            // listening starts by asking for the microphone, which this user has not granted yet
            assertEquals(accept, shadowOf(main).getLastRequestedPermission() != null);
        }
    }

    @Test
    public void offlineNoticeOpensOfflineHelp() {
        MainActivity main = Screens.main();
        Context app = RuntimeEnvironment.getApplication();
        // No active network plus the connectivity broadcast make the messages screen show its
        // offline help label.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        TestBackend.idle();
        Fragment messages = main.getSupportFragmentManager().findFragmentByTag("MESSAGES_FRAGMENT");
        View helpLabel = messages.getView().findViewById(R.id.connecting_help_label);
        assertTrue(helpLabel.isShown());
        helpLabel.performClick();
        Activity offlineHelp = Screens.next();
        assertEquals(OfflineHelpActivity.class, offlineHelp.getClass());
        offlineHelp.findViewById(R.id.offlineHelpCloseButton).performClick();
        assertTrue(offlineHelp.isFinishing());
    }

    @Test
    public void deprecatedVersionGetsTheRequiredUpdateScreen() {
        // Both version answers at 9.0.0 make this version require an update; the third answer is
        // the deprecation date.
        TestBackend.get().setAnswers("9.0.0", "9.0.0", null);
        Screens.installViewerOf(STORE_URL);
        Screens.main();
        Activity required = Screens.next();
        assertEquals(RequiredUpdateActivity.class, required.getClass());
        // Back does not close it; only the buttons lead away.
        required.onBackPressed();
        assertFalse(required.isFinishing());
        required.findViewById(R.id.requiredUpdateUpdateButton).performClick();
        assertEquals(Uri.parse(STORE_URL), Screens.started().getData());
        required.findViewById(R.id.requiredUpdateEmailSupportButton).performClick();
        Intent email = Screens.started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
    }

    @Test
    public void availableUpdateIsOffered() {
        // Only the second answer set: the update is offered in a dialog instead of a required
        // screen.
        TestBackend.get().setAnswers(null, "9.0.0", null);
        Screens.installViewerOf(STORE_URL);
        Screens.main();
        AlertDialog prompt = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView message = prompt.findViewById(android.R.id.message);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.alert_upgrade_required_desc), message.getText().toString());
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestBackend.idle();
        assertEquals(Uri.parse(STORE_URL), Screens.started().getData());
    }

    @Test
    public void passedDeprecationDateOpensTheDeprecationPage() {
        // A deprecation date already passed opens the deprecation page at launch.
        TestBackend.get().setAnswers(null, null, "2020-01-31");
        Screens.main();
        Activity page = Screens.next();
        assertEquals(DeprecationPageActivity.class, page.getClass());
        page.onBackPressed();
        // The page cannot be left with back.
        assertFalse(page.isFinishing());
    }

    @Test
    @Config(qualifiers = "en-rGB-w360dp-h640dp-xhdpi")
    public void drawerSharesTheAppAndOpensLearnAndRating() {
        MainActivity main = Screens.main();
        Screens.pick(main, R.id.sidemenu_share);
        Intent share = Screens.started().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
        assertEquals(main.getString(R.string.sayhi_share_string), share.getStringExtra(Intent.EXTRA_TEXT));

        // without the learn app its store page opens, with it the app
        assertTrue(((NavigationView) main.findViewById(R.id.sidemenu)).getMenu().findItem(R.id.sidemenu_sayhilearn).isVisible());
        // With only the store page viewable, the learn item opens that page; once the learn app's
        // scheme is viewable it opens the app instead.
        Screens.installViewerOf("market://details?id=com.renlevik.android.learn");
        Screens.pick(main, R.id.sidemenu_sayhilearn);
        assertEquals(Uri.parse("market://details?id=com.renlevik.android.learn"), Screens.started().getData());
        Screens.installViewerOf("talkbridgelearn://open");
        Screens.pick(main, R.id.sidemenu_sayhilearn);
        assertEquals(Uri.parse("talkbridgelearn://open"), Screens.started().getData());

        Screens.installViewerOf(STORE_URL);
        Screens.pick(main, R.id.sidemenu_rateus);
        assertEquals(Uri.parse(STORE_URL), Screens.started().getData());
        // Rating starts exactly one activity, so nothing is left after it.
        assertNull(Screens.started());
    }

    @Test
    public void launchReturnsToTheModeLastUsed() {
        // A first launch; the stored mode is then changed before a second one.
        Screens.main();
        // as read back from storage by a new process: an equal string, not the same one
        SayHiPreferences.setCurrentFragment(new String("CONVERSATION_FRAGMENT"));
        // The second launch reads the stored mode, which new String made equal but not identical,
        // so it is only found when compared with equals.
        MainActivity main = Screens.main();
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("CONVERSATION_FRAGMENT").isVisible());
    }
}
