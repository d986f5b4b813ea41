package app.modestatus;

import android.content.Context;
import android.util.Log;

import app.network.ApiEndpoints;
import app.network.HttpCallback;
import app.network.HttpResponse;

import com.renlevik.android.dataobjects.ModeStatusResponse;
import com.renlevik.android.sayhitranslate.SayHiPreferences;

/**
 * Mirrors the server mode flags into SayHiPreferences and reports through the callback exactly once
 * per fetch.
 */
public class ModeStatusManager {
    private static void handleLoadedStatus(final ModeStatusResponse response, final Context context, ModeStatusCallback cb) {
        final boolean imageModeEnabled = response.getImageModeEnabled();
        final boolean conversationModeEnabled = response.getConversationModeEnabled();
        String deprecationDate = response.getDeprecationDate();
        // Don't clobber a valid date with an empty one
        if (deprecationDate == null || deprecationDate.isEmpty()) {
            deprecationDate = SayHiPreferences.getDeprecationDate();
        }

        Log.d(LOG_TAG, "Deprecation date before loading mode status: " + SayHiPreferences.getDeprecationDate());

        // All three values must match the stored ones for UNCHANGED; the date comparison ignores
        // case.
        if (imageModeEnabled == SayHiPreferences.isImageModeEnabled()
                && conversationModeEnabled == SayHiPreferences.isConversationModeEnabled()
                && deprecationDate.equalsIgnoreCase(SayHiPreferences.getDeprecationDate())) {
            cb.onModeStatus(ModeStatusResult.MODE_STATUS_UNCHANGED);
        } else {
            // The stored date is overwritten only by a non-empty server date or by its own current
            // value.
            SayHiPreferences.setImageModeEnabled(imageModeEnabled);
            SayHiPreferences.setConversationModeEnabled(conversationModeEnabled);
            SayHiPreferences.setDeprecationDate(deprecationDate);
            cb.onModeStatus(ModeStatusResult.MODE_STATUS_CHANGED);
        }
        Log.d(LOG_TAG, "Deprecation date after loading mode status: " + SayHiPreferences.getDeprecationDate());
    }

    /**
     * The response object is not read here; it may be null when the request failed.
     */
    private static void handleFailedStatus(final ModeStatusResponse response, final Context context, ModeStatusCallback cb) {
        // if there's a failure case we consider the "default state to be DISABLED
        // let's check to see if we were previously enabled
        if (SayHiPreferences.isImageModeEnabled() || SayHiPreferences.isConversationModeEnabled()) {
            // Note: we're not changing the deprecation date in this case - we're leaving it alone for now
            //       this method is only called on an error condition so just preserving the current setting
            //       is totally OK
            SayHiPreferences.setImageModeEnabled(false);
            SayHiPreferences.setConversationModeEnabled(false);
            cb.onModeStatus(ModeStatusResult.MODE_STATUS_CHANGED);
        } else {
            // RESPONSE_NOT_OK is reported only when both modes were already disabled, so nothing
            // changed locally.
            cb.onModeStatus(ModeStatusResult.RESPONSE_NOT_OK);
        }
    }

    /**
     * The callback runs once the request task has finished, on the thread where AsyncTask posts
     * results.
     */
    public static void fetchModeStatus(final Context context, final ModeStatusCallback cb) {
        HttpCallback<ModeStatusResponse> fetchModeStatusCb = new HttpCallback<ModeStatusResponse>() {
            @Override
            public void onResponse(HttpResponse<ModeStatusResponse> response) {
                if(response.isOk()) {
                    ModeStatusManager.handleLoadedStatus(response.getRepsonseObject(), context, cb);
                }
                else {
                    Log.e(LOG_TAG, String.format("Error getting mode status. %d:%s",
                            response.getResponseCode(), response.getResponseMessage()));
                    ModeStatusManager.handleFailedStatus(response.getRepsonseObject(), context, cb);
                }
            }
        };

        ApiEndpoints.fetchModeStatus(fetchModeStatusCb);
    }

    private static final String LOG_TAG = "ModeStatusManager";


}
