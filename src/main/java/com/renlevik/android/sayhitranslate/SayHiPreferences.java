/*
 * Stores small app settings in one static SharedPreferences instance, mostly as getter and setter
 * pairs keyed by fixed strings, each getter returning a fallback when its key was never written.
 * setPreferences must run before the other calls: most getters dereference the field directly, and
 * getEditor builds its shared editor from it on first use. Each setter that persists a value
 * writes through that one cached editor and then calls apply, so in-memory values change at once
 * while the disk write happens later. Some fallbacks come from the device, such as the locale for
 * the primary language and camera and Play Services checks for image translation.
 */
package com.renlevik.android.sayhitranslate;

import android.content.Context;
import android.content.SharedPreferences;
import android.hardware.camera2.CameraManager;
import android.util.Log;

import app.language.LanguageManager;
import app.metrics.MetricsLogger;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.renlevik.android.networking.image.TextRecognitionResponse;
import com.renlevik.android.utils.LanguageCatalogEntry;
import com.renlevik.android.utils.OnboardingState;
import com.renlevik.android.utils.PlayServicesUtils;

import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

// Manage persistent storage of small data elements

public class SayHiPreferences
{
    public static final Float DEFAULT_SPEED = new Float(1.6);

    /**
     * Set only through setPreferences and null until then; reads that use it then throw
     * NullPointerException, except the two methods that check for null first.
     */
    protected static SharedPreferences preferences = null;
    /**
     * Created lazily by getEditor from whatever preferences holds at that first call and reused
     * afterwards, so one editor collects the puts of all setters; setPreferences does not replace
     * it.
     */
    protected static SharedPreferences.Editor editor = null;

    /**
     * Fallback for getPrimaryLanguage when nothing is stored and the device locale matches no
     * catalog entry; changeable at runtime through setDefaultPrimaryLanguage.
     */
    protected static String defaultPrimaryLanguage = "eng-usa";
    /**
     * Fallback for getSecondaryLanguage when nothing is stored; unlike the primary language it is
     * never derived from the locale.
     */
    protected static String defaultSecondaryLanguage = "jpn-jpn";
    /**
     * Both image-language fallbacks start null, so the image language getters return null until a
     * key is stored.
     */
    protected static String defaultImageInputLanguage = null;
    protected static String defaultImageOutputLanguage = null;
    protected static String defaultDeprecationDate = "2024-09-05";

    /**
     * Matched against language-country strings built in isLearnMenuAvailable, such as "en-US" for
     * Locale.US.
     */
    private static final List<String> learnMenuUnavailableLocales =
            Arrays.asList("en-US", "pt-BR", "pt-rBR");

    /**
     * Only logs when setPreferences has not run and still returns null, leaving the caller to fail
     * on the dereference; synchronized on the class together with setPreferences.
     */
    protected static synchronized SharedPreferences getPreferences() {
        if (preferences == null) {
            Log.e("SayHiPreferencesFactory", "Shared Preferences must be initialized before being accessed");
        }
        return preferences;
    }

    public static void setUseFemaleVoice(String language, boolean female) {
        getEditor().putBoolean("useFemale-"+language, female);
        getEditor().apply();
    }

    /**
     * The speed is kept per language and per voice gender, e.g. language "eng-usa" with female
     * true is stored under "voiceSpeed-eng-usa-female"; getVoiceSpeed builds the same key.
     */
    public static void setVoiceSpeed(String language, boolean female, float speed) {
        String genderStr = female ? "female" : "male";
        getEditor().putFloat("voiceSpeed-"+language+"-"+genderStr, speed);
        getEditor().apply();
    }

    public static String getOrCreateUuid()
    {
        // Generates a random UUID only on the first call; apply updates the in-memory map at once,
        // so the read below already sees it and later calls return the same value.
        if (!getPreferences().contains("UUID")) {
            getEditor().putString("UUID", UUID.randomUUID().toString());
            getEditor().apply();
        }
        return preferences.getString("UUID", null);
    }

    public static boolean isImageTranslationHasCacheImage(){
        return preferences.getBoolean("image translation have cache image", false);
    }

    public static void setImageTranslationHasCacheImage(boolean isImageTranslationHasCacheImage){
        getEditor().putBoolean("image translation have cache image", isImageTranslationHasCacheImage);
        getEditor().apply();
    }

    public static String getImageInputLanguageKey(){
        return preferences.getString("image translation input language key", defaultImageInputLanguage);
    }

    public static void setImageInputLanguageKey(String key){
        getEditor().putString("image translation input language key", key);
        getEditor().apply();
    }

    public static String getImageOutputLanguageKey(){
        return preferences.getString("image translation output language key", defaultImageOutputLanguage);
    }

    public static void setImageOutputLanguageKey(String key){
        getEditor().putString("image translation output language key", key);
        getEditor().apply();
    }

    public static void setDefaultPrimaryLanguage(String language){defaultPrimaryLanguage = language;}

    public static String getDefaultPrimaryLanguage(){return defaultPrimaryLanguage;}

    /**
     * Once a value is stored here, getPrimaryLanguage no longer consults the device locale.
     */
    public static void setPrimaryLanguage(String language) {
        getEditor().putString("primary-language", language);
        getEditor().apply();
    }
    /**
     * Returns the stored primary language, otherwise the identifier of the catalog entry matching
     * Locale.getDefault(), otherwise defaultPrimaryLanguage; the locale-derived fallback is
     * recomputed on each call and never written back.
     */
    public static String getPrimaryLanguage() {
        String theDefault = defaultPrimaryLanguage;
        if (!preferences.contains("primary-language")) {
            // if primary lang not already set, use phone's default locale
            final LanguageCatalogEntry entry = LanguageManager.findLanguageForLocale(Locale.getDefault());
            if (entry != null) {
                theDefault = entry.getIdentifier();
            }
        }
        return preferences.getString("primary-language", theDefault);
    }

    public static void setNativeLanguage(String language) {
        getEditor().putString("native-language", language);
        getEditor().apply();
    }
    public static String getNativeLanguage() {
        return preferences.getString("native-language", null);
    }

    public static void setDefaultSecondaryLanguage(String language){defaultSecondaryLanguage = language;}

    public static String getDefaultSecondaryLanguage(){return defaultSecondaryLanguage;}

    public static void setSecondaryLanguage(String language) {
        getEditor().putString("secondary-language", language);
        getEditor().apply();
    }
    public static String getSecondaryLanguage() {
        return preferences.getString("secondary-language", defaultSecondaryLanguage);
    }

    public static void setConversationModeEnabled(boolean modeEnabled) {
        getEditor().putBoolean("conversation-mode-enabled", modeEnabled);
        getEditor().apply();
    }

    public static void setImageModeEnabled(boolean modeEnabled) {
        getEditor().putBoolean("image-mode-enabled", modeEnabled);
        getEditor().apply();
    }

    public static boolean isConversationModeActive()
    {
        return isConversationModeEnabled();
    }

    public static boolean isConversationModeEnabled() {
        return preferences.getBoolean("conversation-mode-enabled", false);
    }

    /**
     * Defaults to true, so image mode counts as on until setImageModeEnabled(false) is stored.
     */
    public static boolean isImageModeEnabled(){
        return preferences.getBoolean("image-mode-enabled", true);
    }

    /**
     * All three conditions must hold: at least one camera id, Play Services available and image
     * mode enabled.
     */
    public static boolean canUseImageTranslation(Context context){
        // Starts true so that an exception while querying the camera service, caught below, does
        // not by itself disable image translation; an empty id list sets it false.
        boolean hasCameraHardware =true;
        try {
            CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            hasCameraHardware = cameraManager.getCameraIdList().length>0;
        }catch (Exception e)
        {
            Log.e("SayHiPreferencesFactory","Error evaluating camera presence",e);
        }

        return hasCameraHardware && PlayServicesUtils.isAvailable(context)&&isImageModeEnabled();

    }
    
     /**
      * Reads back the JSON written by setImageRecognitionBlocks and rebuilds it with Gson; returns
      * null when nothing was stored or after clearImageRecognitionBlocks.
      */
     public static TextRecognitionResponse getImageRecognitionBlocks() {
        Gson gson = new Gson();
        String response = preferences.getString("image translation recognition blocks", null);

        if (response != null) {
            Type type = new TypeToken<TextRecognitionResponse>(){}.getType();
            return gson.fromJson(response, type);
        } else {
            return null;
        }

    }

    public static void clearImageRecognitionBlocks(){
        getEditor().remove("image translation recognition blocks");
        getEditor().apply();
    }

    /**
     * Serialized to JSON with Gson because SharedPreferences holds only primitives, strings and
     * string sets.
     */
    public static void setImageRecognitionBlocks(TextRecognitionResponse imageRecognitiionBlocks){
        Gson gson = new Gson();
        getEditor().putString("image translation recognition blocks", gson.toJson(imageRecognitiionBlocks));
        getEditor().apply();
    }

    public static boolean isImageTranslationOnRecognitionView(){
        return preferences.getBoolean("image translation on recognition view", false);
    }

    public static void setImageTranslationOnRecognitionView(boolean status)
    {
        getEditor().putBoolean("image translation on recognition view", status);
        getEditor().apply();
    }

    public static String getConversationPrimaryLanguage() {
        // The conversation, deep-link and share languages all read as null until stored, with no
        // locale or default fallback.
        return preferences.getString("conversation-primary-language", null);
    }
    public static void setConversationPrimaryLanguage(String language) {
        getEditor().putString("conversation-primary-language", language);
        getEditor().apply();
    }

    public static String getConversationSecondaryLanguage() {
        return preferences.getString("conversation-secondary-language", null);
    }
    public static void setConversationSecondaryLanguage(String language) {
        getEditor().putString("conversation-secondary-language", language);
        getEditor().apply();
    }

    public static boolean shouldShowConversationFte() {
        // Defaults to true when nothing has been stored.
        return preferences.getBoolean("conversation-fte-dialog", true);
    }
    /**
     * The Boolean is unboxed for putBoolean, so passing null throws NullPointerException; the same
     * holds for the badge setters taking Boolean.
     */
    public static void setConversationFte(Boolean compleated) {
        getEditor().putBoolean("conversation-fte-dialog", compleated);
        getEditor().apply();
    }

    public static void setShowLearnMenuBadge(Boolean show) {
        getEditor().putBoolean("sayhi-learn-menu-item-badge", show);
        getEditor().apply();
    }

    public static boolean shouldShowConversationMenuBadge() {
        // The conversation badge defaults to true, unlike the learn badge.
        return preferences.getBoolean("sayhi-conversation-menu-item-badge", true);
    }

    public static void setImageMenuBadge(Boolean show) {
        getEditor().putBoolean("sayhi-image-menu-item-badge", show);
        getEditor().apply();
    }

    public static void setConversationMenuBadge(Boolean show) {
        getEditor().putBoolean("sayhi-conversation-menu-item-badge", show);
        getEditor().apply();
    }

    // Default for the learn menu badge when it has not been stored yet
    public static boolean isLearnMenuBadgeFallback() {
        return false;
    }

    /**
     * The learn item is offered unless the device locale is one of learnMenuUnavailableLocales.
     */
    public static boolean isLearnMenuAvailable() {
        // Example: Locale pt_BR gives "pt-BR", which is listed, so the result is false; pt_PT
        // gives "pt-PT" and a locale without a country gives e.g. "en-", neither listed, so both
        // return true.
        Locale locale = Locale.getDefault();
        return !learnMenuUnavailableLocales.contains(locale.getLanguage() + "-" + locale.getCountry());
    }

    public static boolean shouldShowLearnMenuBadge() {
        // The learn badge reads as the fixed fallback, false, until setShowLearnMenuBadge stores a
        // value.
        boolean fallback = isLearnMenuBadgeFallback();
        return preferences.getBoolean("sayhi-learn-menu-item-badge", fallback);
    }

    public static boolean isImageMenuBadgeEnabled(Context context) {
        // The device check runs on every call, even when a stored value is returned instead; with
        // nothing stored the badge follows image translation availability.
        boolean enabled = canUseImageTranslation(context);
        return preferences.getBoolean("sayhi-image-menu-item-badge", enabled);
    }

    public static boolean shouldShowBadge(Context context) {
        // Evaluated left to right and stops at the first true. With nothing stored, learn gives
        // false, image gives canUseImageTranslation and conversation gives true, so the result
        // stays true until the conversation badge and the others are set to false.
        return shouldShowLearnMenuBadge() ||
                isImageMenuBadgeEnabled(context) ||
                shouldShowConversationMenuBadge();
    }

    public static String getL1IdentifierForDeepLink(){
        return preferences.getString("l1 identifier for conversation mode from deep linking", null);
    }

    public static void setL1IdentifierForDeepLink(String language) {
        getEditor().putString("l1 identifier for conversation mode from deep linking", language);
        getEditor().apply();
    }

    public static String getL2IdentifierForDeepLink(){
        return preferences.getString("l2 identifier for conversation mode from deep linking", null);
    }

    public static void setL2IdentifierForDeepLink(String language) {
        getEditor().putString("l2 identifier for conversation mode from deep linking", language);
        getEditor().apply();
    }

    public static String getSharePrimaryLanguage(){
        return preferences.getString("share-primary-language", null);
    }

    public static void setSharePrimaryLanguage(String language){
        getEditor().putString("share-primary-language", language);
        getEditor().apply();
    }

    public static String getShareSecondaryLanguage(){
        return preferences.getString("share-secondary-language", null);
    }

    public static void setShareSecondaryLanguage(String language){
        getEditor().putString("share-secondary-language", language);
        getEditor().apply();
    }

    public static void setCurrentFragment(String fragmentTag) {
        getEditor().putString("current fragment", fragmentTag);
        getEditor().apply();
    }

    /**
     * Throws NullPointerException if called before setPreferences, because edit() is invoked on
     * the null field.
     */
    protected static SharedPreferences.Editor getEditor() {
        if (editor == null) {
            editor = preferences.edit();
        }
        return editor;
    }

    /**
     * Stored per language under "input-" plus the key; getInputMode returns 1 when no mode was
     * stored for that language.
     */
    public static void setInputMode(String languageKey, int inputMode) {
        getEditor().putInt("input-"+languageKey, inputMode);
        getEditor().apply();
    }

    public static int getInputMode(String languageKey) {
        return preferences.getInt("input-"+languageKey, 1);
    }

    /**
     * A null argument is accepted with only a warning, after which reads fail as if setPreferences
     * had never run.
     */
    synchronized public static void setPreferences(SharedPreferences preferences) {
        if (preferences == null) {
            Log.w("SayHiPreferencesFactory", "SharedPreferencesFactory intialized with a null value!!!");
        }
        SayHiPreferences.preferences = preferences;
    }

    /**
     * The same listener instance must be passed to unregisterListener to remove it.
     */
    public static void registerListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        preferences.registerOnSharedPreferenceChangeListener(listener);
    }

    public static void unregisterListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        preferences.unregisterOnSharedPreferenceChangeListener(listener);
    }

    public static float getVoiceSpeed(String language, boolean female) {
        String genderStr = female ? "female" : "male";
        // Returns 1.0f when no speed is stored for this language and gender pair.
        return preferences.getFloat("voiceSpeed-"+language+"-"+genderStr, 1.0f);
    }

    public static boolean isUseFemaleVoice(String language) {
        // A language with no stored choice reads as true.
        return preferences.getBoolean("useFemale-"+language, true);
    }

    public static boolean isAutoSaveCamera(){
        return preferences.getBoolean("autoSaveCamera", true);
    }

    public static void setAutoSaveCamera(boolean autoSaveCamera) {
        getEditor().putBoolean("autoSaveCamera", autoSaveCamera);
        getEditor().apply();
    }

    // Start time of the banner cooldown
    public static long getBannerCooldownStart()
    {
        // Returns -1 when no start has been stored; the length below falls back to 0.
        return preferences.getLong("bannerCooldownStart", -1L);
    }

    // Length of the banner cooldown
    public static long getBannerCooldown()
    {
        return preferences.getLong("bannerCooldown", 0L);
    }

    public static Set<String> getUsedBanners()
    {
        // The fallback is a new empty set when nothing is stored.
        return preferences.getStringSet("usedBanners", new HashSet<>());
    }

    public static void setBannerCooldownStart(long timestamp)
    {
        getEditor().putLong("bannerCooldownStart", timestamp);
        getEditor().apply();
    }

    public static void setBannerCooldown(long duration)
    {
        getEditor().putLong("bannerCooldown", duration);
        getEditor().apply();
    }

    public static void addUsedBanner(String bannerId)
    {
        // Copy: the set returned by SharedPreferences must not be modified in place
        Set<String> usedBanners = new HashSet<>(getUsedBanners());
        // Adding an id already present leaves the stored set's contents unchanged.
        usedBanners.add(bannerId);
        getEditor().putStringSet("usedBanners", usedBanners);
        getEditor().apply();
    }

    public static boolean isAutomaticTtsPlayback(){
        return preferences.getBoolean("automaticTTSPlayback", true);
    }

    public static boolean isRecordingSounds() {
        return preferences.getBoolean("recordingSounds", true);
    }

    /**
     * Persists the switch first, then logs the new state as a metrics attribute converted by
     * MetricsLogger.boolToString.
     */
    public static void setRecordingSounds(boolean recordingEnabled) {
        getEditor().putBoolean("recordingSounds", recordingEnabled);
        getEditor().apply();

        HashMap<String, String> metadata = new HashMap<>();
        metadata.put("recordingSoundsEnabledSwitchState", MetricsLogger.boolToString(recordingEnabled));
        MetricsLogger.logEventWithAttributes("Settings.beepOnInput", metadata);
    }

    public static float getVadThreshold() {
        // Returns 0.3f when no threshold has been stored.
        return preferences.getFloat("vadThreshold", 0.3f);
    }

    public static boolean isConditionsAccepted() {
        return preferences.getBoolean("acceptedConditions", false);
    }

    public static void setConditionsAccepted(boolean accepted){
        getEditor().putBoolean("acceptedConditions", accepted);
        getEditor().apply();
    }

    public static boolean isVadEnabled() {
        // Voice activity detection and data collection both default to true when never stored.
        return preferences.getBoolean("VAD", true);
    }

    public static boolean isDataCollectionEnabled(){
        return preferences.getBoolean("isDataCollectionEnabled", true);
    }

    public static boolean isLocalyticsDataLoggingEnabled(){
        // Defaults to false, unlike the data collection flag above.
        return preferences.getBoolean("isLocalyticsDataLoggingEnabled", false);
    }

    public static void setLocalyticsDataLoggingEnabled(boolean enabled){
        getEditor().putBoolean("isLocalyticsDataLoggingEnabled", enabled);
        getEditor().apply();
    }


    public static boolean isClipboardTranslationEnabled() {
         return preferences.getBoolean("clipboardTranslation", true);
    }

    public static void setClipboardTranslationEnabled(boolean automaticClipboardTranslation) {
        getEditor().putBoolean("clipboardTranslation", automaticClipboardTranslation);
        getEditor().apply();

        // Same order as setRecordingSounds: store the switch, then log its state.
        HashMap<String, String> metadata = new HashMap<>();
        metadata.put("switchState", MetricsLogger.boolToString(automaticClipboardTranslation));
        MetricsLogger.logEventWithAttributes("Settings.clipboardTranslationAsk", metadata);
    }

    public static void setClipboardChanged(boolean clipboardChanged){
        getEditor().putBoolean("clipboard_changed", clipboardChanged);
        getEditor().apply();
    }

    public static boolean isClipboardChanged(){
        return preferences.getBoolean("clipboard_changed", false);
    }

    public static void setClipboardCopyTimestamp(long clipboardCopyTimestamp){
        getEditor().putLong("clipboard_copy_timestamp", clipboardCopyTimestamp);
        getEditor().apply();
    }

    public static long getClipboardCopyTimestamp(){
        // Returns 0 when setClipboardCopyTimestamp has never stored a value.
        return preferences.getLong("clipboard_copy_timestamp", 0L);
    }

    public static boolean isSynchConversationLanguages() {
        return preferences.getBoolean("synch_conversation_languages", true);
    }

    public static void setSynchConversationLanguages(boolean synchConversationLanguages) {
        getEditor().putBoolean("synch_conversation_languages", synchConversationLanguages);
        getEditor().apply();
    }

    public static void setOnboardingState(final OnboardingState state) {
        // Stored as the enum's toString text, so state must not be null.
        getEditor().putString("onboardingState", state.toString());
        getEditor().apply();
    }

    public static OnboardingState getOnboardingState() {
        // Reads the stored text and maps it through OnboardingState.fromValue, using Conditions as
        // the default when nothing is stored.
        final String onboardingStateStr = preferences.getString("onboardingState", OnboardingState.Conditions.toString());
        return OnboardingState.fromValue(onboardingStateStr);
    }

    public static int getMlkitModelDownloadStatus() {
        // Returns 3 when no status has been stored.
        return preferences.getInt("mlkit model download status", 3);
    }

    public static void setMlkitModelDownloadStatus(int status) {
        getEditor().putInt("mlkit model download status", status);
        getEditor().apply();
    }

    public static String getDeprecationDate() {
        // Falls back to defaultDeprecationDate when nothing is stored.
        return preferences.getString("deprecation-date", defaultDeprecationDate);
    }

    public static void setDeprecationDate(String date) {
        getEditor().putString("deprecation-date", date);
        getEditor().apply();
    }

    public static String getCurrentFragment() {
        // Returns "MESSAGES_FRAGMENT" when setCurrentFragment has never stored a tag.
        return preferences.getString("current fragment", "MESSAGES_FRAGMENT");
    }

    public static void setLanguageListUpdated(boolean isUpdated) {
        getEditor().putBoolean("language list has been updated since client upgrade", isUpdated);
        getEditor().apply();
    }

    public static boolean isLanguageListUpdatedSinceUpgrade() {
        // Reports false before setPreferences has run, the same as when the flag was never stored.
        if(preferences==null)
           return false;
        return preferences.getBoolean("language list has been updated since client upgrade", false);
    }

    public static String getLastClientVersion() {
        // Returns "None" both before setPreferences and when no version was ever saved.
        if(preferences==null)
            return "None";
        return preferences.getString("last version of client run", "None");
    }

    public static void saveLastClientVersion() {
        // Stores a fixed string literal, so getLastClientVersion afterwards returns exactly that
        // text.
        getEditor().putString("last version of client run", "5.0.20");
        getEditor().apply();
    }

}
