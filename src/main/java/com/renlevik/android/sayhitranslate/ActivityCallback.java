package com.renlevik.android.sayhitranslate;

import com.renlevik.android.sayhitranslate.image.LanguageSelection;

/**
 * Requests to the host activity to close the language selector or to open the primary or the
 * secondary one, fromOtherSelector being true when the other selector is open.
 */
public interface ActivityCallback {

    void closeLanguageSelector(boolean fromSelector);

    void openSecondaryLanguageSelector(boolean fromOtherSelector, LanguageSelection primaryCallback, LanguageSelection secondaryCallback);

    void openPrimaryLanguageSelector(boolean fromOtherSelector, LanguageSelection primaryCallback, LanguageSelection secondaryCallback);
}
