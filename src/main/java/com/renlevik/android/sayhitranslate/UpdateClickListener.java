/*
 * Upgrade prompt button handler: a click logs the choice and opens the store URL that the prompt's
 * MainActivity returns from getAppStoreRateUrl.
 */
package com.renlevik.android.sayhitranslate;

import android.content.DialogInterface;
import android.util.Log;

class UpdateClickListener implements DialogInterface.OnClickListener {
    final UpgradePrompt upgradePrompt;
    UpdateClickListener(UpgradePrompt upgradePrompt) {
        this.upgradePrompt = upgradePrompt;
    }
    @Override
    public void onClick(DialogInterface dialogInterface, int which) {
        Log.i("MainActivity", "Sending user to app store to update.");
        upgradePrompt.activity.openUri(upgradePrompt.mainActivity.getAppStoreRateUrl());
    }
}
