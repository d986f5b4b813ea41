/*
 * Shows a fixed deprecation page and logs it as a screen; the back key is ignored, so this page
 * cannot be left with back.
 */
package com.renlevik.android.sayhitranslate;

import android.os.Bundle;
import android.util.Log;

import app.metrics.MetricsLogger;

public class DeprecationPageActivity extends BaseActivity {

    @Override
    public void onBackPressed() {
        // Returning without calling super swallows the back press.
        return;
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );

        Log.d("DeprecationPageActivity", "in DeprecationPageActivity::onCreate()" );

        setContentView(R.layout.activity_deprecation_page);

        MetricsLogger.logScreen("DeprecationPage");
    }
}
