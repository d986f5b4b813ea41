/*
 * Runs the two HTTP steps that pair this install with a live device-logging session: a POST that
 * creates a session (initiation) and a GET on that session (acceptance). configure sets the mode,
 * the session id and the JSON body, then goes through start() the first time and calls run()
 * directly on later calls; run picks the step from the initiating flag. Each attempt reports one
 * PairingResult to the result callback, whose success and retry flags tell the caller how to go
 * on. A successful initiation stores the returned session id, which a later acceptance appends to
 * its URL.
 */
package com.localytics.androidx;

import android.text.TextUtils;

import java.io.Closeable;
import java.io.Flushable;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

final class LiveLogPairingTask extends HttpConnections {
    /**
     * Starts true, so a run before any configure call attempts an initiation.
     */
    private boolean initiating;
    private final ResultCallback<PairingResult> resultListener;
    /**
     * Set by the first run and never cleared, which is what makes configure call run() instead of
     * start() after that.
     */
    private boolean running;
    /**
     * Written by configure and overwritten by a successful initiation; acceptance fails at once
     * when it is null or empty.
     */
    private String sessionId;
    private String pairingSource;
    private JSONObject pairingData = null;

    /**
     * Outcome of one pairing request. initiation tells which request produced it. expiryMillis
     * holds an absolute expiry time in milliseconds, not a length of time.
     */
    class PairingResult {
        private final boolean success;
        private final boolean retry;
        private final boolean initiation;
        private final long expiryMillis;
        private String id;

        public long getExpiry() {
            return this.expiryMillis;
        }

        public String getSessionId() {
            return this.id;
        }

        boolean isSuccess() {
            return this.success;
        }

        boolean shouldRetry() {
            return this.retry;
        }

        boolean isInitiation() {
            return this.initiation;
        }

        /**
         * Shorthand for results without a session, using -1 as the expiry and an empty id.
         */
        private PairingResult(boolean success, boolean retry, boolean initiation) {
            this(success, retry, initiation, -1L, "");
        }

        private PairingResult(boolean success, boolean retry, boolean initiation, long expiryMillis, String id) {
            this.success = success;
            this.retry = retry;
            this.initiation = initiation;
            this.expiryMillis = expiryMillis;
            this.id = id;
        }
    }

    /**
     * Starts in initiation mode and not running; no body or session id is set until configure is
     * called.
     */
    LiveLogPairingTask(AppContext appContext, LogSink logSink, Logger logger, ResultCallback<PairingResult> resultCallback) {
        super(null, appContext, logSink, logger);
        this.initiating = true;
        this.resultListener = resultCallback;
        this.running = false;
    }

    void setPairingSource(String pairingSource) {
        this.pairingSource = pairingSource;
    }

    @Override
    public void run() {
        this.running = true;
        if (this.initiating) {
            initiatePairing();
        } else {
            acceptPairing();
        }
    }

    void configure(boolean initiating, String sessionId, JSONObject pairingData) {
        this.initiating = initiating;
        this.sessionId = sessionId;
        this.pairingData = pairingData;
        if (this.running) {
            run();
        } else {
            start();
        }
    }

    private void initiatePairing() {
        // Without a body no request is sent, and the result is a non-retryable initiation failure.
        if (this.pairingData == null) {
            this.logger.log(Logger.LogLevel.DEBUG, "Pairing data was null - dropping request");
            this.resultListener.onResult(new PairingResult(false, false, true));
            return;
        }
        String host = GeofenceSettings.getInstance().getLiveLogHost();
        String installId = AnalyticsState.getInstallId();
        String appId = getAppId();
        String url = String.format(SdkConfig.getScheme() + "%s/v1/live-device-logging/apps/%s/installs/%s/log-sessions%s", host, appId, installId, "");
        OutputStream outputStream = null;
        HttpURLConnection httpURLConnection = null;
        try {
            byte[] bytes = this.pairingData.toString().getBytes("UTF-8");
            Proxy proxy = AnalyticsState.getProxy();
            httpURLConnection = HttpConnections.openConnection(new URL(url), proxy, this.logger);
            httpURLConnection.setConnectTimeout(60000);
            httpURLConnection.setReadTimeout(60000);
            httpURLConnection.setDoOutput(true);
            httpURLConnection.setRequestMethod("POST");
            // An empty Accept-Encoding requests no compression, and this step reads the body
            // without any gzip handling.
            httpURLConnection.setRequestProperty("Accept-Encoding", "");
            httpURLConnection.setRequestProperty("Content-Type", "application/json");
            // Upload time in whole seconds, rounded half up: 12345499 ms gives 12345 and 12345500
            // ms gives 12346.
            httpURLConnection.setRequestProperty("x-upload-time", Long.toString(Math.round(AnalyticsState.currentTimeMillis() / 1000.0d)));
            httpURLConnection.setRequestProperty("x-install-id", installId);
            httpURLConnection.setRequestProperty("x-app-id", appId);
            httpURLConnection.setRequestProperty("x-client-version", SdkConfig.sdkVersion);
            httpURLConnection.setRequestProperty("x-app-version", DeviceInfo.getAppVersion(AnalyticsState.getApplicationContext()));
            if (this.pairingSource != null) {
                httpURLConnection.setRequestProperty("x-pairing-source", this.pairingSource);
            }
            // The body is encoded once as UTF-8, so the fixed length counts bytes rather than
            // characters and matches exactly what is written.
            httpURLConnection.setFixedLengthStreamingMode(bytes.length);
            try {
                outputStream = httpURLConnection.getOutputStream();
                outputStream.write(bytes);
            } finally {
                // Flushing and closing happen even when the write throws; getResponseCode below is
                // what waits for the server's reply.
                IoUtils.flushQuietly((Flushable) outputStream, this.logger);
                IoUtils.closeQuietly((Closeable) outputStream, this.logger);
            }
            int responseCode = httpURLConnection.getResponseCode();
            if (responseCode >= 200 && responseCode <= 299) {
                readResponse(httpURLConnection.getInputStream());
                JSONObject jSONObject = new JSONObject(this.responseBody);
                // The expiry is absolute: a current time of 10000 and a duration_millis of 60000
                // give 70000. If the key is absent, -1 is added, giving an expiry one millisecond
                // in the past.
                long expiration = AnalyticsState.currentTimeMillis() + jSONObject.optLong("duration_millis", -1L);
                // Kept on the task so that a later acceptance, configured with initiating false,
                // has the id to request.
                this.sessionId = jSONObject.optString("id");
                this.resultListener.onResult(new PairingResult(true, false, true, expiration, this.sessionId));
            } else if (responseCode >= 500 && responseCode <= 599) {
                this.resultListener.onResult(new PairingResult(false, true, true));
            } else if (responseCode >= 400 && responseCode <= 499) {
                this.resultListener.onResult(new PairingResult(false, false, true));
            } else {
                this.logger.log(Logger.LogLevel.DEBUG, "Found unexpected status code from Loguana pairing initiation " + responseCode);
            }
        } catch (Exception e) {
            // Any exception, including malformed JSON in a 2xx body, becomes a non-retryable
            // failure.
            this.logger.logWithException(Logger.LogLevel.ERROR, "Failed to make request for Loguana pairing initiation", e);
            this.resultListener.onResult(new PairingResult(false, false, true));
        } finally {
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
    }

    private void acceptPairing() {
        if (TextUtils.isEmpty(this.sessionId)) {
            this.logger.log(Logger.LogLevel.DEBUG, "Session id was null, failing to pair to live logs backend.");
            this.resultListener.onResult(new PairingResult(false, false, false));
            return;
        }
        String host = GeofenceSettings.getInstance().getLiveLogHost();
        String installId = AnalyticsState.getInstallId();
        String url = String.format(SdkConfig.getScheme() + "%s/v1/live-device-logging/apps/%s/installs/%s/log-sessions%s", host, getAppId(), installId, "/" + this.sessionId);
        HttpURLConnection httpURLConnection = null;
        try {
            Proxy proxy = AnalyticsState.getProxy();
            httpURLConnection = HttpConnections.openConnection(new URL(url), proxy, this.logger);
            httpURLConnection.setConnectTimeout(60000);
            httpURLConnection.setReadTimeout(60000);
            httpURLConnection.setDoOutput(false);
            httpURLConnection.setRequestProperty("Accept-Encoding", "");
            httpURLConnection.setRequestProperty("x-upload-time", Long.toString(Math.round(AnalyticsState.currentTimeMillis() / 1000.0d)));
            httpURLConnection.setRequestProperty("x-install-id", installId);
            httpURLConnection.setRequestProperty("x-app-id", getAppId());
            httpURLConnection.setRequestProperty("x-client-version", SdkConfig.sdkVersion);
            httpURLConnection.setRequestProperty("x-app-version", DeviceInfo.getAppVersion(AnalyticsState.getApplicationContext()));
            int responseCode = httpURLConnection.getResponseCode();
            if (responseCode == 200) {
                // Unlike initiation, the body is unzipped when Content-Encoding is exactly "gzip"
                // or "x-gzip".
                if ("gzip".equals(httpURLConnection.getHeaderField("Content-Encoding")) || "x-gzip".equals(httpURLConnection.getHeaderField("Content-Encoding"))) {
                    readResponse(new GZIPInputStream(httpURLConnection.getInputStream()));
                } else {
                    readResponse(httpURLConnection.getInputStream());
                }
                JSONObject jSONObject = new JSONObject(this.responseBody);
                // On 200 the session id comes from the response body rather than from the stored
                // field.
                this.resultListener.onResult(new PairingResult(true, false, false, AnalyticsState.currentTimeMillis() + jSONObject.optLong("duration_millis", -1L), jSONObject.optString("id")));
            } else if (responseCode > 200 && responseCode <= 299) {
                this.logger.log(Logger.LogLevel.INFO, "Pairing not yet accepted on dashboard");
                this.resultListener.onResult(new PairingResult(true, true, false, -1L, this.sessionId));
            } else if (responseCode != 403 && responseCode != 404) {
                if (responseCode >= 500 && responseCode <= 599) {
                    this.resultListener.onResult(new PairingResult(false, true, false, -1L, this.sessionId));
                } else if (responseCode >= 400 && responseCode <= 499) {
                    this.resultListener.onResult(new PairingResult(false, false, false));
                } else {
                    this.logger.log(Logger.LogLevel.DEBUG, "Found unexpected status code from Loguana pairing request " + responseCode);
                }
            } else {
                this.resultListener.onResult(new PairingResult(false, false, false));
            }
        } catch (Exception e) {
            // As in initiation, any exception becomes a non-retryable failure.
            this.logger.logWithException(Logger.LogLevel.ERROR, "Failed to make request for Loguana pairing acceptance", e);
            this.resultListener.onResult(new PairingResult(false, false, false));
        } finally {
            if (httpURLConnection != null) {
                httpURLConnection.disconnect();
            }
        }
    }

    @Override
    int getType() {
        return 0;
    }
}
