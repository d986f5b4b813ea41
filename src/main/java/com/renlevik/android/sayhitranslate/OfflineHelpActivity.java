/*
 * Shows the offline help page with a close button. The close button and back both finish the
 * screen with a slide-down exit, and the screen is logged once per creation.
 */
package com.renlevik.android.sayhitranslate;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import app.metrics.MetricsLogger;

public class OfflineHelpActivity extends BaseActivity {
    private View closeButton;

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.anim_no_action, R.anim.slide_out_to_below);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.d("OfflineHelpActivity", "in OfflineHelpActivity::onCreate()");
        setContentView(R.layout.activity_offline_help);

        // Typed as a plain View, so any clickable view in the layout can serve as the close
        // control.
        closeButton = findViewById(R.id.offlineHelpCloseButton);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.anim_no_action, R.anim.slide_out_to_below);
            }
        });

        MetricsLogger.logScreen("OfflineHelp");
    }
}
