/*
 * Handles the notification permission step of onboarding. Opening it records the Notifications
 * onboarding state, and Next records Complete before asking for POST_NOTIFICATIONS. If the
 * permission is already granted, MainActivity is opened at once. Otherwise the system dialog's
 * result callback logs the outcome and then opens MainActivity, so the user moves on whether or
 * not the permission was granted.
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
import com.renlevik.android.utils.OnboardingState;

import java.util.HashMap;

public class OnboardingNotificationsActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d("OnboardingNotifActivity", "OnboardingNotificationsActivity onCreate() called");

        MetricsLogger.logEvent("Show Onboarding Notifications Permissions");

        // Set up activity animations
        setContentView(R.layout.activity_onboarding_notifications);
        // The slide direction is mirrored for right-to-left layouts, matching the other onboarding
        // steps.
        if (getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_LTR) {
            overridePendingTransition(R.anim.slide_in_from_right,
                    R.anim.slide_out_to_left);
        } else {
            overridePendingTransition(R.anim.slide_in_from_left,
                    R.anim.slide_out_to_right);
        }

        // Record progress
        SayHiPreferences.setOnboardingState(OnboardingState.Notifications);

        Button nextButton= findViewById(R.id.nextBtn);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Record progress
                SayHiPreferences.setOnboardingState(OnboardingState.Complete);
                requestNotificationPermission();
            }
        });
    }


    /////////////////////////////////////////////////
    // Notification permissions handling

    private void requestNotificationPermission() {
        // When the permission is already granted, no dialog is shown and the main screen opens
        // directly.
        if (ContextCompat.checkSelfPermission(OnboardingNotificationsActivity.this, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            // Permission is not granted
            ActivityCompat.requestPermissions(OnboardingNotificationsActivity.this,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    2);
        } else {
            startActivity(new Intent(getApplicationContext(), MainActivity.class));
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
            // Each permission is logged next to the grantResults entry at the same index.
            Log.d("OnboardingNotifActivity", perm+ " = "+ (grantResults[i++]== PackageManager.PERMISSION_GRANTED));
        }

        // Determine whether permission was granted, regardless of method
        Boolean success = ContextCompat.checkSelfPermission(OnboardingNotificationsActivity.this,
                Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED;

        HashMap<String, String> analyticsParams= new HashMap<>();
        analyticsParams.put("success", MetricsLogger.boolToString(success));
        MetricsLogger.logEventWithAttributes("Onboarding Notifications Permission Request", analyticsParams);

        Intent intent;
        // MainActivity is opened whatever the result; the grant outcome only feeds the analytics
        // event above.
        intent = new Intent(getApplicationContext(), MainActivity.class);

        // Launch approriate intent
        startActivity(intent);
    }
}
