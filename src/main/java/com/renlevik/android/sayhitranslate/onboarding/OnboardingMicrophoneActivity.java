/*
 * Asks for microphone permission during onboarding. Opening the screen saves the Microphone state.
 * Both buttons then mark onboarding complete: next requests RECORD_AUDIO, later skips it. Every
 * path ends in openNextScreen, which opens the main activity with any incoming share intent
 * forwarded.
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
import com.renlevik.android.sayhitranslate.R;
import com.renlevik.android.utils.DialogHelper;
import com.renlevik.android.utils.OnboardingState;

import java.util.HashMap;

public class OnboardingMicrophoneActivity extends AppCompatActivity
{
    /**
     * Always opens the main activity. It copies a share action, type and extras when the inbound
     * intent is SEND or SEND_MULTIPLE with a type, then finishes this screen.
     */
    private void openNextScreen(){
        final Intent intent = new Intent(getApplicationContext(), DialogHelper.mainActivityClass);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // check for an incoming intent and pass it along with the next intent if necessary
        Intent inboundIntent = getIntent();
        String action = inboundIntent.getAction();
        String type = inboundIntent.getType();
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

    /**
     * Request code 1. The result handler does not check the code. An already granted permission
     * opens the next screen at once.
     */
    private void requestMicrophonePermission(){

        // main permission request
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED){
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
        } else {
            openNextScreen();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d("OnboardingMicActivity", "OnboardingMicrophoneActivity onCreate() called");

        setContentView(R.layout.activity_onboarding_microphone);

        // change how animation moves based on language directionality
        if(getResources().getConfiguration().getLayoutDirection()==View.LAYOUT_DIRECTION_LTR){
            overridePendingTransition(R.anim.slide_in_from_right, R.anim.slide_out_to_left);
        }
        else{
            overridePendingTransition(R.anim.slide_in_from_left, R.anim.slide_out_to_right);
        }

        //field handling for next button and other click callbacks---------------------------------
        SayHiPreferences.setOnboardingState(OnboardingState.Microphone);

        Button nextButton = findViewById(R.id.nextBtn);

        nextButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Completion is saved before the request, so onboarding counts as finished even if
                // the user denies or the dialog is dismissed.
                SayHiPreferences.setOnboardingState(OnboardingState.Complete);
                requestMicrophonePermission();
            }
        });

        Button updateLaterButton = findViewById(R.id.laterBtn);

        updateLaterButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                SayHiPreferences.setOnboardingState(OnboardingState.Complete);
                openNextScreen();
            }
        });

        MetricsLogger.logScreen("Onboarding Microphone Permissions");
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults){
        boolean microphoneAllowed = false;
        for(int i = 0; i < permissions.length; i++) {
            Log.d("OnboardingMicActivity", permissions[i]+" = "+(grantResults[i] == PackageManager.PERMISSION_GRANTED));
        }

        // The grant is read again from the system instead of grantResults. The logged success
        // value is the real permission state, even if the result arrays are empty.
        if(ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            microphoneAllowed = true;
        } else {
            microphoneAllowed = false;
        }

        HashMap<String, String> attributeMap = new HashMap<>();
        attributeMap.put("success", MetricsLogger.boolToString(microphoneAllowed));

        MetricsLogger.logEventWithAttributes("Onboarding Microphone Permission Request", attributeMap);
        // The main screen opens whatever the answer, so a denial does not block the user.
        openNextScreen();
    }
}
