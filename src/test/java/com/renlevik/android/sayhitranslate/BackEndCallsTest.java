/*
 * Robolectric tests of back-end calls made outside the WebSocket: the mode status fetch, the
 * client version check, and push messages turned into notifications. Each test starts from
 * TestBackend.freshProcess. Tests that need the HTTP server call TestBackend.get, while the
 * failure case points at port 1 on loopback. Results that arrive on other threads are awaited
 * through an AtomicReference or a replaced holder value.
 */
package com.renlevik.android.sayhitranslate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import app.modestatus.ModeStatusManager;
import app.modestatus.ModeStatusResult;
import app.network.HttpConfig;

import com.google.firebase.messaging.RemoteMessage;
import com.renlevik.android.dataobjects.ClientVersionCheckResponse;
import com.renlevik.android.dataobjects.ClientVersionHolder;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class BackEndCallsTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestBackend.freshProcess();
    }

    @Test
    public void modeStatusIsSaved() {
        TestBackend.get();
        // Image mode is switched off first, so finding it on afterwards shows the reply was saved.
        SayHiPreferences.setImageModeEnabled(false);
        AtomicReference<ModeStatusResult> result = new AtomicReference<>();
        ModeStatusManager.fetchModeStatus(context, result::set);
        TestBackend.await(() -> result.get() != null, 20);

        assertEquals(ModeStatusResult.MODE_STATUS_CHANGED, result.get());
        assertTrue(SayHiPreferences.isImageModeEnabled());
        assertTrue(SayHiPreferences.isConversationModeEnabled());
        String today = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(new Date());
        // Both dates are yyyy-MM-dd strings, so string order matches date order; the saved
        // deprecation date must come after today.
        assertTrue(SayHiPreferences.getDeprecationDate().compareTo(today) > 0);
    }

    @Test
    public void failedModeStatusTurnsModesOff() {
        // The request to port 1 on loopback fails. The result still reports a change, because the
        // failure switches image mode off.
        TestBackend.pointAt("http://127.0.0.1:1/service", "ws://127.0.0.1:1/");
        SayHiPreferences.setImageModeEnabled(true);
        AtomicReference<ModeStatusResult> result = new AtomicReference<>();
        ModeStatusManager.fetchModeStatus(context, result::set);
        TestBackend.await(() -> result.get() != null, 20);

        assertEquals(ModeStatusResult.MODE_STATUS_CHANGED, result.get());
        assertFalse(SayHiPreferences.isImageModeEnabled());
    }

    @Test
    public void clientVersionCheckAnswerIsApplied() {
        TestBackend.get();
        // A fresh response object is installed and kept, so the wait below can detect its
        // replacement.
        ClientVersionHolder.setClientVersionResponse(new ClientVersionCheckResponse());
        ClientVersionCheckResponse before = ClientVersionHolder.getClientVersionResponse();
        BaseActivity.sendClientVersionCheck("1", "5.0.20");
        // != compares references, so any new response object ends the wait, even one equal in
        // content.
        TestBackend.await(() -> ClientVersionHolder.getClientVersionResponse() != before, 20);

        ClientVersionCheckResponse response = ClientVersionHolder.getClientVersionResponse();
        assertFalse(response.getIsDeprecated());
        assertFalse(response.getIsUpdateAvailable());
        // The check also records the client address the reply reported, loopback here, and sets
        // the device id to the UUID kept in the preferences.
        assertEquals("127.0.0.1", HttpConfig.clientIpAddress);
        assertEquals(SayHiPreferences.getOrCreateUuid(), HttpConfig.deviceId);
    }

    @Test
    public void pushMessageBecomesNotification() {
        MyFirebaseMessagingService service = Robolectric.setupService(MyFirebaseMessagingService.class);
        service.onMessageReceived(new RemoteMessage.Builder("sender").addData("message", "New languages").build());
        // A message without a message entry must add no notification, hence the count of one
        // below.
        service.onMessageReceived(new RemoteMessage.Builder("sender").addData("other", "x").build());

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertEquals(1, shadowOf(manager).getAllNotifications().size());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Talkbridge", shadowOf(notification).getContentTitle());
        assertEquals("New languages", shadowOf(notification).getContentText());
        assertNotNull(notification.getSmallIcon());
    }
}
