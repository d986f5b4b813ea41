/*
 * Shows the conditions-of-use screen. The body texts carry links that open the voice FAQ and the
 * conditions page in WebViewActivity. Tapping continue records acceptance and then moves to the
 * microphone permission screen or the main screen, saving the matching onboarding state. An
 * incoming share intent is passed on to that next screen so shared content is not lost during
 * onboarding.
 */
package com.renlevik.android.sayhitranslate.onboarding;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.metrics.MetricsLogger;

import com.renlevik.android.sayhitranslate.SayHiPreferences;
import com.renlevik.android.sayhitranslate.R;
import com.renlevik.android.sayhitranslate.WebViewActivity;
import com.renlevik.android.utils.AppConfig;
import com.renlevik.android.utils.DialogHelper;
import com.renlevik.android.utils.OnboardingState;
import com.renlevik.android.utils.SpanTextUtils;

public class OnboardingConditionsActivity extends AppCompatActivity
{
    private TextView body2View;
    private TextView body3View;

    /**
     * Picks the next screen, saves the onboarding state to match it, and finishes this activity so
     * back cannot return here.
     */
    private void openNextScreen(){
        final Intent intent;

        // check if we need to go to permissions screen
        if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) && (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED)) {
            SayHiPreferences.setOnboardingState(OnboardingState.Microphone);
            intent = new Intent(getApplicationContext(), DialogHelper.microphoneClass);
        } else {
            SayHiPreferences.setOnboardingState(OnboardingState.Complete);
            intent = new Intent(getApplicationContext(), DialogHelper.mainActivityClass);
        }

        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // check for an incoming intent and pass it along with the next intent if necessary
        Intent inboundIntent = getIntent();
        String action = inboundIntent.getAction();
        String type = inboundIntent.getType();
        // Only a share (SEND or SEND_MULTIPLE) with a non-null MIME type is forwarded. Its action,
        // type and all extras are copied onto the next intent.
        if (Intent.ACTION_SEND.equals(action) ||
                Intent.ACTION_SEND_MULTIPLE.equals(action)){
            if (type != null){
                intent.setAction(action);
                intent.setType(type);
                intent.putExtras(inboundIntent.getExtras());
            }
        }

        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_onboarding_conditions);
        Log.d("OnboardConditionsActvty", "OnboardingConditionsActivity onCreate() called");

        //field handling for next button and other click callbacks---------------------------------
        Intent faqIntent = new Intent(this, WebViewActivity.class);

        faqIntent.putExtra("toolbarTitle", getString(R.string.fragment_about_conditions_of_use_title));
        faqIntent.putExtra("url", AppConfig.getValue("sayhi_conditions_of_use_url"));

        Button continueButton = findViewById(R.id.continue_button);
        // Acceptance is saved before navigating, so the choice is stored even though this activity
        // finishes right away.
        continueButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SayHiPreferences.setConditionsAccepted(true);
                MetricsLogger.logEvent("Accepted FTE");
                openNextScreen();
            }
        });


        // Body text 2
        body2View = findViewById(R.id.fte_body_2);

        // Opens the voice FAQ page, whose URL comes from AppConfig, without leaving onboarding;
        // this activity stays on the back stack.
        ClickableSpan fte2Callback = new ClickableSpan() {
            @Override
            public void onClick(View linkView) {
                MetricsLogger.logEvent("Onboarding.FAQ Voice");
                final Intent intent = new Intent(OnboardingConditionsActivity.this, WebViewActivity.class);
                intent.putExtra("toolbarTitle", getString(R.string.faq_fragment_title));
                intent.putExtra("url", AppConfig.getValue("sayhi_faq_voice_url"));
                startActivity(intent);
            }
        };

        // Generate clickable body 2 text
        CharSequence body2Text = SpanTextUtils.makeClickableSpan(
                getString(R.string.onboarding_conditions_body_2),
                getString(R.string.onboarding_conditions_body_2_link),
                fte2Callback);
        body2View.setText(body2Text);
        // LinkMovementMethod is what passes taps on ClickableSpans to their onClick. Without it
        // the linked text would not respond.
        body2View.setMovementMethod(LinkMovementMethod.getInstance());

        // Body text 3
        body3View = findViewById(R.id.fte_body_3);

        ClickableSpan fte3Callback = new ClickableSpan() {
            @Override
            public void onClick(View linkView) {
                MetricsLogger.logEvent("Onboarding.Terms and Conditions");
                final Intent intent = new Intent(OnboardingConditionsActivity.this, WebViewActivity.class);
                intent.putExtra("toolbarTitle", getString(R.string.fragment_about_conditions_of_use_title));
                intent.putExtra("url", AppConfig.getValue("sayhi_conditions_of_use_url"));
                startActivity(intent);
            }
        };

        // Generate clickable body 3 text
        CharSequence body3Text = SpanTextUtils.makeClickableSpan(
                getString(R.string.onboarding_conditions_body_3),
                getString(R.string.onboarding_conditions_body_3_link),
                fte3Callback);
        body3View.setText(body3Text);
        body3View.setMovementMethod(LinkMovementMethod.getInstance());

        MetricsLogger.logScreen("Onboarding Conditions");
    }

}
