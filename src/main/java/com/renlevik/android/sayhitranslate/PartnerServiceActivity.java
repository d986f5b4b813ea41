/*
 * Shows the Partner Services page under a toolbar with an Up arrow and logs it as a screen. Back
 * and Up both finish the activity with the slide-down exit used by the other info screens.
 */
package com.renlevik.android.sayhitranslate;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import app.metrics.MetricsLogger;

public class PartnerServiceActivity extends BaseActivity {

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.anim_no_action, R.anim.slide_out_to_below);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("PartnerServiceActivity", "inPartnerServiceActivity:onCreate()");

        setContentView(R.layout.activity_partner_service);

        // Get toolbar
        Toolbar toolbar = findViewById(R.id.partner_services_toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.partner_services_title);

        // getSupportActionBar returns the toolbar set just above, so that call must come first.
        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        MetricsLogger.logScreen("Partner Services");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch ( item.getItemId() ) {
            case android.R.id.home:
                // Up finishes exactly like back; the transition must follow finish.
                finish();
                overridePendingTransition( R.anim.anim_no_action, R.anim.slide_out_to_below );
                return true;
        }

        // Items other than Up are left to the superclass.
        return super.onOptionsItemSelected( item );
    }
}
