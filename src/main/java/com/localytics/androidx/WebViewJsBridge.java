/*
 * Connects a campaign WebView's JavaScript to native code: the @JavascriptInterface methods are
 * callable from the page, and most log a warning and forward to a NativeApi, filling in the
 * application scope, a null message or a "0" customer value when the page omits them. Getters
 * answer the page with JSON text built from the AppContext and the campaign. buildInjectionScript
 * embeds a configuration snapshot in a javascript: URL that copies it onto the page's localytics
 * object. The constructor reads gesture insets once, and getSystemGestureInsets may zero their top
 * value depending on the campaign and the configuration.
 */
package com.localytics.androidx;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.view.WindowInsets;
import android.webkit.JavascriptInterface;

import androidx.core.app.NotificationManagerCompat;

import java.lang.reflect.Field;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class WebViewJsBridge {

    /**
     * Receives every action the page triggers; the shorter overloads here only supply defaults
     * before reaching it.
     */
    private final NativeApi bridge;
    /**
     * Supplies identifiers, the custom dimension map and the Android context used for the location
     * and notification status checks.
     */
    private final AppContext profileStore;

    /**
     * May be null, in which case campaignJson reports campaignId "0" and an empty name; its
     * concrete type decides which JSON sections and inset rules apply.
     */
    private final WebViewCampaign campaign;
    /**
     * Starts empty and stays empty unless the constructor reads insets; getSystemGestureInsets
     * overwrites its top entry in place, so that change persists across later calls.
     */
    private JSONObject gestureInsets = new JSONObject();
    /**
     * Null until setConfiguration is called; while it is null the default threshold is used and
     * the top inset is kept for in-app campaigns.
     */
    private WebViewCampaignConfiguration configuration = null;
    private CampaignLiveLogger logger;

    /**
     * Stores the collaborators and, only when every check below passes, fills gestureInsets; each
     * early return leaves it an empty object.
     */
    WebViewJsBridge(
            NativeApi bridge,
            AppContext profileStore,
            WebViewCampaign campaign,
            Window webViewWindow,
            CampaignLiveLogger logger
    ) {
        this.bridge = bridge;
        this.profileStore = profileStore;
        this.campaign = campaign;
        this.logger = logger;

        /*
         * Reads the system gesture insets via reflection so the web view content can be padded accordingly.
         * This is only done for:
         *
         * 1) in-apps with displayType = full
         * 2) inboxes
         * */

        if (webViewWindow == null || Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            // Without a window, or on API 28 and below, no insets are read at all.
            return;
        }

        // Continues only for an InAppCampaign whose display type is exactly "full" or for an
        // InboxCampaign; any other type, including a null campaign, returns here.
        if (!(campaign instanceof InAppCampaign
                && "full".equals(((InAppCampaign) campaign).getDisplayType()))
                && !(campaign instanceof InboxCampaign)) {
            return;
        }

        // getRootWindowInsets returns null while the decor view is not attached, and then nothing
        // is recorded.
        WindowInsets insets = webViewWindow.getDecorView().getRootWindowInsets();
        if (insets == null) {
            return;
        }

        try {
            // The method is found by name and invoked reflectively, so a missing method, a null
            // result or an unreadable field all end in the catch below.
            Object gestureInsets = insets.getClass().getDeclaredMethod("getSystemGestureInsets").invoke(insets);

            Class gestureClazz = gestureInsets.getClass();

            // Each side is read from a declared int field and stored under the same key; because
            // the order is left, bottom, top, right, keys stored before a failure stay in the
            // object, e.g. a failing top lookup leaves only left and bottom.
            Field left = gestureClazz.getDeclaredField("left");
            this.gestureInsets.put("left", left.getInt(gestureInsets));

            Field bottom = gestureClazz.getDeclaredField("bottom");
            bottom.getInt(gestureInsets);
            this.gestureInsets.put("bottom", bottom.getInt(gestureInsets));

            Field top = gestureClazz.getDeclaredField("top");
            top.getInt(gestureInsets);
            this.gestureInsets.put("top", top.getInt(gestureInsets));

            Field right = gestureClazz.getDeclaredField("right");
            right.getInt(gestureInsets);
            this.gestureInsets.put("right", right.getInt(gestureInsets));
        } catch (Throwable e) {
            // Any Throwable is logged at WARN and swallowed, so this block cannot make
            // construction fail; the page then sees fewer inset keys or none.
            logger.logWithException(Logger.LogLevel.WARN, "Caught an exception trying to determine gesture insets", e);
        }
    }

    /**
     * Produces the config object embedded in the injection script; mobileWalletAvailable is the
     * string "true", not a JSON boolean.
     */
    private String buildConfigJson() {
        try {
            final JSONObject config = new JSONObject();

            config.put("identifiers", identifiersJson());
            config.put("customDimensions", customDimensionsJson());
            config.put("attributes", attributesJson());
            config.put("campaign", campaignJson());
            config.put("creative", creativeJson());
            config.put("libraryVersion", LocalyticsFacade.getVersion());
            config.put("mobileWalletAvailable", "true");

            return config.toString();
        } catch (JSONException ex) {
            logger.logWithException(Logger.LogLevel.ERROR, "Failed to create JSON config object for javascript bridge", ex);
        }

        // Reached only after a JSONException, so the page gets an empty config rather than a
        // partial one.
        return "{}";
    }

    /**
     * Builds keys c0 through c19 from map indices 0 to 19. org.json's put drops a key whose value
     * is null, so unset dimensions are absent, e.g. entries {0:"a", 3:"b"} give
     * {"c0":"a","c3":"b"}.
     */
    private JSONObject customDimensionsJson() {
        final JSONObject customDimensionsJson = new JSONObject();

        try {
            final Map<Integer, String> customDimensionsMap = profileStore.getCustomDimensionMap();
            for (int i = 0; i < 20; i++) {
                // The inner catch logs a failing key and moves on to the next index; the outer
                // catch handles a failing or null map, which yields an empty object.
                try {
                    String key = "c" + i;
                    String val = customDimensionsMap.get(i);
                    customDimensionsJson.put(key, val);
                } catch (JSONException e) {

                    logger.logWithException(Logger.LogLevel.ERROR,
                            "[JS] getCustomDimensions exception", e);
                }
            }
        } catch (Exception e) {

            logger.logWithException(Logger.LogLevel.ERROR, "[JS] getCustomDimensions exception", e);
        }

        return customDimensionsJson;
    }

    /**
     * Only an InAppCampaign contributes attributes; every other campaign, including null, gives an
     * empty object. An entry with a null value is dropped, and an exception mid-loop keeps the
     * entries already added.
     */
    private JSONObject attributesJson() {
        final JSONObject attributesJson = new JSONObject();

        try {
            if (campaign instanceof InAppCampaign) {
                final Map<String, String> attributesMap = ((InAppCampaign) campaign).getAttributes();

                for (Map.Entry<String, String> attr: attributesMap.entrySet()) {
                    attributesJson.put(attr.getKey(), attr.getValue());
                }
            }
        } catch (Exception e) {

            logger.logWithException(Logger.LogLevel.ERROR, "[JS] convertAttributes exception", e);
        }

        return attributesJson;
    }

    /**
     * Copies each identifier pair from the profile store; if an exception occurs, the pairs
     * already copied are kept and the error is logged.
     */
    private JSONObject identifiersJson() {
        final JSONObject identifiersJson = new JSONObject();

        try {
            for (Map.Entry<String, String> identifier: profileStore.getIdentifiers().entrySet()) {
                identifiersJson.put(identifier.getKey(), identifier.getValue());
            }
        } catch (Exception e) {
            logger.logWithException(Logger.LogLevel.ERROR, "[JS] getIdentifiers exception", e);
        }

        return identifiersJson;
    }

    /**
     * Read when the injection script is built, so setConfiguration must be called before
     * buildInjectionScript for a configured threshold to reach the page.
     */
    private float getEngagementThreshold() {
        if (configuration != null) {
            return configuration.getThreshold();
        } else {
            // Default percentage of the video that counts as engagement
            return 70.0f;
        }
    }

    /**
     * Returns a javascript: URL that updates the viewport meta tag, or creates one in the first
     * head element. Locale.US keeps the decimal point a dot, so 360 is written as
     * "width=360.000000" and not with the comma some locales use.
     */
    String buildViewportScript(float width, float height) {
        return String.format(Locale.US, "javascript:(function(){" +
                "var myCustomViewport = 'width=%f, height=%f, user-scalable=no, minimum-scale=.25, maximum-scale=1';" +
                "var viewportElement = document.querySelector('meta[name=viewport]');" +
                "if (viewportElement) {" +
                "viewportElement.setAttribute('content', myCustomViewport);" +
                "} else {" +
                "viewportElement = document.createElement('meta');" +
                "viewportElement.name = 'viewport';" +
                "viewportElement.content = myCustomViewport;" +
                "document.getElementsByTagName('head')[0].appendChild(viewportElement);" +
                "}})()", width, height);
    }

    /**
     * Supplies the "creative" entry of the config; it is always an empty object here.
     */
    public JSONObject creativeJson() {
        return new JSONObject();
    }

    /**
     * Returns a javascript: URL whose function receives buildConfigJson's output as its argument.
     * The whole template goes through String.format, so any literal percent sign added to the
     * script must be written as %%.
     */
    public String buildInjectionScript() {
        // The threshold is joined in before formatting, e.g. "70.0". Only the first video element
        // is tracked, and 'Localytics Video Played' is tagged once, the first time playback passes
        // that percentage. assign then copies the config keys onto localytics, and tagEvent and
        // window.open are replaced so they call nativeTagEvent and navigate on this bridge.
        return String.format("javascript:(function(config) { " +
                " console.log(config); " +
                " var video = document.getElementsByTagName('video')[0]; " +
                " var isEngaged = false; " +
                " if ( video !== undefined ) { " +
                "   video.load(); " +
                "   video.play(); " +
                "   video.addEventListener('timeupdate', function() { " +
                "     var percent = this.currentTime / this.duration * 100; " +
                "     if (percent > " + getEngagementThreshold() + " && !isEngaged) { " +
                "       isEngaged = true; " +
                "       var attributes = { " +
                "         'Campaign ID': JSON.parse(localytics.getCampaign()).campaignId, " +
                "         'Percentage Watched': (this.currentTime / this.duration * 100), " +
                "         'Video Length': this.duration, " +
                "         'Video Source': this.currentSrc, " +
                "       }; " +
                "       localytics.tagEvent('Localytics Video Played', attributes); " +
                "     } " +
                "   }); " +
                " } " +
                " function assign(target, varArgs) { " +
                "   if (target === null || target === undefined) { " +
                "     throw new TypeError('Cannot convert undefined or null to object'); " +
                "   } " +
                "   var to = Object(target); " +
                "   for (var index = 1; index < arguments.length; index++) { " +
                "     var nextSource = arguments[index]; " +
                "     if (nextSource !== null && nextSource !== undefined) { " +
                "       for (var nextKey in nextSource) { " +
                "         if (Object.prototype.hasOwnProperty.call(nextSource, nextKey)) { " +
                "           to[nextKey] = nextSource[nextKey]; " +
                "         } " +
                "       } " +
                "     } " +
                "   } " +
                "   return to; " +
                " } " +
                " assign(localytics, config); " +
                " localytics.tagEvent = function(event, attributes, customerValueIncrease) { " +
                "    localytics.nativeTagEvent(event, JSON.stringify(attributes), JSON.stringify(customerValueIncrease)); " +
                " }; " +
                " window.open = function(url) { " +
                "    if (url) { " +
                "      localytics.navigate(url); " +
                "    } " +
                " }; " +
                " localytics.exitFullscreen = function() { " +
                "    if (typeof(video.exitFullscreen) !== \"undefined\") { " +
                "       video.exitFullscreen(); " +
                "    } else if (typeof(video.webkitExitFullscreen) !== \"undefined\") { " +
                "      video.webkitExitFullscreen(); " +
                "    } else if (typeof(video.mozExitFullScreen)  !== \"undefined\") { " +
                "      video.mozExitFullScreen(); " +
                "    } " +
                " }; " +
                "   console.log('js loaded');" +
                "})(%s)", buildConfigJson());
    }

    /**
     * Takes effect only for later calls: a threshold already built into an injection script stays
     * as it was, while getSystemGestureInsets reads the configuration on every call.
     */
    void setConfiguration(WebViewCampaignConfiguration configuration) {
        this.configuration = configuration;
    }

    /**
     * Also served to the page through getCampaign, which the injected video listener parses for
     * campaignId. The id is sent as text, e.g. 42 becomes "42".
     */
    public JSONObject campaignJson() {
        final JSONObject campaignJson = new JSONObject();

        try {
            String campaignId = String.valueOf(campaign == null ? 0 : campaign.getId());
            campaignJson.put("campaignId", campaignId);
            campaignJson.put("name", campaign == null ? "" : campaign.getName());

            // Only in-app campaigns add eventName and eventAttributes; eventAttributes is the same
            // data that attributesJson provides for the top-level attributes key.
            if (campaign instanceof InAppCampaign) {
                campaignJson.put("eventName", ((InAppCampaign) campaign).getEventName());
                campaignJson.put("eventAttributes", attributesJson());
            }
        } catch (JSONException e) {
            logger.logWithException(Logger.LogLevel.ERROR, "[JS] getCampaign exception", e);
        }

        return campaignJson;
    }

    /**
     * Target of the injected localytics.tagEvent wrapper, which passes the attributes and the
     * customer value as JSON strings; both are forwarded without parsing.
     */
    @JavascriptInterface
    public void nativeTagEvent(String event, String attributes, String customerValueIncrease) {
        logger.log(Logger.LogLevel.WARN, "[JavaScriptClient]: nativeTagEvent is being called");
        bridge.tagEvent(event, attributes, customerValueIncrease);
    }

    @JavascriptInterface
    public void setCustomDimension(long dimension, String value) {
        logger.log(Logger.LogLevel.WARN, "[JavaScriptClient]: nativeSetCustomDimension is being called");
        bridge.setCustomDimension(dimension, value);
    }

    /**
     * The two-argument profile methods supply the application scope code and delegate to the
     * three-argument overloads further down, which do the logging and forwarding.
     */
    @JavascriptInterface
    public void addProfileAttributesToSet(String name, String value) {
        addProfileAttributesToSet(name, value, LocalyticsFacade.ProfileScope.APPLICATION.getCode());
    }

    @JavascriptInterface
    public void decrementProfileAttribute(String name, String value) {
        decrementProfileAttribute(name, value, LocalyticsFacade.ProfileScope.APPLICATION.getCode());
    }

    @JavascriptInterface
    public void deleteProfileAttribute(String name) {
        deleteProfileAttribute(name, LocalyticsFacade.ProfileScope.APPLICATION.getCode());
    }

    @JavascriptInterface
    public void deeplinkToNotificationSettings() {
        deeplinkToNotificationSettings(null);
    }

    @JavascriptInterface
    public void deeplinkToSettings() {
        deeplinkToSettings(null);
    }

    @JavascriptInterface
    public void incrementProfileAttribute(String name, String value) {
        incrementProfileAttribute(name, value, LocalyticsFacade.ProfileScope.APPLICATION.getCode());
    }

    @JavascriptInterface
    public void promptForLocationAlwaysPermissions() {
        promptForLocationAlwaysPermissions(null);
    }

    @Deprecated
    @JavascriptInterface
    public void promptForLocationPermissions() {
        promptForLocationPermissions(null);
    }

    @JavascriptInterface
    public void promptForLocationWhenInUsePermissions() {
        promptForLocationWhenInUsePermissions(null);
    }

    @JavascriptInterface
    public void removeProfileAttributesFromSet(String name, String value) {
        removeProfileAttributesFromSet(name, value, LocalyticsFacade.ProfileScope.APPLICATION.getCode());
    }

    @JavascriptInterface
    public void setProfileAttribute(String name, String value) {
        setProfileAttribute(name, value, LocalyticsFacade.ProfileScope.APPLICATION.getCode());
    }

    @SuppressWarnings("unused")
    @JavascriptInterface
    public void tagClickEvent() {
        tagClickEvent(null);
    }

    /**
     * Without a customer value the V2 variants send "0", and without attributes they send null;
     * the three-argument variant sends the long as decimal text, e.g. 250 becomes "250".
     */
    @JavascriptInterface
    public void tagEventV2(String event) {
        logger.log(Logger.LogLevel.WARN, "[JavaScriptClient]: nativeTagEvent is being called");
        bridge.tagEvent(event, null, "0");
    }

    @JavascriptInterface
    public void tagEventV2(String event, String attributes) {
        logger.log(Logger.LogLevel.WARN, "[JavaScriptClient]: nativeTagEvent is being called");
        bridge.tagEvent(event, attributes, "0");
    }

    @JavascriptInterface
    public void tagEventV2(String event, String attributes, long customerValueIncrease) {
        logger.log(Logger.LogLevel.WARN, "[JavaScriptClient]: nativeTagEvent is being called");
        bridge.tagEvent(event, attributes, Long.toString(customerValueIncrease));
    }

    /**
     * Rebuilt on each call, so it reflects the campaign at the time the page asks.
     */
    @JavascriptInterface
    public String getCampaign() {
        return campaignJson().toString();
    }

    /**
     * Looks the id up directly in the profile's map; an id with no entry returns null to the page.
     */
    @JavascriptInterface
    public String getCustomDimension(int customDimensionId) {
        return profileStore.getCustomDimensionMap().get(customDimensionId);
    }

    /**
     * Returns the same c0 to c19 object that buildConfigJson embeds, rebuilt on each call.
     */
    @JavascriptInterface
    public String getCustomDimensions() {
        return customDimensionsJson().toString();
    }

    @JavascriptInterface
    public String getEventAttributes() {
        return attributesJson().toString();
    }

    /**
     * Looks the key up directly in the identifiers map; an unknown key returns null.
     */
    @JavascriptInterface
    public String getIdentifier(String key) {
        return profileStore.getIdentifiers().get(key);
    }

    @JavascriptInterface
    public String getIdentifiers() {
        return identifiersJson().toString();
    }

    @JavascriptInterface
    public String getLibraryVersion() {
        return LocalyticsFacade.getVersion();
    }

    /**
     * Both location getters read the same status value: this one is true only for 1 and the
     * background one only for 2, so they are never both true.
     */
    @JavascriptInterface
    public boolean getLocationAuthorizationStatus() {
        final int foregroundStatus = DeviceInfo.getLocationPermissionStatus(profileStore.getContext());
        return foregroundStatus == 1;
    }

    @JavascriptInterface
    public boolean getLocationBackgroundAuthorizationStatus() {
        final int foregroundStatus = DeviceInfo.getLocationPermissionStatus(profileStore.getContext());
        return foregroundStatus == 2;
    }

    /**
     * Reports NotificationManagerCompat's view of whether notifications are enabled for the app;
     * it asks the user nothing.
     */
    @JavascriptInterface
    public boolean getNotificationAuthorizationStatus() {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(profileStore.getContext());
        return notificationManager.areNotificationsEnabled();
    }

    /**
     * On API 28 and below the constructor never stores insets, and the top-zeroing step is never
     * reached, so the first branch always returns "{}".
     */
    @JavascriptInterface
    public String getSystemGestureInsets() {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            // Gesture insets are only collected above API 28
            return gestureInsets.toString();
        }

        // Setting top to 0 on the shared object also adds a top key when none was read, e.g. {}
        // becomes {"top":0}.
        if (campaign instanceof InboxCampaign
                || (configuration != null && configuration instanceof InAppConfiguration  && !((InAppConfiguration) configuration).isFullScreen())) {
            // Clear the top inset for inbox campaigns and in-app campaigns that are not full screen.
            try {
                gestureInsets.put("top", 0);
            } catch (JSONException e) {
                logger.logWithException(Logger.LogLevel.WARN, "Failed to update gesture inset for display", e);
            }
        }

        return gestureInsets.toString();
    }

    @JavascriptInterface
    public void setCustomerEmail(String email) {
        logger.log(Logger.LogLevel.WARN, "[JavaScriptClient]: nativeSetCustomerEmail is being called");
        bridge.setCustomerEmail(email);
    }

    @JavascriptInterface
    public void setCustomerFirstName(String firstName) {
        logger.log(Logger.LogLevel.WARN, "[JavaScriptClient]: nativeSetCustomerFirstName is being called");
        bridge.setCustomerFirstName(firstName);
    }

    @JavascriptInterface
    public void setCustomerFullName(String fullName) {
        logger.log(Logger.LogLevel.WARN, "[JavaScriptClient]: nativeSetCustomerFullName is being called");
        bridge.setCustomerFullName(fullName);
    }

    @JavascriptInterface
    public void setCustomerLastName(String lastName) {
        logger.log(Logger.LogLevel.WARN, "[JavaScriptClient]: nativeSetCustomerLastName is being called");
        bridge.setCustomerLastName(lastName);
    }

    /**
     * Also reached through the injected window.open override, which calls it only for a truthy
     * url.
     */
    @JavascriptInterface
    public void navigate(String url) {
        logger.log(Logger.LogLevel.WARN, "[JavaScriptClient]: navigate is being called");

        bridge.navigate(url);
    }

    /**
     * The one-argument opt-out setters pass null as the proxy flag; the two-argument overloads
     * below pass the page's boolean, boxed.
     */
    @JavascriptInterface
    public void setOptedOut(boolean optedOut) {
        logger.log(Logger.LogLevel.WARN, "[JavaScriptClient]: nativeSetOptedOut is being called");
        bridge.setOptedOut(optedOut, null);
    }

    @JavascriptInterface
    public void setPrivacyOptedOut(boolean optedOut) {
        logger.log(Logger.LogLevel.WARN, "[JavaScriptClient]: nativeSetPrivacyOptedOut is being called");
        bridge.setPrivacyOptedOut(optedOut, null);
    }

    /**
     * JavascriptInterface methods run on a WebView background thread, so bridge.close() is posted
     * to the main looper, and this method returns before the close happens.
     */
    @JavascriptInterface
    public void close() {
        logger.log(Logger.LogLevel.WARN, "[JavaScriptClient]: nativeClose is being called");
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                bridge.close();
            }
        });
    }

    /**
     * Handled exactly like navigate, through NativeApi.navigate; only the log line differs, and it
     * includes the URL.
     */
    @JavascriptInterface
    public void downloadWalletPass(String url) {
        logger.log(Logger.LogLevel.WARN, "[JavaScriptClient]: downloadWalletPass is being called with param: " + url);
        bridge.navigate(url);
    }

    @JavascriptInterface
    public void addProfileAttributesToSet(String name, String value, String scope) {
        logger.log(Logger.LogLevel.WARN, "[JavaScriptClient]: nativeAddProfileAttributesToSet is being called");
        bridge.addProfileAttributesToSet(name, value, scope);
    }

    @JavascriptInterface
    public void decrementProfileAttribute(String name, String value, String scope) {
        logger.log(Logger.LogLevel.WARN, "[JavaScriptClient]: nativeDecrementProfileAttribute is being called");
        bridge.decrementProfileAttribute(name, value, scope);
    }

    /**
     * Passes true, where deeplinkToSettings passes false; the message, which is null when it comes
     * from the no-argument overload, is forwarded as the uri.
     */
    @JavascriptInterface
    public void deeplinkToNotificationSettings(String message) {
        logger.log(Logger.LogLevel.WARN, "[JavaScriptClient]: deeplinkToNotificationSettings is being called");
        bridge.deeplink(message, true);
    }

    @JavascriptInterface
    public void deeplinkToSettings(String message) {
        logger.log(Logger.LogLevel.WARN, "[JavaScriptClient]: deeplinkToSettings is being called");
        bridge.deeplink(message, false);
    }

    @JavascriptInterface
    public void deleteProfileAttribute(String name, String scope) {
        logger.log(Logger.LogLevel.WARN, "[JavaScriptClient]: nativeDeleteProfileAttribute is being called");
        bridge.deleteProfileAttribute(name, scope);
    }

    @JavascriptInterface
    public void incrementProfileAttribute(String name, String value, String scope) {
        logger.log(Logger.LogLevel.WARN, "[JavaScriptClient]: nativeIncrementProfileAttribute is being called");
        bridge.incrementProfileAttribute(name, value, scope);
    }

    /**
     * Calls the same NativeApi.promptForLocationPermissions as the deprecated method below; only
     * the log text differs.
     */
    @JavascriptInterface
    public void promptForLocationAlwaysPermissions(String message) {
        logger.log(Logger.LogLevel.WARN, "[JavaScriptClient]: nativePromptForLocationAlwaysPermissions is being called");
        bridge.promptForLocationPermissions(message);
    }

    @Deprecated
    @JavascriptInterface
    public void promptForLocationPermissions(String message) {
        logger.log(Logger.LogLevel.WARN, "[JavaScriptClient]: nativePromptForLocationPermissions is being called");
        bridge.promptForLocationPermissions(message);
    }

    @JavascriptInterface
    public void promptForLocationWhenInUsePermissions(String message) {
        logger.log(Logger.LogLevel.WARN, "[JavaScriptClient]: nativePromptForLocationWhenInUsePermissions is being called");
        bridge.promptForLocationWhenInUsePermissions(message);
    }

    @JavascriptInterface
    public void removeProfileAttributesFromSet(String name, String value, String scope) {
        logger.log(Logger.LogLevel.WARN, "[JavaScriptClient]: nativeRemoveProfileAttributesFromSet is being called");
        bridge.removeProfileAttributesFromSet(name, value, scope);
    }

    @JavascriptInterface
    public void setProfileAttribute(String name, String value, String scope) {
        logger.log(Logger.LogLevel.WARN, "[JavaScriptClient]: nativeSetProfileAttribute is being called");
        bridge.setProfileAttribute(name, value, scope);
    }

    /**
     * The no-argument tagClickEvent reaches this method with a null call to action.
     */
    @JavascriptInterface
    public void tagClickEvent(String callToAction) {
        logger.log(Logger.LogLevel.WARN, "[JavaScriptClient]: nativeTagClickEvent is being called");
        bridge.tagClickEvent(callToAction);
    }

    /**
     * The page's primitive boolean is autoboxed into NativeApi's Boolean parameter, so this path
     * never passes null.
     */
    @JavascriptInterface
    public void setOptedOut(boolean optedOut, boolean proxyUnsuppressPushToken) {
        logger.log(Logger.LogLevel.WARN, "[JavaScriptClient]: nativeSetOptedOut is being called");
        bridge.setOptedOut(optedOut, proxyUnsuppressPushToken);
    }

    @JavascriptInterface
    public void setPrivacyOptedOut(boolean privacyOptedOut, boolean proxyUnsuppressPushToken) {
        logger.log(Logger.LogLevel.WARN, "[JavaScriptClient]: nativeSetPrivacyOptedOut is being called");
        bridge.setPrivacyOptedOut(privacyOptedOut, proxyUnsuppressPushToken);
    }
}
