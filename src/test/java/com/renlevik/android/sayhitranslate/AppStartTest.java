/*
 * Robolectric tests of how the app starts, driven through AppRunner. They cover where
 * SplashActivity sends each onboarding state, the onboarding buttons and permission requests,
 * share intents, the chain of uncaught-exception handlers, and switching modes from the drawer.
 * Each test starts from TestBackend.freshProcess and sets SayHiPreferences before launching, since
 * the splash reads those preferences to choose the next screen. Native graphics and a fixed
 * 360x640dp screen let AppRunner.show draw real pictures, and PlayServicesShadow is applied
 * throughout.
 */
package com.renlevik.android.sayhitranslate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.language.LanguageManager;

import com.google.android.material.navigation.NavigationView;
import com.renlevik.android.sayhitranslate.onboarding.OnboardingActivity;
import com.renlevik.android.sayhitranslate.onboarding.OnboardingConditionsActivity;
import com.renlevik.android.sayhitranslate.onboarding.OnboardingMicrophoneActivity;
import com.renlevik.android.sayhitranslate.onboarding.OnboardingNativeLanguageActivity;
import com.renlevik.android.sayhitranslate.onboarding.OnboardingNotificationsActivity;
import com.renlevik.android.utils.OnboardingState;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The app started as a launcher starts it. Run alone it is the app's start command: it prints
 * each screen and writes its picture under target/screens/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = PlayServicesShadow.class)
public class AppStartTest {

    @Before
    public void setUp() {
        TestBackend.freshProcess();
    }

    private static void grantMicrophone() {
        // Granted on the application's shadow, so later permission checks in the test see
        // RECORD_AUDIO as granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
    }

    @Test
    public void firstRunStopsAtConditions() {
        AppRunner.launch();
        // Fresh preferences leave the conditions unaccepted, so the first screen started is the
        // conditions screen.
        assertTrue(AppRunner.next(30) instanceof OnboardingConditionsActivity);
        // next(1) waits a second for any further start; null shows the app stays on the conditions
        // screen.
        assertNull(AppRunner.next(1));
    }

    @Test
    public void acceptedRunReachesTapToTalkWithCatalogLanguages() {
        grantMicrophone();
        AppRunner.launch();
        Activity conditions = AppRunner.next(30);
        // Accepting the conditions while the microphone is already granted leads straight to
        // MainActivity.
        conditions.findViewById(R.id.continue_button).performClick();
        MainActivity main = (MainActivity) AppRunner.next(30);

        Fragment messages = main.getSupportFragmentManager().findFragmentByTag("MESSAGES_FRAGMENT");
        assertTrue(messages.isVisible());
        assertEquals(OnboardingState.Complete, SayHiPreferences.getOnboardingState());
        // Labels are checked against catalog display names looked up from the saved language
        // identifiers, not against raw identifiers.
        String primary = LanguageManager.findLanguage(SayHiPreferences.getPrimaryLanguage()).getDisplayName();
        String secondary = LanguageManager.findLanguage(SayHiPreferences.getSecondaryLanguage()).getDisplayName();
        assertTrue(((TextView) messages.getView().findViewById(R.id.primary_language_name)).getText().toString().contains(primary));
        assertTrue(((TextView) messages.getView().findViewById(R.id.secondary_language_name)).getText().toString().contains(secondary));
    }

    @Test
    public void splashRoutesEachOnboardingState() {
        TestBackend.get();
        // Each row pairs a saved onboarding state with the activity class the splash must start
        // for it.
        Object[][] routes = {
                {OnboardingState.Begin, OnboardingActivity.class},
                {OnboardingState.Conditions, OnboardingConditionsActivity.class},
                {OnboardingState.NativeLanguage, OnboardingNativeLanguageActivity.class},
                {OnboardingState.Microphone, OnboardingMicrophoneActivity.class},
                {OnboardingState.Notifications, OnboardingNotificationsActivity.class},
                {OnboardingState.Complete, MainActivity.class},
        };
        for (Object[] route : routes) {
            // Accepted on every pass, because unaccepted conditions send any launch to the
            // conditions screen, as checked below.
            SayHiPreferences.setConditionsAccepted(true);
            SayHiPreferences.setOnboardingState((OnboardingState) route[0]);
            AppRunner.launch();
            // The state name is the assertion message, so a failure names the route.
            assertEquals(route[0].toString(), route[1], AppRunner.next(30).getClass());
        }
        // Unaccepted conditions win over any state, and a granted microphone skips its screen.
        SayHiPreferences.setConditionsAccepted(false);
        AppRunner.launch();
        assertEquals(OnboardingConditionsActivity.class, AppRunner.next(30).getClass());
        SayHiPreferences.setConditionsAccepted(true);
        SayHiPreferences.setOnboardingState(OnboardingState.Microphone);
        grantMicrophone();
        AppRunner.launch();
        // With the microphone granted, the Microphone state leads to MainActivity instead of the
        // microphone screen.
        assertEquals(MainActivity.class, AppRunner.next(30).getClass());
    }

    @Test
    public void onboardingButtonsLeadToTheNextStep() {
        TestBackend.get();
        SayHiPreferences.setConditionsAccepted(true);
        SayHiPreferences.setOnboardingState(OnboardingState.Begin);
        AppRunner.launch();
        Activity welcome = AppRunner.next(30);
        // Next on the welcome screen moves to the native-language screen; the conditions screen is
        // skipped because they are already accepted.
        welcome.findViewById(R.id.nextBtn).performClick();
        Activity nativeLanguage = AppRunner.next(30);
        assertEquals(OnboardingNativeLanguageActivity.class, nativeLanguage.getClass());
        nativeLanguage.findViewById(R.id.nextBtn).performClick();
        Activity microphone = AppRunner.next(30);
        assertEquals(OnboardingMicrophoneActivity.class, microphone.getClass());
        // Choosing the native language also stores it as the primary language.
        assertEquals(SayHiPreferences.getPrimaryLanguage(), SayHiPreferences.getNativeLanguage());

        microphone.findViewById(R.id.nextBtn).performClick();
        // Next on the microphone screen asks only for RECORD_AUDIO; it is Later that moves on.
        assertEquals(Manifest.permission.RECORD_AUDIO,
                shadowOf(microphone).getLastRequestedPermission().requestedPermissions[0]);
        microphone.findViewById(R.id.laterBtn).performClick();
        // Later leads to MainActivity and marks onboarding complete without showing the
        // notifications screen.
        assertEquals(MainActivity.class, AppRunner.next(30).getClass());
        assertEquals(OnboardingState.Complete, SayHiPreferences.getOnboardingState());

        SayHiPreferences.setOnboardingState(OnboardingState.Notifications);
        AppRunner.launch();
        Activity notifications = AppRunner.next(30);
        notifications.findViewById(R.id.nextBtn).performClick();
        // Checked right after the click, so Next on the notifications screen marks onboarding
        // complete without waiting for the permission request's outcome.
        assertEquals(OnboardingState.Complete, SayHiPreferences.getOnboardingState());
    }

    @Test
    public void notificationsStepAsksForTheNotificationPermissionTheAppDeclares() throws Exception {
        TestBackend.get();
        SayHiPreferences.setConditionsAccepted(true);
        SayHiPreferences.setOnboardingState(OnboardingState.Notifications);
        AppRunner.launch();
        Activity notifications = AppRunner.next(30);
        notifications.findViewById(R.id.nextBtn).performClick();
        assertEquals(Manifest.permission.POST_NOTIFICATIONS,
                shadowOf(notifications).getLastRequestedPermission().requestedPermissions[0]);
        // GET_PERMISSIONS fills requestedPermissions from the manifest, so the permission the app
        // asks for must appear there.
        String[] declared = notifications.getPackageManager().getPackageInfo(notifications.getPackageName(),
                PackageManager.GET_PERMISSIONS).requestedPermissions;
        assertTrue(Arrays.asList(declared).contains(Manifest.permission.POST_NOTIFICATIONS));
        // the system's permission dialog
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS", Screens.started().getAction());

        // allowed already (in the system settings): Next goes straight on
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        // Reset because the earlier Next already marked onboarding complete.
        SayHiPreferences.setOnboardingState(OnboardingState.Notifications);
        AppRunner.launch();
        AppRunner.next(30).findViewById(R.id.nextBtn).performClick();
        assertEquals(MainActivity.class, AppRunner.next(30).getClass());
    }

    @Test
    public void multipleShareWithoutAudioOpensTheMessagesScreen() {
        TestBackend.get();
        SayHiPreferences.setConditionsAccepted(true);
        SayHiPreferences.setOnboardingState(OnboardingState.Complete);
        // Each share must end on the messages screen, since neither carries audio to work on.
        Intent[] shares = {
                // several texts, as a list of texts and no streams
                new Intent(Intent.ACTION_SEND_MULTIPLE).setType("text/plain")
                        .putCharSequenceArrayListExtra(Intent.EXTRA_TEXT, new ArrayList<CharSequence>(Arrays.asList("one", "two"))),
                // a file whose type no content provider tells
                new Intent(Intent.ACTION_SEND_MULTIPLE).setType("audio/*")
                        .putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<>(Arrays.asList(Uri.parse("file:///sdcard/talk.wav")))),
        };
        for (Intent share : shares) {
            // Resent before each build, as AppRunner.launch sends it.
            RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
            // Built directly, not through AppRunner.launch, so the share intent reaches
            // SplashActivity in place of the launcher intent.
            Robolectric.buildActivity(SplashActivity.class, share).setup();
            MainActivity main = (MainActivity) AppRunner.next(30);
            assertTrue(main.getSupportFragmentManager().findFragmentByTag("MESSAGES_FRAGMENT").isVisible());
        }
    }

    @Test
    public void uncaughtExceptionStillReachesTheEarlierHandler() throws Exception {
        // The runner's handler is saved and put back in finally, so later tests are unaffected.
        Thread.UncaughtExceptionHandler system = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handled = new ArrayList<>();
        // Installed before onCreate, so it is the earlier default handler the app must pass
        // crashes on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, throwable) -> handled.add(throwable));
        try {
            // the app starts in a process whose runtime has its default handler in place
            RuntimeEnvironment.getApplication().onCreate();
            RuntimeException crash = new RuntimeException("crash");
            Thread worker = new Thread(() -> {
                // Thrown on a new thread so it goes uncaught and reaches the default handler. join
                // returns only after that handler has run.
                throw crash;
            });
            worker.start();
            worker.join();
            // Exactly this throwable, once, which shows the app's handler passed it on and did not
            // pass it twice.
            assertEquals(Collections.singletonList(crash), handled);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(system);
        }
    }

    @Test
    public void drawerSwitchesBetweenTheThreeModes() {
        grantMicrophone();
        TestBackend.get();
        SayHiPreferences.setConditionsAccepted(true);
        SayHiPreferences.setOnboardingState(OnboardingState.Complete);
        AppRunner.launch();
        MainActivity main = (MainActivity) AppRunner.next(30);
        NavigationView drawer = main.findViewById(R.id.sidemenu);

        // Each row pairs a fragment tag with a drawer item id. The id is kept as a string to fit
        // the array and parsed back below.
        String[][] modes = {
                {"CONVERSATION_FRAGMENT", String.valueOf(R.id.sidemenu_conversation)},
                {"IMAGE_TRANSLATION_FRAGMENT", String.valueOf(R.id.sidemenu_image)},
                {"MESSAGES_FRAGMENT", String.valueOf(R.id.sidemenu_translate)},
        };
        for (String[] mode : modes) {
            // Fires the item as a tap would; idling then lets the fragment transaction commit
            // before the checks. The last row returns to the messages mode.
            drawer.getMenu().performIdentifierAction(Integer.parseInt(mode[1]), 0);
            TestBackend.idle();
            AppRunner.show(main);
            Fragment shown = main.getSupportFragmentManager().findFragmentByTag(mode[0]);
            assertTrue(mode[0], shown != null && shown.isVisible());
            // The chosen mode is also saved as the current fragment's tag.
            assertEquals(mode[0], SayHiPreferences.getCurrentFragment());
        }
    }
}
