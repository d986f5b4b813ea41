/*
 * Runs the Help screen: an FAQ button that opens WebViewActivity, and an email button that sends a
 * support email through sendEmailRes. When the opt-in box is checked at tap time, the click
 * gathers device, locale, app settings, language, network, permission and conversation details
 * into a map. It writes that map as a single JSON object to a temp file in a "support" folder
 * under the external cache directory and attaches the file through a FileProvider content URI. If
 * any step fails, the email is still sent, but without an attachment. Back and Up close the screen
 * with a slide-down animation.
 */
package com.renlevik.android.sayhitranslate;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import app.language.LanguageManager;
import app.metrics.MetricsLogger;
import app.network.HttpConfig;

import com.renlevik.android.audio.AudioComponentFactory;
import com.renlevik.android.utils.AppConfig;
import com.renlevik.android.utils.LanguageCatalogEntry;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class HelpActivity extends BaseActivity {
    private Button faqButton, emailButton;
    private CheckBox supportDataCheckBox;

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.anim_no_action, R.anim.slide_out_to_below);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("HelpActivity", "in HelpActivity::onCreate()");

        setContentView(R.layout.activity_help);

        // Get toolbar
        Toolbar toolbar = findViewById(R.id.help_toolbar);
        setSupportActionBar(toolbar);
        setTitle(R.string.help_fragment_title);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        final Intent faqIntent = new Intent(this, WebViewActivity.class);
        faqIntent.putExtra("toolbarTitle", getString(R.string.faq_fragment_title));
        faqIntent.putExtra("url", AppConfig.getValue("sayhi_faq_url"));

        // Only read inside the email click handler, so it is the box's state at the moment of the
        // tap that decides whether data is attached.
        supportDataCheckBox = findViewById(R.id.supportDataOptIn);

        faqButton = findViewById(R.id.faqButton);
        faqButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            MetricsLogger.logEvent("Help.FAQ");
            startActivity(faqIntent);
            }
        });

        emailButton = findViewById(R.id.emailButton);
        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MetricsLogger.logEvent("Help.Support");
                // Stays null when the box is unchecked or any step below throws, and null means no
                // attachment.
                Uri supportDataUri = null;
                if (supportDataCheckBox.isChecked()) {
                    try {
                        // Each entry becomes one field of the JSON file, keyed by the label
                        // string.
                        Map<String, Object> data = new HashMap<>();
                        Configuration configuration = getResources().getConfiguration();
                        ConnectivityManager connManager = (ConnectivityManager) getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                        // May be null when there is no active network; String.valueOf then turns
                        // it into the text "null" further down.
                        NetworkInfo networkInfo = connManager.getActiveNetworkInfo();
                        // Both lookups are used through getCode below, so a language that is not
                        // found throws inside the outer try and leaves no attachment.
                        LanguageCatalogEntry primaryLang = LanguageManager.findLanguage(SayHiPreferences.getPrimaryLanguage());
                        LanguageCatalogEntry secondaryLang = LanguageManager.findLanguage(SayHiPreferences.getSecondaryLanguage());

                        data.put("OS Version", MetricsLogger.nullToString(android.os.Build.VERSION.RELEASE));
                        data.put("OS Name", MetricsLogger.nullToString(HttpConfig.platform));
                        data.put("Client Device Name", MetricsLogger.nullToString(HttpConfig.appName));
                        data.put("Client Device Id", MetricsLogger.nullToString(HttpConfig.deviceId));
                        data.put("Device RTL", MetricsLogger.boolToString((configuration.getLayoutDirection() == View.LAYOUT_DIRECTION_RTL)));
                        data.put("Device Accessibility Enabled", MetricsLogger.boolToString(BaseActivity.isAccessibilityEnabled(getApplicationContext())));
                        data.put("Device UUID", MetricsLogger.nullToString(SayHiPreferences.getOrCreateUuid()));
                        data.put("Build.Model", MetricsLogger.nullToString(android.os.Build.MODEL));
                        data.put("Build.Manufacturer", MetricsLogger.nullToString(android.os.Build.MANUFACTURER));
                        data.put("Build.Bootloader", MetricsLogger.nullToString(android.os.Build.BOOTLOADER));
                        data.put("Build.Brand", MetricsLogger.nullToString(android.os.Build.BRAND));
                        data.put("Build.Name", MetricsLogger.nullToString(android.os.Build.DEVICE));
                        data.put("Build.Hardware", MetricsLogger.nullToString(android.os.Build.HARDWARE));
                        data.put("Build.Serial", MetricsLogger.nullToString(android.os.Build.SERIAL));
                        data.put("Device Locale Language", MetricsLogger.nullToString(Locale.getDefault().getLanguage()));
                        data.put("Device Locale Country", MetricsLogger.nullToString(Locale.getDefault().getCountry()));
                        // toLanguageTag only exists from API 21, so on older devices this key is
                        // left out of the file.
                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                            data.put("Device Locale Language Tag", MetricsLogger.nullToString(Locale.getDefault().toLanguageTag()));
                        }
                        data.put("Language Data Version", MetricsLogger.nullToString(LanguageManager.getCatalogVersion()));
                        data.put("Language Count", Integer.toString(LanguageManager.getLanguageCount()));
                        data.put("Settings Primary Language Code", MetricsLogger.nullToString(SayHiPreferences.getPrimaryLanguage()));
                        data.put("Settings Secondary Language Code", MetricsLogger.nullToString(SayHiPreferences.getSecondaryLanguage()));
                        data.put("Settings Native Language Code", MetricsLogger.nullToString(SayHiPreferences.getNativeLanguage()));
                        data.put("Settings Auto Play TTS", MetricsLogger.boolToString(SayHiPreferences.isAutomaticTtsPlayback()));
                        data.put("Settings Recording Sounds", MetricsLogger.boolToString(SayHiPreferences.isRecordingSounds()));
                        data.put("Settings Use VAD", MetricsLogger.boolToString(SayHiPreferences.isVadEnabled()));
                        data.put("Settings VAD Threshold", Float.toString(SayHiPreferences.getVadThreshold()));
                        data.put("Network Client IP", MetricsLogger.nullToString(HttpConfig.clientIpAddress));
                        data.put("Network Info", MetricsLogger.nullToString(String.valueOf(networkInfo)));
                        data.put("Audio Permission", MetricsLogger.boolToString(ContextCompat.checkSelfPermission(HelpActivity.this.getBaseContext(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED));
                        // Records the raw permission result next to the boolean above:
                        // PERMISSION_GRANTED is 0 and PERMISSION_DENIED is -1.
                        data.put("Audio Permission State", Integer.toString(ContextCompat.checkSelfPermission(HelpActivity.this.getBaseContext(), Manifest.permission.RECORD_AUDIO)));
                        data.put("Audio Recording", MetricsLogger.boolToString(AudioComponentFactory.isRecording()));
                        // These come from extras on the intent that opened this screen, so they
                        // are null, and passed through nullToString, when the caller did not set
                        // them.
                        data.put("Conversation Available", MetricsLogger.nullToString(HelpActivity.this.getIntent().getStringExtra("Conversation Available")));
                        data.put("Conversation Length", MetricsLogger.nullToString(HelpActivity.this.getIntent().getStringExtra("Conversation Length")));
                        data.put("Conversation Primary", MetricsLogger.nullToString(primaryLang.getCode()));
                        // True only when getInputMode returns 1 for that language code.
                        data.put("Conversation Primary Prefer ASR Input", MetricsLogger.boolToString(SayHiPreferences.getInputMode(primaryLang.getCode()) == 1));
                        data.put("Conversation Primary ASR Available", MetricsLogger.boolToString(primaryLang.isAsrAvailable()));
                        data.put("Conversation Primary TTS Available", MetricsLogger.boolToString(primaryLang.isTtsAvailable()));
                        data.put("Conversation Primary Female Voice", MetricsLogger.boolToString(SayHiPreferences.isUseFemaleVoice(primaryLang.getCode())));
                        // The speed is looked up for the voice gender currently chosen for the
                        // language, so it matches the Female Voice entry above.
                        data.put("Conversation Primary Voice Speed", Float.toString(SayHiPreferences.getVoiceSpeed(primaryLang.getCode(), SayHiPreferences.isUseFemaleVoice(primaryLang.getCode()))));
                        data.put("Conversation Secondary", MetricsLogger.nullToString(secondaryLang.getCode()));
                        data.put("Conversation Secondary Prefer ASR Input", MetricsLogger.boolToString(SayHiPreferences.getInputMode(secondaryLang.getCode()) == 1));
                        data.put("Conversation Secondary ASR Available", MetricsLogger.boolToString(secondaryLang.isAsrAvailable()));
                        data.put("Conversation Secondary TTS Available", MetricsLogger.boolToString(secondaryLang.isTtsAvailable()));
                        data.put("Conversation Secondary Female Voice", MetricsLogger.boolToString(SayHiPreferences.isUseFemaleVoice(secondaryLang.getCode())));
                        data.put("Conversation Secondary Voice Speed", Float.toString(SayHiPreferences.getVoiceSpeed(secondaryLang.getCode(), SayHiPreferences.isUseFemaleVoice(secondaryLang.getCode()))));

                        // This entry is always written from false.
                        data.put("Debug", MetricsLogger.boolToString(false));
                        data.put("Debug Screenshots", MetricsLogger.boolToString(HelpActivity.this.getIntent().getBooleanExtra("Screenshots", false)));

                        // The inner catch handles only IOException from the file steps; runtime
                        // errors, such as an unknown FileProvider authority or path, fall through
                        // to the outer catch.
                        try {
                            File tempFolder = new File(getApplicationContext().getExternalCacheDir(), "support");
                            if( !tempFolder.exists() ) {
                                // Created once and then reused, so each tap adds another file to
                                // the same folder.
                                tempFolder.mkdir();
                            }

                            // Java adds random characters to the resource-based prefix and uses
                            // ".tmp" for the null suffix, so each tap makes a new file; a prefix
                            // shorter than three characters throws IllegalArgumentException, which
                            // the outer catch handles.
                            File tempFile = File.createTempFile(getString(R.string.support_email_configuration_data_filename), null, tempFolder);

                            Writer writer = new BufferedWriter(new FileWriter(tempFile));
                            // JSONObject serializes the map as one flat object; HashMap gives no
                            // fixed key order, so field order can differ between files.
                            writer.write(new JSONObject(data).toString());
                            writer.close();

                            // The authority must match a FileProvider declared for the app, and
                            // the folder must be covered by that provider's paths, or
                            // getUriForFile throws.
                            supportDataUri = FileProvider.getUriForFile(HelpActivity.this.getBaseContext(), "com.renlevik.android.sayhitranslate.fileprovider", tempFile);
                            // Deletion is only registered for VM exit; the file remains while the
                            // process lives, so the mail app can still read it.
                            tempFile.deleteOnExit();
                        } catch (IOException e) {
                            Log.e("HelpActivity", "Failed to create support data temp file", e);
                            MetricsLogger.logEvent("Help.Support.Attachment.Failed");
                        }
                    } catch (Exception ex) {
                        Log.e("HelpActivity", "Failed to create support data bundle", ex);
                        MetricsLogger.logEvent("Help.Support.Bundling.Failed");
                    }
                }
                // Runs on every tap, whether or not data was gathered, and attaches the file only
                // when supportDataUri is set.
                sendEmailRes(R.string.sayhi_support_email_address, R.string.sayhi_support_email_subject, R.string.sayhi_support_email_body, supportDataUri);
            }
        });

        MetricsLogger.logScreen("Help");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Up is handled like back and returns true; other items go to the superclass.
        switch ( item.getItemId() ) {
            case android.R.id.home:
                finish();
                overridePendingTransition( R.anim.anim_no_action, R.anim.slide_out_to_below );
                return true;
        }

        return super.onOptionsItemSelected( item );
    }
}
