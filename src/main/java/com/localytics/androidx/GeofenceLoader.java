/*
 * Downloads a JSON document of geofences over HTTP and streams it, handing each Geofence to a
 * callback as soon as its object has been parsed. loadGeofences passes an anonymous ReaderCallback
 * to fetchReader. fetchReader opens the connection, chooses a gzip or plain reader and closes it
 * when reading ends. The callback walks the tokens with JsonReader and calls parseGeofence for
 * each object. The boolean result only reports whether the stream had the expected shape;
 * geofences already delivered before a shape error stay delivered.
 */
package com.localytics.androidx;

import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.GZIPInputStream;

class GeofenceLoader {

    private interface ReaderCallback {
        void read(InputStreamReader inputStreamReader) throws IOException;
    }

    GeofenceLoader() {
    }

    /**
     * Numbers are expected as Double and flags as Boolean, so a missing key or a different type
     * throws an unchecked NullPointerException or ClassCastException that escapes to the caller of
     * loadGeofences. place_id and radius are truncated, so a radius of 150.7 becomes 150.
     */
    private static void parseGeofence(Map<String, Object> map, final ResultCallback<Geofence> resultCallback) throws IOException {
        Geofence.Builder builder = new Geofence.Builder();
        builder.setPlaceId(((Double) map.get("place_id")).longValue());
        builder.setIdentifier((String) map.get("identifier"));
        builder.setLatitude(((Double) map.get("latitude")).doubleValue());
        builder.setLongitude(((Double) map.get("longitude")).doubleValue());
        builder.setRadius(((Double) map.get("radius")).intValue());
        builder.setName((String) map.get("name"));
        builder.setEnterAnalyticsEnabled(((Boolean) map.get("enter_analytics_enabled")).booleanValue());
        builder.setExitAnalyticsEnabled(((Boolean) map.get("exit_analytics_enabled")).booleanValue());
        builder.setAttributes((Map) map.get("attributes"));
        Geofence build = builder.build();
        // When build() returns null the geofence is skipped without notice and reading continues.
        if (build != null) {
            resultCallback.onResult(build);
        }
    }

    static boolean loadGeofences(String url, final ResultCallback<Geofence> resultCallback, Logger logger) throws IOException {
        // Starts true and carries the result out of the anonymous callback, since a captured local
        // variable must be effectively final; if reading throws, the exception propagates instead
        // of a result being returned.
        final AtomicBoolean atomicBoolean = new AtomicBoolean(true);
        fetchReader(url, logger, new ReaderCallback() {
            @Override
            public void read(InputStreamReader inputStreamReader) throws IOException {
                JsonReader jsonReader = new JsonReader(inputStreamReader);
                // Expects {"geofences": [ ... ]}
                atomicBoolean.set(jsonReader.advanceToToken() && jsonReader.matchesToken(JsonReader.JsonToken.START_OBJECT) && jsonReader.advanceToToken() && jsonReader.matchesTokenWithValue(JsonReader.JsonToken.STRING, "geofences") && jsonReader.advanceToToken() && jsonReader.matchesToken(JsonReader.JsonToken.COLON) && jsonReader.advanceToToken() && jsonReader.matchesToken(JsonReader.JsonToken.START_ARRAY));
                boolean valid = atomicBoolean.get();
                boolean hasMore = true;
                // An empty array ends the loop straight away: the token after '[' is END_ARRAY,
                // which does not match START_OBJECT, so valid stays true and nothing is delivered.
                while (valid && hasMore && jsonReader.advanceToToken() && jsonReader.matchesToken(JsonReader.JsonToken.START_OBJECT)) {
                    Map<String, Object> readObject = jsonReader.readObject();
                    if (readObject != null) {
                        GeofenceLoader.parseGeofence(readObject, resultCallback);
                        // After each object the next token must be a comma or ']'. For [{a},{b}],
                        // the comma after {a} keeps the loop going, and the ']' after {b} clears
                        // hasMore with valid still true; any other token ends the loop with false.
                        boolean advanced = valid & jsonReader.advanceToToken();
                        hasMore = jsonReader.atComma();
                        valid = advanced & (hasMore || jsonReader.matchesToken(JsonReader.JsonToken.END_ARRAY));
                    } else {
                        valid = false;
                    }
                }
                atomicBoolean.set(valid);
            }
        });
        return atomicBoolean.get();
    }

    private static void fetchReader(String url, Logger logger, ReaderCallback readerCallback) throws IOException {
        HttpURLConnection httpURLConnection = (HttpURLConnection) new URL(url).openConnection();
        // Gzip is requested, but the body is only unzipped when the response's Content-Encoding is
        // exactly "gzip"; that branch decodes as UTF-8, while the plain branch uses the platform
        // default charset.
        httpURLConnection.setRequestProperty("Accept-Encoding", "gzip");
        InputStreamReader inputStreamReader = null;
        try {
            if ("gzip".equals(httpURLConnection.getContentEncoding())) {
                inputStreamReader = new InputStreamReader(new GZIPInputStream(httpURLConnection.getInputStream()), "UTF-8");
            } else {
                inputStreamReader = new InputStreamReader(httpURLConnection.getInputStream());
            }
            readerCallback.read(inputStreamReader);
        } finally {
            // Runs even if the callback throws; the reader is still null if getInputStream failed
            // before one was made.
            IoUtils.closeQuietly(inputStreamReader, logger);
        }
    }
}
