/*
 * Runnable that MainActivity posts to the UI thread when an optional update is available. It shows
 * a message-only dialog whose update button opens the store through UpdateClickListener and whose
 * decline button only logs.
 */
package com.renlevik.android.sayhitranslate;

import android.content.DialogInterface;
import android.util.Log;

import androidx.appcompat.app.AlertDialog;

class UpgradePrompt implements Runnable {
    final MainActivity mainActivity;
    /**
     * checkClientVersion passes the same activity for both fields. The dialog is built on
     * activity, and UpdateClickListener reads the store URL from mainActivity.
     */
    final MainActivity activity;
    UpgradePrompt(MainActivity mainActivity, MainActivity activity) {
        this.mainActivity = mainActivity;
        this.activity = activity;
    }
    @Override
    public void run() {

        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        builder.setMessage(R.string.alert_upgrade_required_desc);
        builder.setPositiveButton(R.string.alert_btn_update, new UpdateClickListener(this));
        builder.setNegativeButton(R.string.alert_btn_nothanks, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                Log.i("MainActivity", "User chose not to upgrade");
            }
        });
        builder.show();
    }
}
