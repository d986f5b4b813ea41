/*
 * Shared helpers for the app's activities: they open view URIs only when an installed activity can
 * handle them, build email send intents, pick a store rating URL, check for accessibility services
 * and post a client version check. The URI helpers all go through resolveViewIntent, so
 * canHandleUri and openUri agree on what can be opened. The email overloads resolve string
 * resources first and then funnel into the four-argument sendEmail. sendClientVersionCheck is
 * static and asynchronous: it fills a request, stores the device id in HttpConfig, posts the
 * request, and caches the reply when it arrives.
 */
package com.renlevik.android.sayhitranslate;

import android.accessibilityservice.AccessibilityServiceInfo;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;
import android.view.accessibility.AccessibilityEvent;
import android.view.accessibility.AccessibilityManager;

import androidx.appcompat.app.AppCompatActivity;

import app.logging.CrashLogger;
import app.metrics.MetricsLogger;
import app.network.ApiEndpoints;
import app.network.HttpCallback;
import app.network.HttpConfig;
import app.network.HttpResponse;

import com.renlevik.android.dataobjects.ClientVersionCheckRequest;
import com.renlevik.android.dataobjects.ClientVersionCheckResponse;
import com.renlevik.android.dataobjects.ClientVersionHolder;
import com.renlevik.android.utils.AppConfig;
import com.renlevik.android.utils.StoreIdentifier;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract  class BaseActivity extends AppCompatActivity {

    public void sendEmailRes(int emailAddressResId, int subjectResId, int bodyResId) {
        sendEmailRes(emailAddressResId, subjectResId, bodyResId, null);
    }

    /**
     * Returns the ACTION_VIEW intent only when the package manager lists at least one activity for
     * it, and null otherwise, so a scheme that no installed app handles gives null.
     */
    public Intent resolveViewIntent(String uri) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        List list = getApplicationContext().getPackageManager().queryIntentActivities(intent, 0);
        return list.size() <= 0 ? null : intent;
    }

    public void openUri(String uri) {
        Log.d(getClass().toString(), "View URI " + uri);
        // When no handler exists this logs an error instead of calling startActivity, because
        // resolveViewIntent has returned null.
        Intent intent = resolveViewIntent(uri);
        if (intent != null) {
            startActivity(intent);
        } else {
            Log.e("SayHiBaseActivity", "Could not find intent for URI: " + uri);
        }
    }

    /**
     * Overload of canHandleUri taking a string resource id
     */
    public boolean canOpenResource(int resourceId) {
        return canHandleUri(getString(resourceId));
    }

    /**
     * Overload of openUri taking a string resource id
     */
    public void openResourceUri(int resourceId) {
        openUri(getString(resourceId));
    }

    public String getAppStoreRateUrl() {
        String url;
        // Any store result other than the two named cases falls back to the same URL key as the
        // second case, and an error is logged.
        switch (StoreIdentifier.identifyStore(getApplicationContext())) {
            case AMAZON_APP_STORE:
                url = AppConfig.getValue("sayhi_rate_amazon_appstore_url");
                break;
            case GOOGLE_PLAY:
                url = AppConfig.getValue("sayhi_rate_google_appstore_url");
                break;
            default:
                Log.e("SayHiBaseActivity", "Undefined app store installer package, using google play app store url");
                url = AppConfig.getValue("sayhi_rate_google_appstore_url");
                break;
        }
        return url;
    }

    public void sendEmailRes(int emailAddressResId, int subjectResId, int bodyResId, Uri fileUri) {
        sendEmail(getString(emailAddressResId), getString(subjectResId), getString(bodyResId), fileUri);
    }

    public void sendEmail(String emailAddress, String subject, String body) {
        sendEmail(emailAddress, subject, body, null);
    }

    /**
     * Subject and body are added only when they are non-empty. A file URI adds EXTRA_STREAM plus a
     * read-permission grant so the receiving app can open the file. The chooser is shown with an
     * empty title.
     */
    public void sendEmail(String emailAddress, String subject, String body, Uri fileUri) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("plain/text");
        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});

        if (!TextUtils.isEmpty(subject)) {
            sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        if (!TextUtils.isEmpty(body)) {
            sendIntent.putExtra(Intent.EXTRA_TEXT, body);
        }
        if (fileUri != null) {
            sendIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        startActivity(Intent.createChooser(sendIntent, ""));
    }

    public boolean canHandleUri(String uri) {
        return resolveViewIntent(uri) != null;
    }

    /**
     * Check if device has any accessibility service enabled
     *
     * @return true if there is any enabled accessibility service
     */
    public static boolean isAccessibilityEnabled(Context context) {
        // Asks for services enabled for every feedback type, and returns true as soon as one or
        // more are listed.
        AccessibilityManager am = (AccessibilityManager) context
                .getSystemService(Context.ACCESSIBILITY_SERVICE);
        List<AccessibilityServiceInfo> runningServices = am
                .getEnabledAccessibilityServiceList(AccessibilityEvent.TYPES_ALL_MASK);

        return (runningServices.size() > 0);
    }

    /**
     * catalogVersion fills the language version field. The whole build-and-send runs inside the
     * try, so an exception raised while building or posting is sent to the crash logger instead of
     * propagating to the caller.
     */
    public static void sendClientVersionCheck(String catalogVersion, String appVersion) {
        try {
            ClientVersionCheckRequest request = new ClientVersionCheckRequest();
            request.setLanguageVersion(catalogVersion);
            request.setAppName("SayHi Android");
            request.setOs("Android");
            request.setModel(Build.MODEL);
            request.setOsVersion(String.format("%s (API %s)", Build.VERSION.RELEASE, Build.VERSION.SDK_INT));
            request.setServiceKey(CriticalDataDecoder.decodeCriticalData());
            // With a null appVersion the app version field is left unset.
            if (appVersion != null) {
                request.setAppVersion(appVersion);
            }
            // The device id is created once and then reused from preferences. It is written to
            // HttpConfig.deviceId as well as to the request before the post is sent.
            String deviceId = SayHiPreferences.getOrCreateUuid();
            request.setDeviceId(deviceId);
            HttpConfig.deviceId = deviceId;
            ApiEndpoints.postClientVersionCheck(request, new HttpCallback<ClientVersionCheckResponse>() {
                @Override
                public void onResponse(HttpResponse<ClientVersionCheckResponse> response) {
                    Map<String, String> attributes = new HashMap<>();

                    // On success the response is cached in ClientVersionHolder and its
                    // data-logging flag is saved to preferences. On failure only the error is
                    // recorded, formatted as code and message, for example "500:" followed by the
                    // server's message. In both cases exactly one "Client Version Check" metrics
                    // event is logged.
                    if (response.isOk()) {
                        ClientVersionCheckResponse getVersionResponse = response.getRepsonseObject();
                        attributes.put("failure", "false");
                        attributes.put("hasLanguageData", String.valueOf(getVersionResponse.getHasLanguageData()));
                        attributes.put("isDeprecated", String.valueOf(getVersionResponse.getIsDeprecated()));

                        ClientVersionHolder.setClientVersionResponse(getVersionResponse);
                        SayHiPreferences.setLocalyticsDataLoggingEnabled(getVersionResponse.getIsLocalyticsDataLoggingEnabled());

                    } else {
                        attributes.put("failure", "true");
                        attributes.put("error", String.format("%d:%s", response.getResponseCode(), response.getResponseMessage()));
                    }
                    MetricsLogger.logEventWithAttributes("Client Version Check", attributes);
                }
            });
        } catch (Exception e) {
            CrashLogger.log(Log.ERROR, "SayHiBaseActivity", "Error sending client version request");
            CrashLogger.logException(e);
        }
    }

}
