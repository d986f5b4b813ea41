package com.renlevik.android.sayhitranslate;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import com.renlevik.android.adapters.NativeLanguageAdapter;
import com.renlevik.android.analytics.AnalyticsTracker;
import com.renlevik.android.utils.NavigationTargets;
import com.renlevik.android.utils.OnboardingStep;

/**
 * Lets the user pick a native language. The next screen depends on whether microphone access is
 * already granted.
 */
public class OnboardingNativeLanguageActivity extends AppCompatActivity {

    private Context context= null;
    private RecyclerView languageList= null;
    private NativeLanguageAdapter languageAdapter= null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("OnboardNativeLangActvty", "OnboardingNativeLanguageActivity onCreate() called");
        AnalyticsTracker.logEvent("OnboardNativity.onCreate");

        // Set up activity animations
        setContentView(R.layout.activity_onboarding_native_language);
        if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_LTR) {
            overridePendingTransition(R.anim.slide_in_from_right,
                    R.anim.slide_out_to_left);
        } else {
            overridePendingTransition(R.anim.slide_in_from_left,
                    R.anim.slide_out_to_right);
        }

        // Record progress
        OnboardingStepTracker.setOnboardingStep(OnboardingStep.NativeLanguage);

        context= getApplicationContext();


        /////////////////////////////////////////////////
        // Initialize language list
        languageList= findViewById(R.id.native_language_list);
        // Adapter changes never resize the list itself.
        languageList.setHasFixedSize(true);
        languageList.setFocusable(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        languageList.setLayoutManager(layoutManager);
        languageList.setNestedScrollingEnabled(false);

        languageAdapter = new NativeLanguageAdapter(context);
        // If the adapter fails, the screen is skipped. onCreate still goes on to wire the button
        // on the finishing activity.
        if (languageAdapter.initialize()) {
            languageList.setAdapter(languageAdapter);
        } else {
            Log.e("OnboardNativeLangActvty", "Error initializing nativity selector adapter");
            navigateToNextScreen();
        }

        /////////////////////////////////////////////////
        // Set action for Next button
        Button nextButton= findViewById(R.id.nextBtn);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AnalyticsTracker.logEvent("OnboardNativity.NextButton");

                // Any failure to read or save the choice is logged and swallowed, so Next always
                // leads on.
                try {
                    String nativityLabel= languageAdapter.getSelectedLanguage();
                    // The same label is stored as both the native language and the current
                    // language.
                    OnboardingStepTracker.setNativeLanguage(nativityLabel);
                    OnboardingStepTracker.setLanguage(nativityLabel);
                    AnalyticsTracker.logEvent("OnboardNativity.SaveLang.Success");
                } catch (Exception e) {
                    Log.e("OnboardNativeLangActvty", "Error saving nativity selection");
                    AnalyticsTracker.logEvent("OnboardNativity.SaveLang.Failure");
                }

                navigateToNextScreen();
            }
        });
    }

    private void navigateToNextScreen() {
        Intent intent;

        // On Marshmallow or later: If microphone permission is not granted
        if ((Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) &&
                (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) !=
                PackageManager.PERMISSION_GRANTED)) {

            // Record progress
            OnboardingStepTracker.setOnboardingStep(OnboardingStep.Microphone);
            intent= new Intent(getApplicationContext(), NavigationTargets.microphoneOnboardingActivity);
        // Otherwise: Safe to assume that we can go home.
        } else {
            // Record progress
            OnboardingStepTracker.setOnboardingStep(OnboardingStep.Complete);
            intent= new Intent(getApplicationContext(), NavigationTargets.homeActivity);
        }

        // NEW_TASK with CLEAR_TOP plus finish() keeps this screen off the back stack.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
