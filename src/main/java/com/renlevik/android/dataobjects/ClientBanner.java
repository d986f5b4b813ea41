/*
 * Describes one banner from the server and, through check, decides whether it may be shown. The
 * banner needs translated text for the device language and must target Android or any platform. It
 * must also fit its version window around the fixed version 5.0.20 and match the requested mode,
 * and callers can add tests for unused and cuts banners. Equality and hashing go by label alone,
 * so two copies with the same label count as one banner.
 */
package com.renlevik.android.dataobjects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;
import com.renlevik.android.sayhitranslate.SayHiPreferences;
import app.language.LanguageManager;

import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class ClientBanner implements Serializable {

    public static final int ANDROID_OS =	2;
    public static final int ALL_MODES =     -1;
    public static final int TAP_TO_TALK_MODE =	1;
    public static final int CONVERSATION_MODE =	2;
    public static final int IMAGE_MODE =	3;

    private static final long serialVersionUID = 2L;

    private boolean hasLink;
    private boolean shareLink;
    private boolean underlineLink;
    private String label;
    private String textCode;
    private String minVersionAndroid;
    private String maxVersionAndroid;
    private int bannerColor;
    private int closeColor;
    private int textColor;
    private int weight = 1;
    /**
     * os and mode default to -1, which check reads as any platform and any mode.
     */
    private int os = -1;
    private int mode = -1;
    private boolean cuts = false;

    // Compares the given version against the app version: 1 if newer, -1 if older, 0 if equal
    private int checkVersion(String fromVersion) {
        int toReturn = 0;
        String[] fromVersionParts = fromVersion.split("\\.");
        String[] toVersionParts = "5.0.20".split("\\.");
        int length = Math.max(fromVersionParts.length, toVersionParts.length);

        for(int x = 0; x < length; x++) {
            int fromValue = x < fromVersionParts.length ? Integer.parseInt(fromVersionParts[x]) : 0;
            int toValue = x < toVersionParts.length ? Integer.parseInt(toVersionParts[x]) : 0;
            if(fromValue > toValue) {
                toReturn = 1;
                break;
            } else if(fromValue < toValue) {
                toReturn = -1;
                break;
            }
        }

        return toReturn;
    }

    /**
     * Runs its tests in order and returns false at the first failure, so a null translation
     * rejects the banner before anything else. With minVersionAndroid "5.1" the version check
     * gives 1 and the banner is rejected; a null or empty version bound skips its test.
     */
    public boolean check(int forMode, boolean checkUsed, boolean checkCuts) {
        if(getText() == null) {
            return false;
        }
        if(os != -1 && os != ANDROID_OS) {
            return false;
        }
        if(minVersionAndroid != null && minVersionAndroid.length() > 0) {
            if(checkVersion(minVersionAndroid) > 0) {
                // Minimum needed version is above the app version; reject this item
                return false;
            }
        }
        if(maxVersionAndroid != null && maxVersionAndroid.length() > 0) {
            if(checkVersion(maxVersionAndroid) < 0) {
                // Max version is lower than the app version; reject this item
                return false;
            }
        }
        if(mode != ALL_MODES && forMode != mode) {
            return false;
        }
        // Used labels come from stored preferences, so the result can change between calls for the
        // same banner.
        if(checkUsed && SayHiPreferences.getUsedBanners().contains(label)) {
            // Already been used; reject
            return false;
        }
        // With checkCuts set, only banners flagged with cuts pass.
        if(checkCuts && !cuts) {
            return false;
        }

        return true;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (!(obj instanceof ClientBanner)) {
            return false;
        }
        ClientBanner banner = (ClientBanner) obj;
        return getLabel().equals(banner.getLabel());
    }

    @Override
    public int hashCode() {
        return label != null ? label.hashCode() : 0;
    }

    public int getBannerColor() {
        return bannerColor;
    }

    public int getCloseColor() {
        return closeColor;
    }

    public String getLabel() {
        return label;
    }

    public String getMaxVersionAndroid() {
        return maxVersionAndroid;
    }

    public String getMinVersionAndroid() {
        return minVersionAndroid;
    }

    public int getMode() {
        return mode;
    }

    public int getOs() {
        return os;
    }

    /**
     * Looks textCode up in the device language's translations on every call, so the text follows
     * the current device language instead of a stored value.
     */
    public String getText() {
        return LanguageManager.findLanguage(LanguageManager.getDeviceLanguage()).getTranslation(textCode);
    }

    public String getTextCode() {
        return textCode;
    }

    public int getTextColor() {
        return textColor;
    }

    public int getWeight() {
        return weight;
    }

    public boolean isCuts() {
        return cuts;
    }

    public boolean isHasLink() {
        return hasLink;
    }

    public boolean isShareLink() {
        return shareLink;
    }

    public boolean isUnderlineLink() {
        return underlineLink;
    }

    public static long getSerialversionuid() {
        return serialVersionUID;
    }
}
