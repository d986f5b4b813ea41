/*
 * Hosts the settings screen. The activity hides its own action bar and, on first creation, adds a
 * SettingsFragment that loads preferences from XML and makes the fragment's toolbar the action
 * bar. Each tracked switch logs a metrics event with the new value as a switchState attribute and
 * always accepts the change. Back and the toolbar up arrow both finish with a slide-down
 * transition, and privacyBtnClick opens the privacy notice URL from AppConfig in WebViewActivity.
 */
package com.renlevik.android.sayhitranslate;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.Preference;

import app.metrics.MetricsLogger;

import com.renlevik.android.utils.AppConfig;

import java.util.HashMap;
import java.util.Map;

public class SettingsActivity extends AppCompatActivity {

	@Override
	public void onBackPressed() {
		finish();
		// Pairs finish with a custom transition so the screen slides down out of view;
		// onOptionsItemSelected does the same for the up arrow.
		overridePendingTransition(R.anim.anim_no_action, R.anim.slide_out_to_below);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("SettingsActivity", "in SettingsActivity::onCreate()");
		setContentView(R.layout.activity_settings);
		Toolbar toolbar = findViewById(R.id.settings_toolbar);
		setSupportActionBar(toolbar);
		// The bar is hidden here; SettingsFragment.onViewCreated later installs the toolbar from
		// its own view as the action bar, with up navigation.
		getSupportActionBar().hide();

		// Manually set up the SettingsFragment; a recreated activity gets its fragment back
		// from the saved state.
		if (savedInstanceState == null) {
			FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
			SettingsFragment settingsFragment = new SettingsFragment();
			transaction.add(R.id.fragment_container, settingsFragment);
			transaction.commit();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		// The up arrow enabled by SettingsFragment arrives as android.R.id.home.
		if (id == android.R.id.home) {
			finish();
			overridePendingTransition(R.anim.anim_no_action, R.anim.slide_out_to_below);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	public void privacyBtnClick(View v) {
		MetricsLogger.logEvent("Settings.Privacy");

		// The URL is passed to WebViewActivity as read, without a check for a missing value.
		final String url = AppConfig.getValue("sayhi_privacy_notice_url");
		Intent intent = new Intent(this, WebViewActivity.class);
		intent.putExtra("toolbarTitle", getString(R.string.fragment_about_privacy_notice_title));
		intent.putExtra("url", url);
		startActivity(intent);
	}

	/**
	 * Nested static fragment that builds the preference list from R.xml.settings and attaches a
	 * metrics listener to each tracked switch.
	 */
	public static class SettingsFragment extends androidx.preference.PreferenceFragmentCompat {

		@Override
		public void onViewCreated(View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);

			// And set up our toolbar here
			SettingsActivity activity = (SettingsActivity) getActivity();
			// The cast above assumes the host is SettingsActivity; any other host throws
			// ClassCastException.
			Toolbar toolbar = view.findViewById(R.id.settings_toolbar);
			// This replaces the toolbar the activity set in onCreate, so the fragment view's
			// toolbar becomes the active action bar.
			activity.setSupportActionBar(toolbar);
			activity.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			activity.setTitle(getString(R.string.settings_fragment_title));
		}

		@Override
		public void onCreatePreferences(Bundle bundle, String rootKey) {
			Log.d("SettingsActivity", "in onCreatePreferences(), rootKey = [" + rootKey + "]");

			// Load the settings preferences from XML
			setPreferencesFromResource(R.xml.settings, rootKey);
			// findPreference returns null for a key missing from R.xml.settings, which would throw
			// here, so these keys must match the XML.
			findPreference("recordingSounds").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					trackPreferenceChange("Settings.beepOnInput", newValue);
					// Returning true lets the preference store the new value; returning false
					// would reject the change.
					return true;
				}
			});
			findPreference("automaticTTSPlayback").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					trackPreferenceChange("Settings.autoPlayTTS", newValue);
					return true;
				}
			});
			findPreference("VAD").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					trackPreferenceChange("Settings.detectEndOfSpeech", newValue);
					return true;
				}
			});
			findPreference("clipboardTranslation").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					trackPreferenceChange("Settings.clipboardTranslationAsk", newValue);
					return true;
				}
			});
			findPreference("isDataCollectionEnabled").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					trackPreferenceChange("Settings.dataCollectionAllowed", newValue);
					return true;
				}
			});

			// Both entries are looked up first; when image mode is off they get setVisible(false), but the
			// listener is still attached.
			Preference cameraImagePref = findPreference("autoSaveCamera");
			Preference cameraImageCategoryPref = findPreference("autoSaveCameraCategory");
			// Image mode is read once when the preferences are created, so a later change shows
			// only after the fragment is rebuilt.
			if (!SayHiPreferences.isImageModeEnabled()) {
				cameraImagePref.setVisible(false);
				cameraImageCategoryPref.setVisible(false);
			}

			cameraImagePref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					trackPreferenceChange("Settings.autoSaveCameraAllowed", newValue);
					return true;
				}
			});
		}

		/**
		 * Example: turning a switch off logs the given name with switchState "false".
		 * String.valueOf turns a null value into "null".
		 */
		public void trackPreferenceChange(String name, Object newValue) {
			Map<String, String> attributes = new HashMap();
			attributes.put("switchState", String.valueOf(newValue));
			MetricsLogger.logEventWithAttributes(name, attributes);
		}
	}
}
