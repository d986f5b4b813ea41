/*
 * Startup screen that prepares preferences and the language catalog, then routes to the next
 * screen. onCreate records static launch flags and starts a background task. That task installs
 * preferences if needed, applies a deep link, clears the language-list flag after a client version
 * change, loads the initial catalog, reports versions, seeds language defaults and fetches the
 * catalog. The fetch callback calls onCatalogLoaded, which logs a diagnostic for a negative
 * language count and sets LanguageManager's splash-end marker. For the three statuses it handles,
 * it starts the intent from buildNextIntent, which picks an onboarding step from saved state and
 * forwards shared content, and then finishes.
 */
package com.renlevik.android.sayhitranslate;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import app.language.CatalogStatus;
import app.language.LanguageManager;
import app.language.ResultCallback;
import app.metrics.MetricsLogger;

import com.localytics.androidx.LocalyticsFacade;
import com.renlevik.android.utils.BannerManager;
import com.renlevik.android.utils.DialogHelper;
import com.renlevik.android.utils.OnboardingState;

import java.util.HashMap;
import java.util.Map;

public class SplashActivity extends BaseActivity {
	/**
	 * Static so ShowMeActivity diagnostics can read it; appContext holds the application context,
	 * not this activity.
	 */
	private static boolean launched;
	/**
	 * Set in onCreate before the background task reads it to create the preferences.
	 */
	private static Context appContext;

	/**
	 * Runs on the background thread. It sets the default primary and secondary languages from
	 * resources and fills the image input and output keys only when they are null. It then asks
	 * LanguageManager for the catalog, with this activity as context.
	 */
	private void loadLanguageCatalog(String catalogVersion) {
		SayHiPreferences.setDefaultPrimaryLanguage(getString(R.string.settings_default_primary_language_iso3));
		SayHiPreferences.setDefaultSecondaryLanguage(getString(R.string.settings_default_secondary_language_iso3));
		if (SayHiPreferences.getImageInputLanguageKey() == null) {
			SayHiPreferences.setImageInputLanguageKey("auto-detect");
		}
		if (SayHiPreferences.getImageOutputLanguageKey() == null) {
			// The primary language is read after the defaults above have been set.
			SayHiPreferences.setImageOutputLanguageKey(SayHiPreferences.getPrimaryLanguage());
		}
		LanguageManager.fetchCatalog(catalogVersion, this, new ResultCallback() {

			@Override
			public void onResult(CatalogStatus catalogStatus) {
				onCatalogLoaded(catalogStatus);
			}
		});
	}

	/**
	 * Passes the catalog version and the package versionName, null if the lookup fails, to
	 * sendClientVersionCheck.
	 */
	private void sendVersionCheck(String catalogVersion) {
		String packageVersion = null;
		try {
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);
			packageVersion = pi.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Log.e("SplashActivity", "Error looking up app version from PM", e);
		}

		sendClientVersionCheck(catalogVersion, packageVersion);
	}

	/**
	 * Chooses the next screen from the onboarding state. Example: if conditions are not accepted,
	 * Conditions is used whatever state is stored. A Microphone state becomes Complete when
	 * RECORD_AUDIO is granted, or on API 22 and below, where no runtime check is made.
	 */
	private Intent buildNextIntent() {
		Intent intentFromNotification = getIntent();
		String lastAction = intentFromNotification.getAction();
		String lastType = intentFromNotification.getType();
		Intent toLaunch = null;
		OnboardingState state = SayHiPreferences.getOnboardingState();
		if (!SayHiPreferences.isConditionsAccepted()) {
			state = OnboardingState.Conditions;
		}

		// Check to see if we have RECORD_AUDIO permission already and if so, advance from the Microphone onboarding screen to the Main screen.
		if (state == OnboardingState.Microphone && (Build.VERSION.SDK_INT <= Build.VERSION_CODES.LOLLIPOP_MR1 || ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)) {
			state = OnboardingState.Complete;
		}

		if (!SayHiPreferences.isConditionsAccepted()) {
			state = OnboardingState.Conditions;
		}

		switch (state) {
			case Begin:
				// first time - show onboarding
				toLaunch = new Intent(this, DialogHelper.onboardingClass);
				toLaunch.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
				break;

			case Conditions:
				// if we aren't accepted, then we need to show the conditions screen
				toLaunch = new Intent(this, DialogHelper.conditionsClass);
				toLaunch.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

				// A share (ACTION_SEND or ACTION_SEND_MULTIPLE with a MIME type) is copied onto
				// the next intent so the shared content carries through onboarding.
				if (((Intent.ACTION_SEND.equals(lastAction)
						|| Intent.ACTION_SEND_MULTIPLE.equals(lastAction)) &&
						lastType != null)) {
					toLaunch.setAction(intentFromNotification.getAction());
					toLaunch.setType(intentFromNotification.getType());
					toLaunch.putExtras(intentFromNotification.getExtras());
				}
				break;

			case NativeLanguage:
				toLaunch = new Intent(this, DialogHelper.nativeLanguageClass);
				break;
			case Microphone:
				// if we've started the mic pre-approval previously, not finished it
				toLaunch = new Intent(this, DialogHelper.microphoneClass);

				if (((Intent.ACTION_SEND.equals(lastAction)
						|| Intent.ACTION_SEND_MULTIPLE.equals(lastAction)) &&
						lastType != null)) {
					toLaunch.setAction(intentFromNotification.getAction());
					toLaunch.setType(intentFromNotification.getType());
					toLaunch.putExtras(intentFromNotification.getExtras());
				}
				break;
			case Notifications:
				toLaunch = new Intent(this, DialogHelper.notificationsClass);
				break;
			case Complete:
				// launch the main activity

				toLaunch = new Intent(this, DialogHelper.mainActivityClass);

				if (((Intent.ACTION_SEND.equals(lastAction)
						|| Intent.ACTION_SEND_MULTIPLE.equals(lastAction))) &&
						lastType != null) {

					toLaunch.setAction(lastAction);
					toLaunch.setType(lastType);
					toLaunch.putExtras(intentFromNotification.getExtras());

				}
				// The Screenshots flag is forwarded only on the main-screen route and defaults to
				// false.
				toLaunch.putExtra("Screenshots", getIntent().getBooleanExtra("Screenshots", false));
				break;

		}
		// Every route gets NEW_TASK and CLEAR_TOP, so if the target is already in the task, the
		// activities above it are cleared.
		toLaunch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		return toLaunch;
	}

	public static boolean isLaunched() {
		return launched;
	}

	/**
	 * Reads the stored client version, stores a new one through saveLastClientVersion and reads it
	 * again. If the earlier value was null or differs from the later one, the language-list flag
	 * is cleared.
	 */
	private void checkLanguageChanged(){
		String savedVersion = SayHiPreferences.getLastClientVersion();
		SayHiPreferences.saveLastClientVersion();
		String newVersion = SayHiPreferences.getLastClientVersion();

		if (savedVersion == null || !savedVersion.equals(newVersion)) {
			SayHiPreferences.setLanguageListUpdated(false);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_splash);

		SplashActivity.appContext = getApplicationContext();
		SplashActivity.launched = true;

		// The work runs off the main thread, and navigation is driven by the catalog fetch
		// callback, not by this task's result.
		new AsyncTask<AppCompatActivity, Integer, Boolean>() {
			@Override
			protected Boolean doInBackground(AppCompatActivity... activity) {

				// Covers a process in which the preferences have not been installed yet.
				if (SayHiPreferences.getPreferences() == null) {
					SayHiPreferences.setPreferences(PreferenceManager.getDefaultSharedPreferences(appContext));
				}

				Uri data = getIntent().getData();
				if (data != null) {
					handleDeepLink(data);
				}

				checkLanguageChanged();
				// The version returned by the initial load is passed to both the version check and
				// the catalog fetch.
				String catalogVersion = LanguageManager.loadInitialCatalog(getApplicationContext());
				sendVersionCheck(catalogVersion);
				loadLanguageCatalog(catalogVersion);
				BannerManager.fetchBanners();

				return true;
			}
		}.execute(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// forward the new intent to Localytics
		LocalyticsFacade.onNewIntent(this, intent);
	}

	/**
	 * Accepts only host translate with path /conversation, case-insensitive, and a languagePair of
	 * the form l1/l2. Example: languagePair=EN/ES stores en and es and selects the conversation
	 * fragment. A value without a slash is ignored, and any parts after the second are dropped.
	 */
	private void handleDeepLink(Uri data) {
		String host = data.getHost();
		String path = data.getPath();

		if ("translate".equalsIgnoreCase(host) && "/conversation".equalsIgnoreCase(path)) {
			String languages = data.getQueryParameter("languagePair");
			if (languages == null) {
				return;
			}

			String[] l1andl2 = languages.split("/");
			if (l1andl2.length < 2) {
				return;
			}

			SayHiPreferences.setCurrentFragment("CONVERSATION_FRAGMENT");
			SayHiPreferences.setL1IdentifierForDeepLink(l1andl2[0].toLowerCase());
			SayHiPreferences.setL2IdentifierForDeepLink(l1andl2[1].toLowerCase());
		}
	}

	private void onCatalogLoaded(CatalogStatus loadLanguagesResponse) {
		// A negative count is logged with the status and client version and sets the splash-end
		// marker to 1; otherwise the marker is 0 and recent languages are loaded. ShowMeActivity
		// reports this marker as NullSplashEnd.
		if (LanguageManager.getLanguageCount() < 0) {
			Map<String, String> loggingMetadata = new HashMap<>();
			if (loadLanguagesResponse != null) {
				loggingMetadata.put("loadLanguageResponse", loadLanguagesResponse.toString());
			} else {
				loggingMetadata.put("loadLanguageResponse", "Null Response");
			}
			loggingMetadata.put("versionName", SayHiPreferences.getLastClientVersion());
			MetricsLogger.logEventWithAttributes("Splash.Bug.NullLanguageCatalog", loggingMetadata);
			LanguageManager.setSplashEnd(1);
		} else {
			LanguageManager.setSplashEnd(0);
			LanguageManager.loadRecentLanguages(getApplicationContext());
		}

		// RESPONSE_NOT_OK still moves on, using the default transition; SUCCESS suppresses the
		// animation.
		if (loadLanguagesResponse == CatalogStatus.RESPONSE_NOT_OK) {
			startActivity(buildNextIntent());
			finish();
		} else if (loadLanguagesResponse == CatalogStatus.SUCCESS) {
			Intent intent = buildNextIntent();
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			startActivity(intent);
			finish();
		} else if (loadLanguagesResponse == CatalogStatus.NO_LANGUAGE_DATA) {
			// NO_LANGUAGE_DATA starts the next screen from a new background task. For any other
			// status, including null, this method starts nothing and leaves the splash screen
			// open.
			new AsyncTask<AppCompatActivity, Integer, Boolean>() {
				@Override
				protected Boolean doInBackground(AppCompatActivity... activity) {
					startActivity(buildNextIntent());
					finish();
					return true;
				}
			}.execute(this);
		}
	}
}
