/*
 * Batches queued profile changes into one JSON request and posts it to a per-customer profiles
 * URL. Changes are visited in ascending id order. The customer id and database come from the first
 * entry only, and each entry's third slot is appended as already-serialized JSON. The method
 * returns the highest id on success, or 0 otherwise.
 */
package com.localytics.androidx;

import android.net.Uri;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

final class ProfileChangeUploader extends HttpConnections {
  /**
   * Keys are change ids, and values are Object arrays of customer id, database and change JSON.
   */
  final TreeMap<Integer, Object> changes;

  ProfileChangeUploader(TreeMap<Integer, Object> changes, String appKey, AppContext context, LogSink.UnrecoverableErrorlistener unrecoverableErrorlistener, LiveLogger2 logger) {
    super(appKey, context, unrecoverableErrorlistener, logger);
    this.changes = changes;
  }

  @Override
  int uploadPendingChanges() {
    int successfulId = 0;
    try {
      if (!changes.isEmpty()) {
        Iterator<Map.Entry<Integer, Object>> iterator = changes.entrySet().iterator();
        StringBuilder body = new StringBuilder();

        String appKey = getAppKey();
        String customerId = null;
        while (iterator.hasNext()) {
          Map.Entry<Integer, Object> entry = iterator.next();
          Object[] item = (Object[]) entry.getValue();

          // The header is written only once, so the customer and database slots of later entries
          // are ignored.
          if (body.length() == 0) {
            customerId = (String) item[0];
            body.append('{')
                .append('"').append("customer_id").append('"').append(':').append('"').append(customerId).append('"').append(',')
                .append('"').append("database").append('"').append(':').append('"').append((String) item[1]).append('"').append(',')
                .append('"').append("changes").append('"').append(':').append('[');
          }

          // Changes are joined with commas: two entries holding a and b give [a,b].
          body.append((String) item[2]);
          if (iterator.hasNext()) {
            body.append(',');
          }
        }
        body.append("]}");

        boolean isSecure = GeofenceSettings.getInstance().isSecure();
        // The customer id is added as an encoded path segment after the app's profiles path.
        String urlString = new Uri.Builder().scheme(isSecure ? "https" : "http")
            .encodedAuthority(GeofenceSettings.getInstance().getHostname())
            .encodedPath(String.format("v1/apps/%s/profiles", appKey))
            .appendPath(customerId)
            .build().toString();
        if (upload(HttpConnections.UploadType.PROFILES, urlString, body.toString())) {
          // On success the highest uploaded change id is returned.
          successfulId = changes.lastKey();
        }
      }
    } catch (Exception e) {
      // Any failure, including a bad cast on an entry, is logged and leaves the result at 0.
      logger.logWithException(LiveLogger2.LogLevel.ERROR, "Exception while uploading data", e);
    }
    return successfulId;
  }
}
