/*
 * Handles the microphone permission step of onboarding. Opening it records the Microphone
 * onboarding state. Both buttons record Complete before leaving: Next asks for RECORD_AUDIO if it
 * is not yet granted, and Later skips the request. Every path ends in proceedToNextScreen, which
 * opens the main activity and finishes this one, whatever the outcome of the permission request.
 */
package com.renlevik.android.sayhitranslate;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.appcompat.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import app.metrics.MetricsLogger;
import com.renlevik.android.utils.DialogHelper;
import com.renlevik.android.utils.OnboardingState;

import java.util.HashMap;

public class OnboardingMicrophoneActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("OnboardingMicActivity", "OnboardingMicrophoneActivity onCreate() called");

        MetricsLogger.logEvent("Show Onboarding Microphone Permissions");

        // Set up activity animations
        setContentView(R.layout.activity_onboarding_microphone);
        // The slide direction is mirrored for right-to-left layouts, so the new screen always
        // comes in from the side where reading continues.
        if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_LTR) {
            overridePendingTransition(R.anim.slide_in_from_right,
                    R.anim.slide_out_to_left);
        } else {
            overridePendingTransition(R.anim.slide_in_from_left,
                    R.anim.slide_out_to_right);
        }

        // Record progress
        SayHiPreferences.setOnboardingState(OnboardingState.Microphone);

        Button nextButton= findViewById(R.id.nextBtn);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Record progress
                SayHiPreferences.setOnboardingState(OnboardingState.Complete);
                requestRecordAudioPermission();
            }
        });

        Button laterButton= findViewById(R.id.laterBtn);
        laterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Record progress
                SayHiPreferences.setOnboardingState(OnboardingState.Complete);
                proceedToNextScreen();
            }
        });
    }


    /////////////////////////////////////////////////
    // Microphone permissions handling

    private void requestRecordAudioPermission() {
        // If the permission is already granted, no system dialog is shown and the user goes
        // straight on.
        if (ContextCompat.checkSelfPermission(OnboardingMicrophoneActivity.this, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            ActivityCompat.requestPermissions(OnboardingMicrophoneActivity.this,
                    new String[]{Manifest.permission.RECORD_AUDIO},
                    1);
        } else {
            proceedToNextScreen();
        }
    }

    /**
     * Callback for the result from requesting permissions.
     *
     * @see {Activity#onRequestPermissionsResult(int, String[], int[])}
     *      {AppCompatActivity#onRequestPermissionsResult(int, String[], int[])}
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        int i= 0;
        for (String perm: permissions) {
            // grantResults is read at the same index as permissions, so each logged line pairs a
            // permission with its own result.
            Log.d("OnboardingMicActivity", perm+ " = "+ (grantResults[i++]== PackageManager.PERMISSION_GRANTED));
        }

        // Determine whether permission was granted, regardless of method
        Boolean success = ContextCompat.checkSelfPermission(OnboardingMicrophoneActivity.this,
                Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;

        HashMap<String, String> analyticsParams= new HashMap<>();
        analyticsParams.put("success", MetricsLogger.boolToString(success));
        MetricsLogger.logEventWithAttributes("Onboarding Microphone Permission Request", analyticsParams);

        // The user goes on to the main screen whether or not the permission was granted; the
        // outcome is only logged.
        proceedToNextScreen();
    }

    private void proceedToNextScreen() {
        Intent intent;
        intent = new Intent(getApplicationContext(), DialogHelper.mainActivityClass);
        // CLEAR_TOP together with finish() keeps onboarding screens off the back stack under the
        // main activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // Launch approriate intent and finish this one
        startActivity(intent);
        finish();
    }
}
