/*
 * Does process-wide setup once at startup and keeps the application context in a static reference
 * for code that has no Context of its own. onCreate marks the app as started and styles Localytics
 * push notifications. It stores the context, loads AppConfig and installs the default
 * SharedPreferences into SayHiPreferences. It then starts metrics, hands a context to
 * BroadcastFactory, and wraps the existing default uncaught-exception handler.
 */
package com.renlevik.android.sayhitranslate;

import android.content.Context;

import androidx.core.app.NotificationCompat;
import androidx.multidex.MultiDexApplication;
import androidx.preference.PreferenceManager;

import app.broadcast.BroadcastFactory;
import app.logging.CrashLogger;
import app.metrics.MetricsLogger;

import com.localytics.androidx.LocalyticsFacade;
import com.localytics.androidx.MessagingListenerAdapter;
import com.localytics.androidx.PushCampaign;
import com.renlevik.android.utils.AppConfig;

import java.util.concurrent.atomic.AtomicReference;

public class SayHiTranslateApp extends MultiDexApplication {
    /**
     * Filled once by compareAndSet in onCreate; getContext returns null before then.
     */
    private static AtomicReference<Context> contextRef = new AtomicReference<>();
    /**
     * ShowMeActivity reads this in its diagnostics to tell whether onCreate has run in this
     * process.
     */
    private static boolean appStarted = false;

    public static Context getContext() {
        return contextRef.get();
    }

    public static boolean isAppStarted() {
        return appStarted;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        appStarted = true;

        LocalyticsFacade.autoIntegrate(this);
        LocalyticsFacade.setMessagingListener(new MessagingListenerAdapter() {

            // Every push notification gets the app icon, primary color, app name as title, and
            // default sound and vibration, overwriting what the campaign set for these fields.
            @Override
            public NotificationCompat.Builder customizeNotification(NotificationCompat.Builder notificationBuilder, PushCampaign pushCampaign) {
                notificationBuilder.setSmallIcon(R.drawable.ic_launcher_notification);
                notificationBuilder.setColor(SayHiTranslateApp.this.getColor(R.color.colorPrimary));
                notificationBuilder.setContentTitle(SayHiTranslateApp.this.getString(R.string.app_name));
                notificationBuilder.setDefaults(NotificationCompat.DEFAULT_SOUND | NotificationCompat.DEFAULT_VIBRATE);
                return notificationBuilder;
            }
        });

        // compareAndSet keeps an already stored context rather than replacing it.
        contextRef.compareAndSet(null, getApplicationContext());
        AppConfig.load(getApplicationContext());

        // Installed here so SayHiPreferences can be used from the start; SplashActivity sets them
        // again only if they are still null.
        SayHiPreferences.setPreferences(PreferenceManager.getDefaultSharedPreferences(this));

        MetricsLogger.getInstance().start(this);

        BroadcastFactory.setContext(getBaseContext());

        //Setting up global catch for Exceptions
        final Thread.UncaughtExceptionHandler previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable throwable) {
                // The throwable is passed to CrashLogger, then to the earlier default handler,
                // which ends the process as usual.
                CrashLogger.logException(throwable);
                if (previousHandler != null) {
                    previousHandler.uncaughtException(thread, throwable);
                }
            }
        });
    }
}
