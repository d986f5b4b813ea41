/*
 * Service that listens to the system clipboard for its whole lifetime: onCreate registers it as
 * the primary-clip listener and onDestroy removes it. Each change only sets a preference flag.
 * onBind returns null, so the service can be started but not bound.
 */
package com.renlevik.android.utils;

import android.app.Service;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.renlevik.android.sayhitranslate.SayHiPreferences;

/**
 * Watches the clipboard while the app runs (Android 9 and below) and flags new content, so the
 * messages screen can offer to translate it.
 */
public class Clipboard extends Service implements ClipboardManager.OnPrimaryClipChangedListener {

    private ClipboardManager clipboardManager;

    @Override
    public void onCreate() {
        super.onCreate();
        clipboardManager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        clipboardManager.addPrimaryClipChangedListener(this);
    }

    @Override
    public void onPrimaryClipChanged() {
        SayHiPreferences.setClipboardChanged(true);
    }

    @Override
    public void onDestroy() {
        // Unregisters before calling super, so the manager stops calling back into a destroyed
        // service.
        clipboardManager.removePrimaryClipChangedListener(this);
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
