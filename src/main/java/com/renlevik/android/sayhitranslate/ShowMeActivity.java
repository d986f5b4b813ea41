/*
 * Shows the conversation privacy notice in both languages of a pair given as intent extras. It
 * works either as a consent step with Accept and Cancel buttons or, when opened from the Show Me
 * button, as a read-only page with a toolbar. Language codes are resolved through LanguageManager;
 * a lookup miss is logged as a diagnostic event, and the affected texts fall back to defaults.
 * Each privacy text carries a link to a conditions URL chosen per language. In consent mode, the
 * choice goes back to the caller as the showMeAccepted extra.
 */
package com.renlevik.android.sayhitranslate;

import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.language.LanguageManager;
import app.metrics.MetricsLogger;

import com.renlevik.android.utils.AppConfig;
import com.renlevik.android.utils.LanguageCatalogEntry;
import com.renlevik.android.utils.SpanTextUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class ShowMeActivity extends AppCompatActivity {
	/**
	 * ISO 639-1 codes with their own conditions page; any other language gets the default
	 * conditions URL.
	 */
	private static final Set<String> SUPPORTED_LANGUAGES = com.google.common.collect.ImmutableSet.copyOf(new String[]{"en", "de", "es", "fr", "it", "ja", "pt", "ru", "sv", "th", "tr", "vi", "zh"});
	/**
	 * In consent mode these buttons get click handlers; in read-only mode they are hidden.
	 */
	protected Button acceptButton;
	protected Button cancelButton;
	/**
	 * Set from the fromShowMeButton extra in onCreate; it selects the read-only layout and decides
	 * whether back closes the screen.
	 */
	private boolean showMeFromButton;

	/**
	 * Returns at once when both entries were found. Otherwise it logs the keys, the catalog size,
	 * which side is missing, and startup flags from LanguageManager, SplashActivity and
	 * SayHiTranslateApp. It then sleeps 500 ms on the calling thread, which is the main thread
	 * when called from onCreate.
	 */
	private void logNullCatalogEntries(final LanguageCatalogEntry l1LanguageEntry, final LanguageCatalogEntry l2LanguageEntry, String l1LanguageKey, String l2LanguageKey) {
		if (l1LanguageEntry != null && l2LanguageEntry != null) {
			return;
		}
		Map<String, String> loggingMetadata = new HashMap<>();
		loggingMetadata.put("l1", SpanTextUtils.isEmpty(l1LanguageKey) ? "" : l1LanguageKey);
		loggingMetadata.put("l2", SpanTextUtils.isEmpty(l2LanguageKey) ? "" : l2LanguageKey);
		loggingMetadata.put("CatalogSize", String.valueOf(LanguageManager.getLanguageCount()));
		// Example: l1 found and l2 missing gives " l2"; both missing gives " l1 l2".
		loggingMetadata.put("NullEntry", (l1LanguageEntry == null ? " l1" : "") + (l2LanguageEntry == null ? " l2" : ""));
		loggingMetadata.put("fromShowMeButton", String.valueOf(showMeFromButton));
		loggingMetadata.put("NullSplashEnd", String.valueOf(LanguageManager.getSplashEnd()));
		loggingMetadata.put("NullMainCreate", String.valueOf(LanguageManager.getMainCreate()));
		loggingMetadata.put("SplashActivityCalled", String.valueOf(SplashActivity.isLaunched()));
		loggingMetadata.put("AppClassCalled", String.valueOf(SayHiTranslateApp.isAppStarted()));
		MetricsLogger.logEventWithAttributes("ShowMe.Bug.NullCatalogEntry", loggingMetadata);
		try {
			Thread.sleep(500);
		} catch (Exception e) {
			// ignore
		}
	}

	/**
	 * The result code is always RESULT_OK, so callers tell acceptance from rejection only by the
	 * showMeAccepted extra.
	 */
	public void finishWithResult(boolean isAccepted) {
		Intent returnIntent = new Intent();
		returnIntent.putExtra("showMeAccepted", isAccepted);
		setResult(RESULT_OK, returnIntent);
		finish();
		overridePendingTransition(R.anim.anim_no_action, R.anim.slide_out_to_below);
	}

	@Override
	public void onBackPressed() {
		if (showMeFromButton) {
			// when not opened from the Show Me button, back is ignored to force
			// acceptance or rejection of show me
			finish();
			overridePendingTransition(R.anim.anim_no_action, R.anim.slide_out_to_below);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("ShowMeActivity", "in ShowMeActivity::onCreate()");

		setContentView(R.layout.activity_show_me);

		Intent intent = getIntent();
		// Defaults to false, so a caller that omits the extra gets consent mode, where back is
		// ignored.
		showMeFromButton = intent.getBooleanExtra("fromShowMeButton", false);

		if (showMeFromButton) {
			Toolbar toolbar = findViewById(R.id.showme_toolbar);
			toolbar.setVisibility(View.VISIBLE);
			setSupportActionBar(toolbar);
			setTitle(R.string.fragment_menu_show_me_title);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		String l1LanguageKey = intent.getStringExtra("l1LanguageCodeString");
		String l2LanguageKey = intent.getStringExtra("l2LanguageCodeString");

		// Either entry may be null; everything below checks for null before use.
		final LanguageCatalogEntry l1LanguageEntry = LanguageManager.findLanguage(l1LanguageKey);
		final LanguageCatalogEntry l2LanguageEntry = LanguageManager.findLanguage(l2LanguageKey);
		logNullCatalogEntries(l1LanguageEntry, l2LanguageEntry, l1LanguageKey, l2LanguageKey);
		SpannableString privacyMessage;

		// When no span can be built, setText is skipped and the TextView keeps its layout text.
		privacyMessage = buildPrivacySpan(l2LanguageEntry);
		if (privacyMessage != null) {
			TextView shiftTargetUserL2 = findViewById(R.id.show_me_target_user_l2);
			shiftTargetUserL2.setText(privacyMessage);
			// LinkMovementMethod makes the ClickableSpan inside the text respond to taps.
			shiftTargetUserL2.setMovementMethod(LinkMovementMethod.getInstance());
		}

		privacyMessage = buildPrivacySpan(l1LanguageEntry);
		if (privacyMessage != null) {
			TextView shiftTargetUserL1 = findViewById(R.id.show_me_target_user_l1);
			shiftTargetUserL1.setText(privacyMessage);
			shiftTargetUserL1.setMovementMethod(LinkMovementMethod.getInstance());
		}

		acceptButton = findViewById(R.id.show_me_accept_button);
		cancelButton = findViewById(R.id.show_me_cancel_button);

		if (showMeFromButton) {
			acceptButton.setVisibility(View.GONE);
			cancelButton.setVisibility(View.GONE);
		} else {
			acceptButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finishWithResult(true);
				}
			});

			cancelButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					finishWithResult(false);
				}
			});
		}

		String acceptKey = "accept";
		// Both languages use the same keys; missing languages or translations fall back to fixed
		// English for L1 and Spanish for L2.
		String l1Accept = l1LanguageEntry != null && l1LanguageEntry.getTranslation(acceptKey) != null ? l1LanguageEntry.getTranslation(acceptKey) : "Accept";
		String l2Accept = l2LanguageEntry != null && l2LanguageEntry.getTranslation(acceptKey) != null ? l2LanguageEntry.getTranslation(acceptKey) : "Aceptar";
		// makeSubtitleSpan takes the L2 text first. Example: with both entries null, the call is
		// makeSubtitleSpan("Aceptar", "Accept").
		SpannableString acceptText = SpanTextUtils.makeSubtitleSpan(l2Accept, l1Accept);
		// The labels are set in both modes, even though the buttons are hidden in read-only mode.
		acceptButton.setText(acceptText);

		String cancelKey = "cancel";
		String l1Cancel = l1LanguageEntry != null && l1LanguageEntry.getTranslation(cancelKey) != null ? l1LanguageEntry.getTranslation(cancelKey) : "Cancel";
		String l2Cancel = l2LanguageEntry != null && l2LanguageEntry.getTranslation(cancelKey) != null ? l2LanguageEntry.getTranslation(cancelKey) : "Cancelar";
		SpannableString cancelText = SpanTextUtils.makeSubtitleSpan(l2Cancel, l1Cancel);
		cancelButton.setText(cancelText);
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
	 * Used for either language; returns null unless the language was found and both
	 * conversationPrivacy and conversationPrivacyLink translations exist.
	 */
	private SpannableString buildPrivacySpan(LanguageCatalogEntry languageEntry) {
		if (languageEntry == null) {
			return null;
		}
		final String privacyText = languageEntry.getTranslation("conversationPrivacy");
		final String privacyLinkText = languageEntry.getTranslation("conversationPrivacyLink");
		if (privacyText == null || privacyLinkText == null) {
			return null;
		}

		final String defaultUrl = AppConfig.getValue("sayhi_conditions_of_use_url");
		// Example: "de" gets sayhi_conditions_url_with_lang with [LANG] replaced by "de"; "nl"
		// gets sayhi_conditions_of_use_url.
		final String conditionsUrl = SUPPORTED_LANGUAGES.contains(languageEntry.getIso639Code()) ? AppConfig.getValue("sayhi_conditions_url_with_lang").replace("[LANG]", languageEntry.getIso639Code()) : defaultUrl;

		// The click handler captures conditionsUrl, so the link target is fixed when the span is
		// built; a tap logs an event and opens WebViewActivity with the privacy notice title.
		return SpanTextUtils.makeClickableSpan(privacyText, privacyLinkText, new ClickableSpan() {
			@Override
			public void onClick(View widget) {
				MetricsLogger.logEvent("Show Me.Terms and Conditions");
				Intent intent = new Intent(ShowMeActivity.this, WebViewActivity.class);
				intent.putExtra("toolbarTitle", getString(R.string.fragment_about_privacy_notice_title));
				intent.putExtra("url", conditionsUrl);
				startActivity(intent);
			}
		});
	}

}
