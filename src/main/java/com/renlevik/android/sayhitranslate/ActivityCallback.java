package com.renlevik.android.sayhitranslate;

import com.renlevik.android.sayhitranslate.image.LanguageSelection;

/**
 * Callbacks for on/off state and for language pair changes or updates.
 */
public interface ActivityCallback {

    void onStateChanged(boolean isOn);

    void onPairChanged(boolean isDeviceMonoLingual, LanguageSelection fromLang, LanguageSelection toLang);

    void onPairUpdated(boolean isDeviceMonoLingual, LanguageSelection fromLang, LanguageSelection toLang);
}
