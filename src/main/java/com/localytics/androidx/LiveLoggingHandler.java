/*
 * Runs a time-limited live logging session that stores JSON events in a local table and uploads
 * them in batches through a Looper-driven handler. The listener callbacks, sendRawMessage,
 * requestStateUpdate and requestPairing mostly turn their input into messages, and processMessage
 * does the work in queue order. SESSION_UPDATE sets sessionId and an expiry, which opens the gate
 * in upload. Raw logs, state snapshots and the integration report are then written by storeLog,
 * batched by readPendingLogs and buildUploadBody, and sent. The upload callback maps each HTTP
 * status to a retry, a further batch carrying the returned sequence token, or TEARDOWN, which
 * wipes the table and ends the session. Pairing runs through LiveLogPairingTask, whose callback
 * feeds START, PAIR_SUCCESS, SESSION_UPDATE or TEARDOWN back into the same queue.
 */
package com.localytics.androidx;

import android.annotation.SuppressLint;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.location.Location;
import android.os.Build;
import android.os.Looper;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Pair;

import androidx.core.app.NotificationManagerCompat;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LiveLoggingHandler extends UploadHandlerBase implements CampaignListener2, LocationListener {
    /**
     * Message codes handled by processMessage. Any code not listed here falls through to
     * super.processMessage, so these values must not collide with codes the base class handles.
     */
    private static final int STATE_UPDATE = 602;
    private static final int SESSION_UPDATE = 600;
    private static final int START = 603;
    private static final int LOG_UPDATE = 601;
    private static final int UPDATE_MONITORED_REGIONS = 605;
    private static final int TEARDOWN = 606;
    private static final int INVALID_PAIRING_CODE = 607;
    private static final int UPDATE_SEQUENCE_TOKEN = 608;
    private static final int PAIR_SUCCESS = 604;
    /**
     * Whitelist of stateObject keys copied into each state event by logStateUpdate. A key written
     * to stateObject but missing here is never reported.
     */
    private static final String[] STATE_KEYS = { "identifiers", "custom_dimensions", "customer_id", "push_token", "notifications_disabled", "notification_permission_granted", "location_permission_granted", "lat", "lng",  "monitored_places_regions", "places_campaigns_on_device", "inapp_campaigns_on_device", "inbox_campaigns_on_device", "places_geofences_url" };
    /**
     * Value of the "state" field from the last successful upload response, sent back in the next
     * body. It is cleared to null by teardown, by a 409, or by a response without "state".
     */
    private String sequenceToken = "";
    /**
     * An empty or null session id makes upload refuse to run, so nothing is sent until
     * SESSION_UPDATE sets it.
     */
    private String sessionId = "";
    /**
     * Accumulated device state. Each updateState call overwrites only the keys present in its
     * input, so earlier values persist between partial updates.
     */
    private final JSONObject stateObject = new JSONObject();
    /**
     * Wall-clock millis after which the session counts as expired. It starts at -1, which is
     * always in the past.
     */
    private long liveLoggingExpiry = -1L;
    /**
     * Ids of currently monitored regions, kept across UPDATE_MONITORED_REGIONS messages and
     * reported as monitored_places_regions.
     */
    private final Set<String> monitoredRegions = new HashSet<>();
    private final LiveLogPairingTask pairer;
    /**
     * Counts back-to-back retryable pairing failures. The pairing callback gives up once it
     * reaches 3.
     */
    private int consecutiveFailures = 0;
    
    LiveLoggingHandler(final AppContext context, final Looper looper, final Logger logger) {
        super(context, looper, logger, "Logging", true, 0);
        this.pairer = new LiveLogPairingTask(context, this, logger, this.createPairingCallback());
    }
    
    @Override
    public void onAttributesChanged(final Map<String, Object> identifiers, final Map<String, Object> dimensions, final boolean campaignsChanged) {
        // All of these must hold to start a session: the live logging setting, a non-null
        // dimension map, and both keys present. If any is missing, the else branch tears the
        // session down.
        if (GeofenceSettings.getInstance().isLiveLoggingEnabled() && dimensions != null && dimensions.containsKey("live_logging_duration_millis") && dimensions.containsKey("live_logging_session_id")) {
            final String sessionId = JsonConverter.getString(dimensions, "live_logging_session_id");
            final long duration = JsonConverter.getLong(dimensions, "live_logging_duration_millis");
            // Example: with the clock at 1,000,000 and a duration of 600,000, the expiry is
            // 1,600,000. A zero or negative duration, or an empty id, falls through to teardown
            // instead.
            if (duration > 0L && !TextUtils.isEmpty(sessionId)) {
                final long expiry = this.appContext.getCurrentTimeMillis() + duration;
                Logger.loggingEnabled = true;
                Logger.liveLoggingEnabled = true;
                super.logger.log(Logger.LogLevel.INFO, "Manifest delivery returned with valid live logging keys, beginning uploads");
                this.queueMessage(this.obtainMessage(SESSION_UPDATE, new Object[] { expiry, sessionId }));
                return;
            }
            super.logger.log(Logger.LogLevel.INFO, "Manifest delivery returned with invalid live logging keys, shutting down service");
            // Teardown is queued as urgent so it is handled ahead of queued log messages.
            this.queueUrgentMessage(this.obtainMessage(TEARDOWN));
            return;
        }
        else {
            super.logger.log(Logger.LogLevel.INFO, "Manifest delivery returned with no live logging keys, shutting down service");
            this.queueUrgentMessage(this.obtainMessage(TEARDOWN));
        }
    }

    @Override
    public void refresh() {
    }
    
    @Override
    void initialize() {
        // The store is created lazily, only when none has been set yet, and takes the lower-cased
        // silo name.
        if (super.logStore == null) {
            super.logStore = new MonitorLogStore(super.appContext, super.siloName.toLowerCase(), super.logger);
        }
        try {
            // Seeds stateObject from the analytics state so the first state event is complete. On
            // failure the error is logged and state stays empty until later updates.
            this.updateState((Map<String, Object>)super.appContext.getAnalyticsState().get());
        }
        catch (Exception ex) {
            super.logger.log(Logger.LogLevel.ERROR, "Failed to retrieve initial state object from Analytics Silo", ex);
        }
    }
    
    @Override
    void processMessage(final Message message) throws Exception {
        switch (message.what) {
            // Both the manifest path and the pairing callback arrive here with a boxed expiry and
            // a session id. Recording the integration report before the upload puts it first in
            // the batch.
            case SESSION_UPDATE: {
                final Object[] array = (Object[]) message.obj;
                this.liveLoggingExpiry = (long) array[0];
                this.sessionId = (String) array[1];
                this.logIntegrationInfo();
                this.upload(false);
                break;
            }
            case LOG_UPDATE: {
                // The raw string must be a JSON object. If it is not, the JSONException leaves
                // processMessage before upload is called.
                this.logMessage((String) message.obj);
                this.upload(false);
                break;
            }
            case STATE_UPDATE: {
                this.updateState((Map<String, Object>) message.obj);
                break;
            }
            case START: {
                final String pairingSource = (String) message.obj;
                // A null source keeps whatever pairing source the pairer already has.
                if (pairingSource != null) {
                    this.pairer.setPairingSource(pairingSource);
                }
                // The initial pairing payload carries device info, customer id and SDK version,
                // and passes no session id.
                final JSONObject jsonObject = new JSONObject();
                jsonObject.put("device_info", (Object)this.getDeviceInfo(super.appContext.getContext()));
                jsonObject.put("customer_id", super.appContext.getCustomerId().get());
                jsonObject.put("sdk_version", (Object) SdkConfig.sdkVersion);
                this.pairer.configure(true, null, jsonObject);
                break;
            }
            case PAIR_SUCCESS: {
                // Follow-up pairing step, passing the session id from the previous pairing result
                // and no payload.
                this.pairer.configure(false, (String) message.obj, null);
                break;
            }
            case UPDATE_MONITORED_REGIONS: {
                final Object[] array = (Object[]) message.obj;
                // Removals are applied before additions, so a region id that appears in both lists
                // ends up monitored.
                for (final Region region : (List<Region>) array[1]) {
                    this.monitoredRegions.remove(region.getRegionId());
                }
                for (final Region region : (List<Region>) array[0]) {
                    this.monitoredRegions.add(region.getRegionId());
                }
                this.stateObject.put("monitored_places_regions", (Object) new JSONArray(this.monitoredRegions));
                this.logStateUpdate();
                break;
            }
            case TEARDOWN: {
                // Clears the session and the stored logs before ending the upload cycle, so no
                // further batch is built from old rows.
                this.resetLiveLogging();
                this.finishUploading();
                break;
            }
            case INVALID_PAIRING_CODE: {
                // Dropping the token makes the next body omit "state", and the upload is tried
                // again at once.
                this.sequenceToken = null;
                this.upload(false);
                break;
            }
            case UPDATE_SEQUENCE_TOKEN: {
                final Object[] array = (Object[]) message.obj;
                final String responseBody = (String) array[0];
                // maxRowId is the highest row id the batch contained. It is 0 or less when nothing
                // was sent, and then deletion is skipped.
                final int maxRowId = (int) array[1];
                if (maxRowId > 0) {
                    super.logger.log(Logger.LogLevel.INFO, String.format("Uploaded maximum row %s on the %s silo", Integer.valueOf(maxRowId), super.siloName.toLowerCase()));
                    this.deleteUploadedRows(maxRowId);
                }
                // A null body, which is what a 400 sends, clears the token. A success body
                // replaces it with its "state" field.
                this.updateSequenceToken(true, responseBody);
                super.pendingUpload = null;
                super.isUploading = false;
                // Example: with maxRowToUpload at 2500 and a batch ending at row 1000, the rows do
                // not match, so another upload sends the next batch. Only when the batch reaches
                // maxRowToUpload does the cycle finish.
                if (maxRowId == super.maxRowToUpload) {
                    this.finishUploading();
                    break;
                }
                this.upload(false);
                break;
            }
            default: {
                super.processMessage(message);
                break;
            }
        }
    }
    
    @Override
    void upload(final boolean force, final int attempt) {
        // All three checks must pass, or the request is dropped without being rescheduled here.
        // The checks are a 500 ms gap since the last upload (last at 10,000 and now 10,300 is
        // skipped), a live session id, and a session that has not expired. Short-circuit order
        // means isLiveLoggingExpired, and the reset it can trigger, runs only after the first two
        // pass.
        if (super.appContext.getCurrentTimeMillis() - super.lastUploadTime > 500L && !TextUtils.isEmpty(this.sessionId) && !this.isLiveLoggingExpired()) {
            super.upload(force, attempt);
        }
    }
    
    @Override
    protected UploadRequest createRequest() {
        final Pair<Integer, String> uploadBody = this.buildUploadBody();
        // A row id of 0 (empty table or read error) or -1 (first row alone over the batch limit)
        // ends the cycle with no request.
        if (uploadBody.first > 0) {
            return new LogUploadTask(super.appContext, this.sessionId, uploadBody, this, super.logger, this.createUploadCallback());
        }
        super.isUploading = false;
        this.finishUploading();
        return null;
    }
    
    @Override
    protected int getMaxRowToUpload() {
        int maxRowId = 0;
        // Ids are sorted ascending so the last row holds the largest id. An empty table or an
        // error leaves the result at 0.
        try (final Cursor cursor = super.logStore.query("live_monitor_logs", new String[] { "_id" }, null, null, "_id ASC")) {
            if (cursor.moveToLast()) {
                maxRowId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
            }
        }
        catch (Exception ex) {
            super.logger.log(Logger.LogLevel.ERROR, "Exception while getting max row to upload", ex);
        }
        return maxRowId;
    }
    
    @Override
    protected void deleteUploadedRows(final int n) {
        // Deletes every row up to and including n, matching the inclusive maxRowId of the uploaded
        // batch.
        super.logStore.delete("live_monitor_logs", "_id <= " + n, null);
    }
    
    @Override
    protected void updateSequenceToken(final boolean b, final String s) {
        try {
            // The token is kept only on success with a body. optString yields null when the
            // response lacks "state", and a body that is not JSON throws and leaves the old token
            // in place.
            this.sequenceToken = (b && s != null ? new JSONObject(s).optString("state", null) : null);
            super.logStore.flush();
        }
        catch (Exception ex) {
            super.logger.log(Logger.LogLevel.WARN, "Failed to save loguana sequence token", ex);
        }
    }
    
    @Override
    public void onLocationUpdate(final Location location) {
        // A null location is ignored. Otherwise lat and lng are merged into the state through the
        // queue, as a partial update.
        if (location != null) {
            final HashMap hashMap = new HashMap();
            hashMap.put("lat", location.getLatitude());
            hashMap.put("lng", location.getLongitude());
            this.queueMessage(this.obtainMessage(STATE_UPDATE, hashMap));
        }
    }
    
    @Override
    public void onRegionEvent(final List<Region> list, final Region.RegionEvent monitorMessage) {
    }
    
    @Override
    public void onRegionsChanged(final List<CircularRegion> added, final List<CircularRegion> removed) {
        // Element 0 holds the added regions and element 1 the removed ones, in the order
        // UPDATE_MONITORED_REGIONS reads them.
        this.queueMessage(this.obtainMessage(UPDATE_MONITORED_REGIONS, new Object[] { added, removed }));
    }
    
    void sendRawMessage(final String message) {
        this.queueMessage(this.obtainMessage(LOG_UPDATE, message));
    }
    
    void requestStateUpdate(final Map<String, Object> state) {
        this.queueMessage(this.obtainMessage(STATE_UPDATE, state));
    }
    
    void requestPairing(final String pairingSource) {
        this.queueMessage(this.obtainMessage(START, pairingSource));
    }
    
    private void updateState(final Map<String, Object> obj) {
        try {
            final Context context = super.appContext.getContext();
            if (obj.containsKey("identifiers")) {
                // The identifier map is converted wholesale, replacing any previous identifiers
                // object.
                this.stateObject.put("identifiers", (Object)new JSONObject((Map) obj.get("identifiers")));
            }
            if (obj.containsKey("custom_dimensions")) {
                final Map map = (Map) obj.get("custom_dimensions");
                final JSONObject value = new JSONObject();
                for (final Map.Entry entry : (Set<Map.Entry>) map.entrySet()) {
                    // Dimension keys must be Integers and become string keys, so {1: "gold"}
                    // becomes {"1": "gold"}. Any other key type throws here, and the catch then
                    // skips the state event while keeping the keys already written.
                    value.put(((Integer) entry.getKey()).toString(), entry.getValue());
                }
                this.stateObject.put("custom_dimensions", (Object)value);
            }
            if (obj.containsKey("customer_id")) {
                this.stateObject.put("customer_id", obj.get("customer_id"));
            }
            if (obj.containsKey("push_token")) {
                this.stateObject.put("push_token", obj.get("push_token"));
            }
            if (obj.containsKey("notifications_disabled")) {
                this.stateObject.put("notifications_disabled", obj.get("notifications_disabled"));
            }
            if (obj.containsKey("lat")) {
                this.stateObject.put("lat", obj.get("lat"));
            }
            if (obj.containsKey("lng")) {
                this.stateObject.put("lng", obj.get("lng"));
            }
            if (obj.containsKey("inapp_campaigns_on_device")) {
                this.stateObject.put("inapp_campaigns_on_device", (Object)new JSONArray((List) obj.get("inapp_campaigns_on_device")));
            }
            if (obj.containsKey("inbox_campaigns_on_device")) {
                this.stateObject.put("inbox_campaigns_on_device", (Object)new JSONArray((List) obj.get("inbox_campaigns_on_device")));
            }
            if (obj.containsKey("places_campaigns_on_device")) {
                this.stateObject.put("places_campaigns_on_device", (Object)new JSONArray((List) obj.get("places_campaigns_on_device")));
            }
            if (obj.containsKey("places_geofences_url")) {
                this.stateObject.put("places_geofences_url", obj.get("places_geofences_url"));
            }
            // The two permission flags are recomputed on every update, whatever keys the input
            // carries.
            this.stateObject.put("notification_permission_granted", NotificationManagerCompat.from(context).areNotificationsEnabled());
            this.stateObject.put("location_permission_granted", DeviceInfo.hasLocationPermission(context));
            // Every successful merge records a full state snapshot as a new event. Uploading it
            // waits for the next upload trigger.
            this.logStateUpdate();
        }
        catch (Exception ex) {
            super.logger.log(Logger.LogLevel.ERROR, "Failed to populate state object", ex);
        }
    }
    
    private boolean isLiveLoggingExpired() {
        // Expiry is strictly before now. A live check therefore also resets the session as a side
        // effect, so callers get a cleared session along with true.
        final boolean expired = this.liveLoggingExpiry < super.appContext.getCurrentTimeMillis();
        if (expired) {
            this.resetLiveLogging();
        }
        return expired;
    }
    
    @SuppressLint("NewApi")
    private void logIntegrationInfo() throws JSONException {
        final Context context = super.appContext.getContext();
        final JSONObject jsonObject = new JSONObject();
        final JSONObject jsonObject2 = new JSONObject();
        jsonObject.put("type", (Object)"integration");
        final JSONObject jsonObject3 = new JSONObject();
        jsonObject3.put("localytics_options", (Object)GeofenceSettings.getOptionsJson());
        jsonObject3.put("sdk_version", (Object) SdkConfig.sdkVersion);
        jsonObject3.put("automatic_integration", appContext.isAutoIntegrated());
        jsonObject3.put("analytics_listener_mplemented", appContext.hasAnalyticsListener());
        jsonObject3.put("messaging_listener_implemented", InAppManager.getInstance().hasMessagingListener());
        jsonObject3.put("location_listener_implemented", appContext.hasLocationListener());
        jsonObject3.put("cta_listener_implemented", InAppManager.getInstance().hasCallToActionListener());
        final JSONObject jsonObject4 = new JSONObject();
        jsonObject4.put("adid_appended_to_inapp", SdkConfig.adidAppendedToInApp);
        jsonObject4.put("inapp_dismiss_button_position", appContext.getInAppDismissButtonLocation() == LocalyticsFacade.Side.LEFT ? "left" : "right");
        jsonObject3.put("in_app", (Object)jsonObject4);
        final JSONObject jsonObject5 = new JSONObject();
        jsonObject5.put("adid_appended_to_inbox", SdkConfig.adidAppendedToInbox);
        jsonObject3.put("inbox", (Object)jsonObject5);
        final JSONObject jsonObject6 = new JSONObject();
        jsonObject6.put("has_fcm", FirebaseChecks.hasFcm());
        // Read once and reported under both push and places.
        final boolean notificationsDisabled = appContext.areNotificationsDisabled();
        jsonObject6.put("notifications_disabled", notificationsDisabled);
        jsonObject6.put("push_token", appContext.getPushToken());
        // Each component class name is probed twice: once with the plain enabled check and once
        // with the subclass variant.
        jsonObject6.put("push_tracking_activity_in_manifest", ComponentChecker.isActivityEnabled(context, "com.localytics.androidx.PushTrackingActivity", super.logger));
        jsonObject6.put("has_localytics_firebase_token_service", ComponentChecker.isServiceEnabled(context, "com.localytics.androidx.FirebaseTokenService", super.logger));
        jsonObject6.put("has_localytics_firebase_token_service_extended", ComponentChecker.isServiceSubclassEnabled(context, "com.localytics.androidx.FirebaseTokenService", super.logger));
        jsonObject6.put("has_firebase_token_service", ComponentChecker.isServiceEnabled(context, "com.google.firebase.iid.FirebaseInstanceIdService", super.logger));
        jsonObject6.put("has_firebase_token_service_extended", ComponentChecker.isServiceSubclassEnabled(context, "com.google.firebase.iid.FirebaseInstanceIdService", super.logger));
        jsonObject6.put("has_localytics_firebase_messaging_service", ComponentChecker.isServiceEnabled(context, "com.localytics.androidx.FirebaseService", super.logger));
        jsonObject6.put("has_localytics_firebase_messaging_service_extended", ComponentChecker.isServiceSubclassEnabled(context, "com.localytics.androidx.FirebaseService", super.logger));
        jsonObject6.put("has_firebase_messaging_service", ComponentChecker.isServiceEnabled(context, "com.google.firebase.messaging.FirebaseMessagingService", super.logger));
        jsonObject6.put("has_firebase_messaging_service_extended", ComponentChecker.isServiceSubclassEnabled(context, "com.google.firebase.messaging.FirebaseMessagingService", super.logger));
        jsonObject3.put("push", (Object)jsonObject6);
        final JSONObject jsonObject7 = new JSONObject();
        jsonObject7.put("has_gcm", FirebaseChecks.hasGcm());
        jsonObject7.put("has_location", FirebaseChecks.hasLocation());
        jsonObject7.put("notifications_disabled", notificationsDisabled);
        jsonObject7.put("has_location_update_receiver", ComponentChecker.isReceiverEnabled(context, "com.localytics.android.LocationUpdateReceiver", super.logger));
        jsonObject7.put("has_location_update_receiver_extended", ComponentChecker.isReceiverSubclassEnabled(context, "com.localytics.android.LocationUpdateReceiver", super.logger));
        jsonObject7.put("has_work_manager", FirebaseChecks.hasWorkManager());
        jsonObject3.put("places", (Object)jsonObject7);
        jsonObject2.put("integration", (Object)jsonObject3);
        jsonObject2.put("device_info", (Object)this.getDeviceInfo(context));
        // Event shape: message {type: "integration", metadata: {integration, device_info}} plus a
        // timestamp. It is stored as one row and subject to the size cap in storeLog.
        jsonObject.put("metadata", (Object)jsonObject2);
        final JSONObject jsonObject8 = new JSONObject();
        jsonObject8.put("message", (Object)jsonObject);
        jsonObject8.put("timestamp", super.appContext.getCurrentTimeMillis());
        this.storeLog(jsonObject8);
    }
    
    private JSONObject getDeviceInfo(final Context context) throws JSONException {
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("install_id", super.appContext.getInstallId());
        jsonObject.put("manufacturer", DeviceInfo.getManufacturer());
        jsonObject.put("os_version", Build.VERSION.RELEASE);
        jsonObject.put("model", Build.MODEL);
        jsonObject.put("app_version", DeviceInfo.getAppVersion(context));
        jsonObject.put("device_platform", "Android");
        jsonObject.put("language", Locale.getDefault().getLanguage());
        jsonObject.put("package_name", context.getPackageName());
        jsonObject.put("android_id", DeviceInfo.getAndroidId(context));
        final DeviceInfo.AdvertisingInfo advertisingInfo = DeviceInfo.getAdvertisingInfo(context);
        if (advertisingInfo != null) {
            jsonObject.put("limit_ad_tracking", advertisingInfo.limitAdTracking);
            // The advertising id is added only when ad tracking is not limited. The limit flag
            // itself is always reported when info is available.
            if (!advertisingInfo.limitAdTracking) {
                jsonObject.put("advertising_id", advertisingInfo.id);
            }
        }
        jsonObject.put("facebook_attribution", DeviceInfo.getFacebookAttribution(context));
        final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Carrier and network fields are added only when the telephony service exists.
        if (telephonyManager != null) {
            jsonObject.put("network_country", telephonyManager.getNetworkCountryIso());
            jsonObject.put("network_sim_country", telephonyManager.getSimCountryIso());
            jsonObject.put("network_carrier", telephonyManager.getNetworkOperatorName());
            jsonObject.put("network_type", DeviceInfo.getNetworkType(telephonyManager, context));
        }
        jsonObject.put("tzid", TimeZone.getDefault().getID());
        @SuppressLint("WrongConstant") final NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels are reported from API level 26 on.
        if (notificationManager != null && Build.VERSION.SDK_INT >= 26) {
            final JSONArray jsonArray = new JSONArray();
            @SuppressLint("NewApi") final List<NotificationChannel> notificationChannels = notificationManager.getNotificationChannels();
            for (final NotificationChannel notificationChannel : notificationChannels) {
                final JSONObject jsonObject2 = new JSONObject();
                jsonObject2.put("id", notificationChannel.getId());
                jsonObject2.put("name", notificationChannel.getName());
                jsonObject2.put("description", notificationChannel.getDescription());
                jsonObject2.put("group", notificationChannel.getGroup());
                jsonObject2.put("importance", notificationChannel.getImportance());
                jsonObject2.put("lockscreen_visibility", notificationChannel.getLockscreenVisibility());
                jsonObject2.put("vibrate", notificationChannel.shouldVibrate());
                jsonObject2.put("bypass_dnd", notificationChannel.canBypassDnd());
                jsonObject2.put("badge", notificationChannel.canShowBadge());
                jsonObject2.put("lights", notificationChannel.shouldShowLights());
                jsonArray.put((Object)jsonObject2);
            }
            jsonObject.put("notification_channels", (Object)jsonArray);
        }
        return jsonObject;
    }
    
    private void logStateUpdate() throws JSONException {
        final JSONObject jsonObject = new JSONObject();
        jsonObject.put("type", (Object)"state");
        // Copies only the whitelisted names, leaving out any key stateObject does not yet hold.
        jsonObject.put("metadata", (Object)new JSONObject(this.stateObject, LiveLoggingHandler.STATE_KEYS));
        final JSONObject jsonObject2 = new JSONObject();
        jsonObject2.put("message", (Object)jsonObject);
        jsonObject2.put("timestamp", super.appContext.getCurrentTimeMillis());
        this.storeLog(jsonObject2);
    }
    
    private void logMessage(final String message) throws JSONException {
        final JSONObject jsonObject = new JSONObject();
        // The raw message is nested as parsed JSON, not as a string, alongside the time it was
        // handled.
        jsonObject.put("message", new JSONObject(message));
        jsonObject.put("timestamp", super.appContext.getCurrentTimeMillis());
        this.storeLog(jsonObject);
    }
    
    // Reads at most 1000 stored logs, stopping before the batch reaches 900000 bytes
    private Pair<Integer, JSONArray> readPendingLogs() {
        try (final Cursor cursor = super.logStore.query("live_monitor_logs", null, null, null, "_id ASC")) {
            final JSONArray jsonArray = new JSONArray();
            int lastRowId = -1;
            int n = 0;
            // The byte total includes the row that crosses the limit, and that row is left out of
            // the batch. Example: rows of 400,000, 400,000 and 200,000 bytes reach 1,000,000 on
            // the third, so only the first two go. Their last id becomes the batch's max row.
            while (cursor.moveToNext() && jsonArray.length() < 1000) {
                final String string = cursor.getString(cursor.getColumnIndexOrThrow("log"));
                n += string.getBytes(StandardCharsets.UTF_8).length;
                if (n >= 900000.0) {
                    // If the very first row is already over the limit, lastRowId is still -1 and
                    // the array is empty.
                    return (Pair<Integer, JSONArray>)new Pair(lastRowId, jsonArray);
                }
                lastRowId = cursor.getInt(cursor.getColumnIndexOrThrow("_id"));
                jsonArray.put((Object)new JSONObject(string));
            }
            return (Pair<Integer, JSONArray>)new Pair(lastRowId, jsonArray);
        }
        catch (Exception ex) {
            super.logger.log(Logger.LogLevel.ERROR, "Exception while getting data to upload", ex);
            // Row 0 on error makes createRequest end the cycle without sending.
            return (Pair<Integer, JSONArray>)new Pair(0, new JSONArray());
        }
    }
    
    private Pair<Integer, String> buildUploadBody() {
        try {
            final JSONObject jsonObject = new JSONObject();
            // The server token is sent only when one is held, so the first batch of a session has
            // no "state" field.
            if (!TextUtils.isEmpty(this.sequenceToken)) {
                jsonObject.put("state", (Object)this.sequenceToken);
            }
            final Pair<Integer, JSONArray> pendingLogs = this.readPendingLogs();
            jsonObject.put("events", pendingLogs.second);
            // The pair carries the batch's highest row id with the serialized body, so rows can be
            // deleted once the upload succeeds.
            return (Pair<Integer, String>)new Pair(pendingLogs.first, jsonObject.toString());
        }
        catch (JSONException ex) {
            super.logger.log(Logger.LogLevel.ERROR, "Failed to generate message body for loguana request", (Throwable)ex);
            return (Pair<Integer, String>)new Pair(0, "");
        }
    }
    
    // Drops events at or above 90% of 256 KiB
    private void storeLog(final JSONObject jsonObject) {
        // The size is measured on UTF-8 bytes of the serialized event.
        if (jsonObject.toString().getBytes(StandardCharsets.UTF_8).length >= 235929.6) {
            super.logger.log(Logger.LogLevel.WARN, "Log events was greater than 256 KiB, dropping");
            return;
        }
        final ContentValues contentValues = new ContentValues();
        contentValues.put("log", jsonObject.toString());
        super.logStore.insert("live_monitor_logs", contentValues);
    }
    
    private void resetLiveLogging() {
        Logger.deactivate();
        // Queued raw log messages are discarded so they are not stored after the table is wiped.
        this.removeMessages(LOG_UPDATE);
        this.sequenceToken = null;
        this.sessionId = null;
        super.logStore.delete("live_monitor_logs", null, null);
        super.logStore.flush();
        // Setting the expiry to now makes later expiry checks report expired until a new
        // SESSION_UPDATE arrives.
        this.liveLoggingExpiry = super.appContext.getCurrentTimeMillis();
    }
    
    private ResultCallback<LiveLogPairingTask.PairingResult> createPairingCallback() {
        return new ResultCallback<LiveLogPairingTask.PairingResult>() {
            @Override
            public void onResult(final LiveLogPairingTask.PairingResult pairingResult) {
                try {
                    // On success: an initiation result configures at once; shouldRetry waits 2 s; a
                    // future expiry starts the session; an expiry already past tears down.
                    if (pairingResult.isSuccess()) {
                        LiveLoggingHandler.this.consecutiveFailures = 0;
                        if (pairingResult.isInitiation()) {
                            LiveLoggingHandler.this.queueMessage(LiveLoggingHandler.this.obtainMessage(LiveLoggingHandler.PAIR_SUCCESS, pairingResult.getSessionId()));
                        }
                        else if (pairingResult.shouldRetry()) {
                            LiveLoggingHandler.this.queueMessageDelayed(LiveLoggingHandler.this.obtainMessage(LiveLoggingHandler.PAIR_SUCCESS, pairingResult.getSessionId()), TimeUnit.SECONDS.toMillis(2L));
                        }
                        else if (pairingResult.getExpiry() > LiveLoggingHandler.this.appContext.getCurrentTimeMillis()) {
                            LiveLoggingHandler.this.queueMessage(LiveLoggingHandler.this.obtainMessage(LiveLoggingHandler.SESSION_UPDATE, new Object[] { pairingResult.getExpiry(), pairingResult.getSessionId() }));
                        }
                        else {
                            LiveLoggingHandler.this.queueMessage(LiveLoggingHandler.this.obtainMessage(LiveLoggingHandler.TEARDOWN));
                        }
                    }
                    else if (pairingResult.shouldRetry()) {
                        // Post-increment lets counts 0, 1 and 2 retry, giving three retries. The
                        // fourth failure resets the count and stops without teardown.
                        if (LiveLoggingHandler.this.consecutiveFailures++ < 3) {
                            // The step to repeat is chosen by whether the failed call was the
                            // initial pairing request.
                            final int what = pairingResult.isInitiation() ? LiveLoggingHandler.START : LiveLoggingHandler.PAIR_SUCCESS;
                            // The delay scales with the base class retryCount. Example: retryCount
                            // 2 waits 20,000 ms.
                            LiveLoggingHandler.this.queueMessageDelayed(LiveLoggingHandler.this.obtainMessage(what, pairingResult.getSessionId()), LiveLoggingHandler.this.retryCount * 10000L);
                        }
                        else {
                            LiveLoggingHandler.this.consecutiveFailures = 0;
                        }
                    }
                    else {
                        LiveLoggingHandler.this.consecutiveFailures = 0;
                        // A non-retryable pairing failure ends the session.
                        LiveLoggingHandler.this.queueMessage(LiveLoggingHandler.this.obtainMessage(LiveLoggingHandler.TEARDOWN));
                    }
                }
                catch (Exception ex) {
                    LiveLoggingHandler.this.logger.log(Logger.LogLevel.ERROR, "Failed to interpret live logging pairing response", ex);
                }
            }
        };
    }
    
    private ResultCallback<LogUploadTask.UploadResult> createUploadCallback() {
        return new ResultCallback<LogUploadTask.UploadResult>() {
            @Override
            public void onResult(final LogUploadTask.UploadResult uploadResult) {
                try {
                    final int responseCode = uploadResult.getResponseCode();
                    // 429 and 5xx are retried. 403 and other 4xx tear down. 409 resets the token.
                    // 400 drops the batch. Anything else counts as success.
                    if (responseCode == 429) {
                        LiveLoggingHandler.this.retryUpload();
                    }
                    else if (responseCode == 403) {
                        LiveLoggingHandler.this.queueUrgentMessage(LiveLoggingHandler.this.obtainMessage(LiveLoggingHandler.TEARDOWN));
                    }
                    else if (responseCode == 409) {
                        LiveLoggingHandler.this.queueUrgentMessage(LiveLoggingHandler.this.obtainMessage(LiveLoggingHandler.INVALID_PAIRING_CODE));
                    }
                    else if (responseCode == 400) {
                        // A 400 reuses the success path with a null body: the batch rows are
                        // deleted and the token is cleared.
                        LiveLoggingHandler.this.queueUrgentMessage(LiveLoggingHandler.this.obtainMessage(LiveLoggingHandler.UPDATE_SEQUENCE_TOKEN, new Object[] { null, uploadResult.getMaxRowId() }));
                    }
                    else if (responseCode > 400 && responseCode <= 499) {
                        LiveLoggingHandler.this.queueUrgentMessage(LiveLoggingHandler.this.obtainMessage(LiveLoggingHandler.TEARDOWN));
                    }
                    else if (responseCode >= 500 && responseCode <= 599) {
                        LiveLoggingHandler.this.retryUpload();
                    }
                    else {
                        LiveLoggingHandler.this.logger.log(Logger.LogLevel.INFO, String.format("Successfully uploaded %s rows of data on the %s silo", uploadResult.getMaxRowId(), LiveLoggingHandler.this.siloName.toLowerCase()));
                        LiveLoggingHandler.this.queueUrgentMessage(LiveLoggingHandler.this.obtainMessage(LiveLoggingHandler.UPDATE_SEQUENCE_TOKEN, new Object[] { uploadResult.getResponseBody(), uploadResult.getMaxRowId() }));
                    }
                }
                catch (Exception ex) {
                    LiveLoggingHandler.this.logger.log(Logger.LogLevel.ERROR, "Failed to parse log upload response", ex);
                    // A response that cannot be handled ends the session rather than leaving the
                    // upload pending.
                    LiveLoggingHandler.this.queueUrgentMessage(LiveLoggingHandler.this.obtainMessage(LiveLoggingHandler.TEARDOWN));
                }
            }
        };
    }
    
    private void retryUpload() {
        // Retries continue while the base retry count is within maxRetries. After that the cycle
        // finishes and the rows stay stored for a later upload.
        if (super.retryCount <= super.maxRetries) {
            this.scheduleRetry();
        }
        else {
            this.finishUploading();
        }
    }
}
