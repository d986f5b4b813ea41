/*
 * Public static fields name the activity classes for each onboarding step and for the main screen.
 * Two helpers build an AlertDialog with a single positive button from string resource ids. The
 * fields are non-final, so any code can reassign them at run time.
 */
package com.renlevik.android.utils;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import com.renlevik.android.sayhitranslate.MainActivity;
import com.renlevik.android.sayhitranslate.R;
import com.renlevik.android.sayhitranslate.onboarding.OnboardingActivity;
import com.renlevik.android.sayhitranslate.onboarding.OnboardingConditionsActivity;
import com.renlevik.android.sayhitranslate.onboarding.OnboardingMicrophoneActivity;
import com.renlevik.android.sayhitranslate.onboarding.OnboardingNativeLanguageActivity;
import com.renlevik.android.sayhitranslate.onboarding.OnboardingNotificationsActivity;

/**
 * The screens each onboarding step opens, and simple alert dialogs.
 */
public class DialogHelper {

    public static Class<?> onboardingClass = OnboardingActivity.class;
    public static Class<?> conditionsClass = OnboardingConditionsActivity.class;
    public static Class<?> nativeLanguageClass = OnboardingNativeLanguageActivity.class;
    public static Class<?> microphoneClass = OnboardingMicrophoneActivity.class;
    public static Class<?> notificationsClass = OnboardingNotificationsActivity.class;
    public static Class<?> mainActivityClass = MainActivity.class;

    public static void showAlert(int titleRes, int bodyRes, Activity activity) {
        // Skips a null or finishing activity, since attaching a dialog window to an activity that
        // is going away can fail.
        if (activity != null && !activity.isFinishing()) {
            // With a null listener, the positive button only dismisses the dialog.
            new AlertDialog.Builder(activity).setTitle(titleRes).setMessage(bodyRes)
                    .setPositiveButton(R.string.alert_btn_positive, null).show();
        }
    }

    public static void showMessage(int messageRes, Activity activity) {
        if (activity != null && !activity.isFinishing()) {
            new AlertDialog.Builder(activity).setMessage(messageRes)
                    .setPositiveButton(R.string.alert_btn_positive, null).show();
        }
    }
}
