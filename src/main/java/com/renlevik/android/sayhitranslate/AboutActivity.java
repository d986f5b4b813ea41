/*
 * Builds the About screen: a toolbar with an Up arrow, a version label that opens a dialog with
 * version, build number and installer store, and three rows that each open another screen.
 * Conditions of Use and Privacy Notice both open WebViewActivity, with a toolbar title and a URL
 * taken from AppConfig. Partner Services opens PartnerServiceActivity. Every tap and the screen
 * itself are logged through MetricsLogger. Back and Up close the screen the same way.
 */
package com.renlevik.android.sayhitranslate;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import app.metrics.MetricsLogger;

import com.renlevik.android.utils.AppConfig;
import com.renlevik.android.utils.StoreIdentifier;

public class AboutActivity extends BaseActivity {
    @Override
    public void onBackPressed() {
        // The transition override must come right after finish so that the closing screen slides
        // down while the one beneath it stays still.
        finish();
        overridePendingTransition(R.anim.anim_no_action, R.anim.slide_out_to_below);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("AboutActivity", "in AboutActivity::onCreate()");

        setContentView(R.layout.activity_about);

        // Get toolbar
        Toolbar toolbar = findViewById(R.id.about_toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.about_fragment_title);

        // Returns the toolbar registered just above, so setSupportActionBar must run first.
        final ActionBar actionBar = getSupportActionBar();
        // The Up arrow arrives as android.R.id.home in onOptionsItemSelected.
        actionBar.setDisplayHomeAsUpEnabled(true);

        TextView textView = findViewById(R.id.about_version_number);
        textView.setText("5.0.20");
        textView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MetricsLogger.logEvent("About.Build Details");
                AlertDialog.Builder builder = new AlertDialog.Builder(AboutActivity.this);
                // Three lines, one each for version, build and the installer name from
                // StoreIdentifier.
                builder.setMessage("Version: 5.0.20" + '\n' +
                        "Build: " + Integer.toString(289) + '\n' +
                        "Store: " + StoreIdentifier.getInstallerName(AboutActivity.this));
                // A null listener means the button only dismisses the dialog.
                builder.setPositiveButton(R.string.alert_btn_positive, null);
                builder.show();
            }
        });

        // The intents are built once in onCreate, so the URLs are read from AppConfig when the
        // screen opens, not when a row is tapped.
        final Intent termsIntent = new Intent(this, WebViewActivity.class);
        termsIntent.putExtra("toolbarTitle", getString(R.string.fragment_about_conditions_of_use_title));
        termsIntent.putExtra("url", AppConfig.getValue("sayhi_conditions_of_use_url"));

        TextView termsTextView = findViewById(R.id.about_terms);
        termsTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MetricsLogger.logEvent("About.Conditions of Use");
                startActivity(termsIntent);
            }
        });

        final Intent privacyIntent = new Intent(this, WebViewActivity.class);
        privacyIntent.putExtra("toolbarTitle", getString(R.string.fragment_about_privacy_notice_title));
        privacyIntent.putExtra("url", AppConfig.getValue("sayhi_privacy_notice_url"));

        TextView privacyTextView = findViewById(R.id.about_privacy);
        privacyTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MetricsLogger.logEvent("About.Privacy Notice");
                startActivity(privacyIntent);
            }
        });

        final Intent partnerServiceIntent = new Intent(this, PartnerServiceActivity.class);
        TextView partnerServiceTextView = findViewById(R.id.about_partner_services);
        partnerServiceTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MetricsLogger.logEvent("About.PartnerServices");
                startActivity(partnerServiceIntent);
            }
         });

        // Runs on each onCreate, so a recreated activity logs the screen again.
        MetricsLogger.logScreen("About");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for Up to mark the event handled; any other item goes to the superclass.
        switch ( item.getItemId() ) {
            case android.R.id.home:
                finish();
                overridePendingTransition( R.anim.anim_no_action, R.anim.slide_out_to_below );
                return true;
        }

        return super.onOptionsItemSelected( item );
    }
}
