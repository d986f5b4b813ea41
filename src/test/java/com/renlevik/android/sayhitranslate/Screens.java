/*
 * Helpers that take a test to the screens MainActivity opens, the way a user would. main starts
 * the back end, marks conditions and onboarding as done, launches the app and returns its first
 * activity. pick drives the side drawer, and installViewerOf and started cover intents that leave
 * the app. Each step idles the main looper so the tests see its effects.
 */
package com.renlevik.android.sayhitranslate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.renlevik.android.utils.OnboardingState;

import org.robolectric.RuntimeEnvironment;

/** Steps a user takes on the way to the screens MainActivity opens. */
final class Screens {

    /** A returning user's launch: conditions accepted, onboarding done (microphone for later). */
    static MainActivity main() {
        // Starts the back end once and points the app's URLs at it before the app launches.
        TestBackend.get();
        // Without these, launch would open the conditions or onboarding screens, and the cast to
        // MainActivity would fail.
        SayHiPreferences.setConditionsAccepted(true);
        SayHiPreferences.setOnboardingState(OnboardingState.Complete);
        AppRunner.launch();
        return (MainActivity) AppRunner.next(30);
    }

    /** Opens the side drawer, picks an item and lets the drawer close, as a user's tap does. */
    static void pick(MainActivity main, int itemId) {
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // False skips the opening animation, so the drawer is open at once.
        drawer.openDrawer(GravityCompat.START, false);
        NavigationView menu = main.findViewById(R.id.sidemenu);
        menu.getMenu().performIdentifierAction(itemId, 0);
        // the item asked the drawer to close; end its slide at once
        if (drawer.isDrawerOpen(GravityCompat.START)) {
            drawer.closeDrawer(GravityCompat.START, false);
        }
        TestBackend.idle();
    }

    /** Makes the device able to open a URI, as an installed app that handles it would. */
    static void installViewerOf(String uri) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "viewer." + Uri.parse(uri).getScheme();
        info.activityInfo.name = "Viewer";
        // Matches only ACTION_VIEW intents for this exact URI.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)), info);
    }

    /** The next activity the app asked to start, without creating it. */
    static Intent started() {
        // Takes the intent off the queue, so each call returns the next one, or null when none are
        // left.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static Activity next() {
        // A shorter wait than main, for screens opened from an app that is already running.
        return AppRunner.next(5);
    }
}
