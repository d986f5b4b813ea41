/*
 * Shows a blocking screen with two actions: one opens the store URL supplied by the base class,
 * and the other starts a support email built from string resources. Both actions log a metrics
 * event, and back presses are ignored so the screen does not close on back.
 */
package com.renlevik.android.sayhitranslate;

import android.os.Bundle;
import android.util.Log;
import android.view.View;

import app.metrics.MetricsLogger;

public class RequiredUpdateActivity extends BaseActivity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.d("RequiredUpdateActivity", "in RequiredUpdateActivity::onCreate()");

		setContentView(R.layout.activity_required_update);

		findViewById(R.id.requiredUpdateUpdateButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MetricsLogger.logEvent("Required Update.Update");
				String url = getAppStoreRateUrl();
				// When the base class returns no URL, the tap only logs the event.
				if(url != null) {
					openUri(url);
				}
			}
		});

		findViewById(R.id.requiredUpdateEmailSupportButton).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MetricsLogger.logEvent("RequiredUpdate.Support");
				sendEmailRes(R.string.sayhi_support_email_address, R.string.sayhi_support_email_subject, R.string.sayhi_support_email_body);
			}
		});

		MetricsLogger.logScreen("RequiredUpdate");
	}
	
	@Override
	public void onBackPressed() {
		// suppress back press
	}
}
