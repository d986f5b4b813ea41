package com.renlevik.android.sayhitranslate;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.e_2;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.t;
import androidx.preference.Preference;

import app.metrics.MetricsLogger;

import com.renlevik.android.utils.AppConfig;

import java.util.HashMap;
import java.util.Map;

/**
 * Hosts SettingsFragment; back and the toolbar home button both close with the same slide-down
 * exit.
 */
public class SettingsActivity extends e_2 {

	@Override
	public void onBackPressed() {
		finish();
		// Must come right after finish() to replace the default exit animation with the slide-down
		// one.
		overridePendingTransition(R.anim.anim_no_action, R.anim.slide_out_to_below);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("SettingsActivity", "in SettingsActivity::onCreate()");
		setContentView(R.layout.activity_settings);
		Toolbar toolbar = findViewById(R.id.settings_toolbar);
		a(toolbar);
		p().i();

		// Manually set up the SettingsFragment
		t transaction = k().b();
		SettingsFragment settingsFragment = new SettingsFragment();
		transaction.a(R.id.fragment_container, settingsFragment);
		transaction.a();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		if (id == android.R.id.home) {
			finish();
			overridePendingTransition(R.anim.anim_no_action, R.anim.slide_out_to_below);
			return true;
		}

		return super.onOptionsItemSelected(item);
	}

	/**
	 * The privacy notice URL comes from AppConfig and opens in WebViewActivity under the privacy
	 * notice title.
	 */
	public void privacyBtnClick(View v) {
		MetricsLogger.logEvent("Settings.Privacy");

		final String url = AppConfig.getValue("sayhi_privacy_notice_url");
		Intent intent = new Intent(this, WebViewActivity.class);
		intent.putExtra("toolbarTitle", getString(R.string.fragment_about_privacy_notice_title));
		intent.putExtra("url", url);
		startActivity(intent);
	}

	/**
	 * Each change listener below returns true and only logs the new value under a metrics name
	 * that differs from the preference key, e.g. key VAD is reported as
	 * Settings.detectEndOfSpeech.
	 */
	public static class SettingsFragment extends androidx.preference.g_2 {

		/**
		 * Requires a SettingsActivity host: the cast below throws ClassCastException for any other
		 * activity.
		 */
		@Override
		public void a(View view, Bundle savedInstanceState) {
			super.a(view, savedInstanceState);

			// And set up our toolbar here
			SettingsActivity activity = (SettingsActivity) k();
			Toolbar toolbar = view.findViewById(R.id.settings_toolbar);
			activity.a(toolbar);
			activity.p().d(true);
			activity.setTitle(a(R.string.settings_fragment_title));
		}

		@Override
		public void a(Bundle bundle, String rootKey) {
			Log.d("SettingsActivity", "in onCreatePreferences(), rootKey = [" + rootKey + "]");

			// Load the settings preferences from XML
			a(R.xml.settings, rootKey);
			a("recordingSounds").a(new Preference.c_2() {
				@Override
				public boolean a(Preference preference, Object newValue) {
					trackPreferenceChange("Settings.beepOnInput", newValue);
					return true;
				}
			});
			a("automaticTTSPlayback").a(new Preference.c_2() {
				@Override
				public boolean a(Preference preference, Object newValue) {
					trackPreferenceChange("Settings.autoPlayTTS", newValue);
					return true;
				}
			});
			a("VAD").a(new Preference.c_2() {
				@Override
				public boolean a(Preference preference, Object newValue) {
					trackPreferenceChange("Settings.detectEndOfSpeech", newValue);
					return true;
				}
			});
			a("clipboardTranslation").a(new Preference.c_2() {
				@Override
				public boolean a(Preference preference, Object newValue) {
					trackPreferenceChange("Settings.clipboardTranslationAsk", newValue);
					return true;
				}
			});
			a("isDataCollectionEnabled").a(new Preference.c_2() {
				@Override
				public boolean a(Preference preference, Object newValue) {
					trackPreferenceChange("Settings.dataCollectionAllowed", newValue);
					return true;
				}
			});

			// Both entries are looked up first; when image mode is off they get d(false), but the
			// listener is still attached.
			Preference cameraImagePref = a("autoSaveCamera");
			Preference cameraImageCategoryPref = a("autoSaveCameraCategory");
			if (!SayHiPreferences.isImageModeEnabled()) {
				cameraImagePref.d(false);
				cameraImageCategoryPref.d(false);
			}

			cameraImagePref.a(new Preference.c_2() {
				@Override
				public boolean a(Preference preference, Object newValue) {
					trackPreferenceChange("Settings.autoSaveCameraAllowed", newValue);
					return true;
				}
			});
		}

		/**
		 * Sends one switchState attribute; String.valueOf turns a Boolean into "true" or "false"
		 * and a null into "null".
		 */
		public void trackPreferenceChange(String name, Object newValue) {
			Map<String, String> attributes = new HashMap();
			attributes.put("switchState", String.valueOf(newValue));
			MetricsLogger.logEventWithAttributes(name, attributes);
		}
	}
}
