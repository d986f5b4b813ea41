/*
 * Lets the user pick a native language during onboarding. The list is shown through
 * NativityAdapter. Next saves the chosen code as both the native and the primary language, then
 * navigateToNextScreen moves on. It picks the microphone step when the system grants permissions
 * at run time (API above LOLLIPOP_MR1) and RECORD_AUDIO is missing, and the main activity
 * otherwise. The onboarding state is recorded when the screen opens and again to match the screen
 * being launched.
 */
package com.renlevik.android.sayhitranslate;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import app.conversation.chat.NativityAdapter;
import app.metrics.MetricsLogger;
import com.renlevik.android.utils.DialogHelper;
import com.renlevik.android.utils.OnboardingState;

public class OnboardingNativeLanguageActivity extends AppCompatActivity {

    private Context context= null;
    private RecyclerView languageList= null;
    private NativityAdapter languageAdapter= null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("OnboardNativeLangActvty", "OnboardingNativeLanguageActivity onCreate() called");
        MetricsLogger.logEvent("OnboardNativity.onCreate");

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
        SayHiPreferences.setOnboardingState(OnboardingState.NativeLanguage);

        // The application context, not the activity, is handed to the adapter.
        context= getApplicationContext();


        /////////////////////////////////////////////////
        // Initialize language list
        languageList= findViewById(R.id.native_language_list);
        // The list is told its size will not change with its contents, cannot take focus and does
        // not take part in nested scrolling, so it scrolls as one block with the layout around it.
        languageList.setHasFixedSize(true);
        languageList.setFocusable(false);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        languageList.setLayoutManager(layoutManager);
        languageList.setNestedScrollingEnabled(false);

        languageAdapter = new NativityAdapter(context);
        // If the adapter could not load its data, the step is skipped entirely and the user moves
        // on without choosing a language.
        if (languageAdapter.isInitialized()) {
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
                MetricsLogger.logEvent("OnboardNativity.NextButton");

                try {
                    // Both preferences get the same code, and any exception while reading or
                    // saving it is logged without stopping navigation, which runs either way.
                    String nativityLabel= languageAdapter.getSelectedLanguageCode();
                    SayHiPreferences.setNativeLanguage(nativityLabel);
                    SayHiPreferences.setPrimaryLanguage(nativityLabel);
                    MetricsLogger.logEvent("OnboardNativity.SaveLang.Success");
                } catch (Exception e) {
                    Log.e("OnboardNativeLangActvty", "Error saving nativity selection");
                    MetricsLogger.logEvent("OnboardNativity.SaveLang.Failure");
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
            SayHiPreferences.setOnboardingState(OnboardingState.Microphone);
            intent= new Intent(getApplicationContext(), DialogHelper.microphoneClass);
        // Otherwise: Safe to assume that we can go home.
        } else {
            // Record progress
            SayHiPreferences.setOnboardingState(OnboardingState.Complete);
            intent= new Intent(getApplicationContext(), DialogHelper.mainActivityClass);
        }

        // CLEAR_TOP together with finish() keeps this screen off the back stack of the next one.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }
}
