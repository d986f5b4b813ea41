/*
 * Ordered onboarding steps, stored by constant name; fromValue restores one and maps null or any
 * unmatched text to Begin.
 */
package com.renlevik.android.utils;

/**
 * The onboarding step a user has reached; stored by its name.
 */
public enum OnboardingState {
    Begin, Conditions, NativeLanguage, Microphone, Notifications, Complete;

    /** Inverse of toString(); an unknown value starts onboarding over. */
    public static OnboardingState fromValue(String value) {
        for (OnboardingState state : values()) {
            // The match is exact and case-sensitive.
            if (state.toString().equals(value)) {
                return state;
            }
        }
        return Begin;
    }
}
