/*
 * Lets a new user pick a native language from a RecyclerView list backed by NativityAdapter. On
 * next, the chosen code is saved as both the native and the primary language. The app then moves
 * to the microphone permission screen if recording still needs a runtime grant, or to the main
 * activity. Entering the screen saves the NativeLanguage onboarding state. If the adapter fails to
 * initialise, the screen is skipped.
 */
package com.renlevik.android.sayhitranslate.onboarding;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.conversation.chat.NativityAdapter;
import app.metrics.MetricsLogger;

import com.renlevik.android.sayhitranslate.SayHiPreferences;
import com.renlevik.android.sayhitranslate.R;
import com.renlevik.android.utils.DialogHelper;
import com.renlevik.android.utils.OnboardingState;

public class OnboardingNativeLanguageActivity extends AppCompatActivity
{
    private Context context = null;
    private RecyclerView languageList = null;
    private NativityAdapter languageAdapter = null;

    /**
     * It uses the same routing as the conditions screen (microphone screen when API > 22 and
     * RECORD_AUDIO is not granted, otherwise main), but no share intent is forwarded.
     */
    private void goToNextScreen(){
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
        startActivity(intent);
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d("OnboardNativeLangActvty", "OnboardingNativeLanguageActivity onCreate() called");

        setContentView(R.layout.activity_onboarding_native_language);

        // change how animation moves based on language directionality
        if(getResources().getConfiguration().getLayoutDirection()==View.LAYOUT_DIRECTION_LTR){
            overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        }
        else{
            overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
        }

        // record that the app moved into the native language selection process
        SayHiPreferences.setOnboardingState(OnboardingState.NativeLanguage);

        // initialize adapter
        this.context = getApplicationContext();
        this.languageList = findViewById(R.id.native_language_list);
        // The list is not focusable and does not take part in nested scrolling, so it scrolls as
        // part of the enclosing layout. setHasFixedSize lets it skip re-measuring when the items
        // change.
        languageList.setHasFixedSize(true);
        languageList.setFocusable(false);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        languageList.setLayoutManager(layoutManager);
        languageList.setNestedScrollingEnabled(false);

        this.languageAdapter = new NativityAdapter(context);
        // An adapter that did not initialise is never attached. The user is sent on at once, with
        // no language saved by this screen.
        if(languageAdapter.isInitialized()) {
            this.languageList.setAdapter(languageAdapter);
        }
        else{
            Log.e("OnboardNativeLangActvty", "Error initializing nativity selector adapter");
            goToNextScreen();
        }

        //field handling for next button and other click callbacks---------------------------------
        Button nextButton = findViewById(R.id.nextBtn);

        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                MetricsLogger.logEvent("Onboarding Native Language Picker Next");

                // If reading the selection or saving it throws, the error is logged as a failure
                // event and navigation still goes ahead. The languages may then stay unset.
                try {
                    String nativeLanguageCode = languageAdapter.getSelectedLanguageCode();

                    // set native and primary language
                    SayHiPreferences.setNativeLanguage(nativeLanguageCode);
                    SayHiPreferences.setPrimaryLanguage(nativeLanguageCode);
                    MetricsLogger.logEvent("Onboarding Native Language.SaveLang.Success");
                } catch (Exception e) {
                    Log.e("OnboardNativeLangActvty", "Error saving nativity selection");
                    MetricsLogger.logEvent("Onboarding Native Language.SaveLang.Failure");
                }

                goToNextScreen();
            }
        });

        MetricsLogger.logScreen("Onboarding Native Language Picker");
    }
}
