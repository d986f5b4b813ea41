/*
 * Drives the app's activities under Robolectric for the screen tests. launch starts
 * SplashActivity; next polls the shadow application for the next started intent and builds that
 * activity. recreate replays a configuration change, and show idles the loopers and saves a PNG of
 * each screen. controllers keeps each activity's ActivityController so recreate can drive its
 * lifecycle, and plays counts audio handed to DeviceMediaPlayer.
 */
package com.renlevik.android.sayhitranslate;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;

import com.renlevik.android.utils.OnboardingState;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Runs the app under Robolectric as a launcher and the system would: the launcher intent starts
 * SplashActivity, the connectivity broadcast is sticky, and each activity an activity starts is
 * created in turn.
 */
public final class AppRunner {

    /**
     * Static, so picture numbers keep rising across every launch in the JVM and file names sort in
     * the order the screens were shown.
     */
    private static int screenCount;
    /**
     * Weak keys let finished activities be collected. recreate needs an activity created through
     * start (by next or recreate); launch shows SplashActivity without putting it here.
     */
    private static final Map<Activity, ActivityController<? extends Activity>> controllers = new WeakHashMap<>();

    /**
     * Starts SplashActivity from the launcher, against the stand-in back end. Frames come at the
     * display's pace as the clock moves on, so endless animations (progress dots) cannot keep the
     * main looper busy for ever.
     */
    public static Activity launch() {
        TestBackend.get();
        ShadowChoreographer.setPaused(true);
        Application app = RuntimeEnvironment.getApplication();
        // Sticky, so a receiver registered later for connectivity changes still receives this
        // intent when it registers.
        app.sendStickyBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setClassName(app, SplashActivity.class.getName());
        // setup takes the activity through create, start, post-create, resume and visible.
        return show(Robolectric.buildActivity(SplashActivity.class, launcher).setup().get());
    }

    /**
     * Starts the app of a user who has been through onboarding and allowed the microphone, up to
     * MainActivity (with {@link DeviceMediaPlayer} as MediaPlayer's shadow).
     */
    public static MainActivity launchMain() {
        Application app = RuntimeEnvironment.getApplication();
        // Granting the microphone first means the splash skips the microphone onboarding screen.
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO);
        TestBackend.get();
        SayHiPreferences.setConditionsAccepted(true);
        SayHiPreferences.setOnboardingState(OnboardingState.Complete);
        // Cleared so that plays counts only audio from this launch on.
        DeviceMediaPlayer.played.clear();
        launch();
        // The preferences set above make the splash route to MainActivity; the cast fails if it
        // lands anywhere else.
        return (MainActivity) next(30);
    }

    /**
     * Recreates the activity as a configuration change (a turn of the device) does: the old one is
     * paused, stopped, saves its state and is destroyed; a new one is created from that state.
     */
    public static Activity recreate(Activity activity) {
        Bundle state = new Bundle();
        // remove returns the controller and drops it from the map in one step. The lifecycle order
        // matches a real change, with state saved before destroy.
        controllers.remove(activity).pause().stop().saveInstanceState(state).destroy();
        // The new activity gets the old one's intent and is restored from the saved Bundle.
        return start(Robolectric.buildActivity(activity.getClass(), activity.getIntent()).setup(state));
    }

    private static Activity start(ActivityController<? extends Activity> controller) {
        controllers.put(controller.get(), controller);
        return show(controller.get());
    }

    /** How many times, since launchMain, MediaPlayer was given a file holding exactly this audio. */
    public static int plays(byte[] audio) {
        int plays = 0;
        for (byte[] played : DeviceMediaPlayer.played) {
            // Arrays.equals compares contents, so a copy of the same bytes counts; null audio
            // never matches.
            if (audio != null && Arrays.equals(played, audio)) {
                plays++;
            }
        }
        return plays;
    }

    /** Waits for the next activity the app starts and creates it, or returns null. */
    public static Activity next(int seconds) {
        Application app = RuntimeEnvironment.getApplication();
        // The deadline is in wall-clock milliseconds, and the long multiply keeps large waits from
        // overflowing: 30 becomes 30000.
        long end = System.currentTimeMillis() + seconds * 1000L;
        Intent intent;
        // getNextStartedActivity consumes the intent, so each start is returned once. Idling
        // between polls lets background work post the start.
        while ((intent = shadowOf(app).getNextStartedActivity()) == null && System.currentTimeMillis() < end) {
            TestBackend.idle();
        }
        // An intent with no component cannot be built into an activity here, so it gives null just
        // as a timeout does.
        if (intent == null || intent.getComponent() == null) {
            return null;
        }
        try {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            return start(Robolectric.buildActivity(type, intent).setup());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Prints which screen shows and writes its picture under target/screens/. */
    static Activity show(Activity activity) {
        TestBackend.idle();
        String name = activity.getClass().getSimpleName();
        System.out.println("Screen: " + name);
        View root = activity.getWindow().getDecorView();
        // Before layout the decor view has zero size, so no picture is drawn, though the screen is
        // still printed.
        if (root.getWidth() > 0 && root.getHeight() > 0) {
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File dir = new File("target/screens");
            dir.mkdirs();
            // The name is a two-digit counter then the class name, for example 03-MainActivity.png
            // for the third picture.
            try (FileOutputStream out = new FileOutputStream(new File(dir, String.format("%02d-%s.png", ++screenCount, name)))) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }
        return activity;
    }
}
