/*
 * Asks for notification permission during onboarding. Opening the screen saves the Notifications
 * state. The next button marks onboarding complete and requests POST_NOTIFICATIONS, or opens the
 * main activity at once if it is already granted. After the system dialog, the real grant state is
 * logged and the main activity opens whatever the answer.
 */
package com.renlevik.android.sayhitranslate.onboarding;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.metrics.MetricsLogger;

import com.renlevik.android.sayhitranslate.SayHiPreferences;
import com.renlevik.android.sayhitranslate.MainActivity;
import com.renlevik.android.sayhitranslate.R;
import com.renlevik.android.utils.OnboardingState;

import java.util.HashMap;

public class OnboardingNotificationsActivity extends AppCompatActivity
{

    /**
     * Request code 2. The request is made only when the check reports the permission as not
     * granted; otherwise MainActivity opens at once.
     */
    private void requestNotificationPermission(){

        // notifications permission request
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED) {
            // Request the POST_NOTIFICATIONS permission
            ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.POST_NOTIFICATIONS},
                    2
            );
        } else {
            startActivity(new Intent(getApplicationContext(), MainActivity.class));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d("OnboardingNotifActivity", "OnboardingNotificationsActivity onCreate() called");

        setContentView(R.layout.activity_onboarding_notifications);

        // Change how animation moves based on language directionality
        if(getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_LTR){
            overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        }
        else{
            overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
        }

        // Field handling for next button and other click callbacks
        SayHiPreferences.setOnboardingState(OnboardingState.Notifications);

        Button nextButton = findViewById(R.id.nextBtn);

        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Completion is saved before the request, so a denial still ends onboarding.
                SayHiPreferences.setOnboardingState(OnboardingState.Complete);
                requestNotificationPermission();
            }
        });

        MetricsLogger.logScreen("Onboarding Notifications Permissions");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        boolean notificationsAllowed = false;
        for(int i = 0; i < permissions.length; i++) {
            Log.d("OnboardingNotifActivity", permissions[i]+" = "+(grantResults[i] == PackageManager.PERMISSION_GRANTED));
        }

        // The system is asked for the current grant instead of reading grantResults, so the logged
        // success value matches the real permission state.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) {
            notificationsAllowed = true;
        } else {
            notificationsAllowed = false;
        }

        HashMap<String, String> attributeMap = new HashMap<>();
        attributeMap.put("success", MetricsLogger.boolToString(notificationsAllowed));

        MetricsLogger.logEventWithAttributes("Onboarding Notifications Permission Request", attributeMap);
        // The main activity opens whether or not the user granted the permission.
        final Intent intent = new Intent(getApplicationContext(), MainActivity.class);
        startActivity(intent);
    }

}
