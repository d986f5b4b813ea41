package com.renlevik.android.sayhitranslate;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import backend.StandInBackend;

import com.renlevik.android.utils.BannerManager;

import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** The stand-in back end on this machine, started once for all tests, and a wait helper. */
public final class TestBackend {

    /**
     * Started at most once and kept for the life of the JVM; get is synchronized, so two threads
     * cannot start two servers.
     */
    private static StandInBackend backend;

    /** Starts the back end if needed and points the app's settings at it. */
    public static synchronized StandInBackend get() {
        if (backend == null) {
            try {
                backend = StandInBackend.start();
            } catch (IOException e) {
                throw new AssertionError(e);
            }
        }
        // Runs on every call, so URLs set by a direct pointAt call are replaced by the next get.
        pointAt(backend.getHttpBaseUrl(), backend.getWebSocketUrl());
        return backend;
    }

    public static void pointAt(String httpBaseUrl, String webSocketUrl) {
        System.setProperty("talkbridge.sayhi_api_base_url", httpBaseUrl);
        System.setProperty("talkbridge.sayhi_streaming_url", webSocketUrl);
    }

    /**
     * Robolectric makes a new Application, and so new SharedPreferences and directories, for every
     * test while static fields live on: drop the editor bound to the previous test's preferences
     * and FileProvider's paths, let a banner show again and start with no local broadcast
     * receivers, as a new process would.
     */
    public static void freshProcess() {
        SayHiPreferences.editor = null;
        reset(BannerManager.class, "enabled", true); // one banner a process
        reset(LocalBroadcastManager.class, "mInstance", null); // with the receivers of the last test's screens
        // FileProvider caches each authority's roots, which name the previous test's directories.
        try {
            // sCache is a private field; if FileProvider renames it, the lookup throws and every
            // test fails here.
            Field cache = FileProvider.class.getDeclaredField("sCache");
            cache.setAccessible(true);
            ((Map<?, ?>) cache.get(null)).clear();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Sets only static fields, since the target passed to set is null.
     */
    private static void reset(Class<?> type, String field, Object value) {
        try {
            Field f = type.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, value);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until the condition holds, for at most the given seconds. */
    public static void await(BooleanSupplier condition, int seconds) {
        // The long multiply keeps large second counts from overflowing an int.
        long end = System.currentTimeMillis() + seconds * 1000L;
        // The condition is checked before each idle, so a condition that already holds returns at
        // once without running the looper.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            idle();
        }
        // Checks the condition one last time, so a condition met during the final idle still
        // passes.
        assertTrue("timed out", condition.getAsBoolean());
    }

    /**
     * Runs what is due on the main looper, then gives background threads a moment, by which the
     * main looper's clock moves on too (delayed tasks fall due as time passes on a device).
     */
    public static void idle() {
        // Runs only tasks already due; delayed ones wait for the clock to advance below.
        shadowOf(Looper.getMainLooper()).idle();
        try {
            Thread.sleep(20);
            // Moves the looper's clock 20 ms, about as far as the real sleep, so delayed tasks
            // fall due at roughly the pace of real time.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
