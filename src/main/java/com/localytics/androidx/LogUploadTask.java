/*
 * Uploads one batch of log text as a gzip-compressed JSON POST to a per-session logs endpoint and
 * reports the HTTP outcome through a callback. upload first compresses the payload, then builds
 * the URL from the host, app key, install id and session id, then sends the request. Its int
 * result is the batch's highest row id or 0, depending on the response code. If connection setup,
 * writing or reading throws, the callback is skipped and the result is 0. run calls upload and
 * discards that value.
 */
package com.localytics.androidx;

import android.util.Pair;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Proxy;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public class LogUploadTask extends HttpConnections
{
    /**
     * The log session placed in the URL path. The base class is given null instead.
     */
    private String            sessionId;
    private final String      payload;
    /**
     * Highest row id in the batch, reported back in every UploadResult and used as the return
     * value of upload.
     */
    private final int         maxRowId;
    /**
     * Called at most once per upload, and only after a response code has been read.
     */
    private ResultCallback<UploadResult> callback;

    /**
     * The response body is non-null only on the success branch; every error branch passes null.
     */
    class UploadResult
    {
        private int maxRowId;
        private int responseCode;
        private String responseBody;

        UploadResult(int responseCode,
                     String responseBody,
                     int maxRowId)
        {
            this.responseCode = responseCode;
            this.responseBody = responseBody;
            this.maxRowId = maxRowId;
        }

        String getResponseBody()
        {
            return responseBody;
        }

        int getMaxRowId()
        {
            return maxRowId;
        }

        int getResponseCode()
        {
            return responseCode;
        }
    }

    /**
     * Unboxing pair.first throws NullPointerException if it is null. pair.second is the text that
     * upload compresses and sends.
     */
    LogUploadTask(AppContext context,
                  String sessionId,
                  Pair<Integer, String> pair,
                  LogSink logSink,
                  Logger logger,
                  ResultCallback<UploadResult> callback)
    {
        super(null, context, logSink, logger);
        this.maxRowId = pair.first;
        this.payload = pair.second;
        this.sessionId = sessionId;
        this.callback = callback;
    }

    @Override
    public void run()
    {
        upload();
    }

    @Override
    int upload()
    {
        ByteBuffer gzipped = null;

        //Gzip the payload
        {
            GZIPOutputStream gzipOutputStream = null;

            try
            {
                // getBytes with a charset name throws a checked exception, and the broad catch
                // below covers it.
                byte[] payload = this.payload.getBytes("UTF-8");
                // The payload length is only the buffer's starting capacity. The stream grows as
                // the compressed bytes are written.
                ByteArrayOutputStream bytesOutputStream = new ByteArrayOutputStream(payload.length);
                gzipOutputStream = new GZIPOutputStream(bytesOutputStream);
                gzipOutputStream.write(payload);
                // finish completes the deflate data and writes the gzip trailer, so toByteArray
                // returns a complete stream. Without it the buffer could hold a truncated body.
                gzipOutputStream.finish();
                gzipped = ByteBuffer.wrap(bytesOutputStream.toByteArray());
            }
            catch (Exception error)
            {
                this.logger.logWithException(Logger.LogLevel.ERROR,
                                             "Failed to gzip logging data", error);
                // If compression fails, the upload still goes ahead, with an empty body of length
                // 0.
                gzipped = ByteBuffer.wrap(new byte[0]);
            }
            finally
            {
                IoUtils.closeQuietly(gzipOutputStream, logger);
            }
        }

        //Build the URL
        String bodyDomain = GeofenceSettings.getInstance().getLiveLoggingHost();
        String appKey = getAppKey();
        String installId = AnalyticsState.getInstallId();
        // With host h, app key k, install id i and session s, this yields the scheme followed by
        // h/v1/live-device-logging/apps/k/installs/i/log-sessions/s/logs.
        final String urlString = String.format(SdkConfig.getScheme() +
                                                       "%s/v1/live-device-logging/apps/%s" +
                                                       "/installs/%s/log-sessions/%s" +
                                                       "/logs",
                                               bodyDomain, appKey, installId,
                                               sessionId);

        //Upload the logs.
        HttpURLConnection connection = null;

        try
        {
            Proxy proxy = AnalyticsState.getProxy();

            URL url = new URL(urlString);
            connection = createConnection(url, proxy, this.logger);

            int millisInSecond = 1000;

            // Both the connect and read timeouts are 60 seconds.
            connection.setConnectTimeout(millisInSecond * 60);
            connection.setReadTimeout(millisInSecond * 60);
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");

            // The success branch below unwraps a gzip or x-gzip response itself, based on the
            // Content-Encoding header.
            connection.setRequestProperty("Accept-Encoding", "");
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Content-Encoding", "gzip");
            // Upload time in whole seconds, rounded half up. For example, 1500 ms gives 1.5, which
            // gives 2.
            connection.setRequestProperty("x-upload-time",
                                          Long.toString(Math.round(AnalyticsState.getCurrentTimeMillis() / 1000.0)));
            connection.setRequestProperty("x-install-id", installId);
            connection.setRequestProperty("x-app-id", appKey);
            connection.setRequestProperty("x-client-version", SdkConfig.sdkVersion);
            String applicationVersion = DeviceInfo.getAppVersion(AnalyticsState.getAppContext());
            connection.setRequestProperty("x-app-version", applicationVersion);

            // The declared length must match the bytes written exactly. wrap exposes the whole
            // compressed array, so array().length is its full size.
            connection.setFixedLengthStreamingMode(gzipped.array().length);

            OutputStream outputStream = null;
            try
            {
                outputStream = connection.getOutputStream();
                outputStream.write(gzipped.array());
            }
            finally
            {
                // Runs even when write throws. The exception then reaches the outer catch, and
                // upload returns 0.
                IoUtils.flushQuietly(outputStream, this.logger);
                IoUtils.closeQuietly(outputStream, this.logger);
            }

            int responseCode = connection.getResponseCode();
            // Every HTTP response reaches the callback exactly once. 429, 400 and 5xx then return
            // 0, while 403, other 4xx codes and success return maxRowId.
            if (responseCode == 429)
            {
                callback.onResult(new UploadResult(responseCode, null, maxRowId));
            }
            else if (responseCode == 403)
            {
                callback.onResult(new UploadResult(responseCode, null, maxRowId));
                return maxRowId;
            }
            else if (responseCode == 400)
            {
                callback.onResult(new UploadResult(responseCode, null, maxRowId));
            }
            else if (responseCode >= 400 && responseCode <= 499)
            {
                callback.onResult(new UploadResult(responseCode, null, maxRowId));

                return maxRowId;
            }
            else if (responseCode >= 500 && responseCode <= 599)
            {
                callback.onResult(new UploadResult(responseCode, null, maxRowId));
            }
            else
            {
                // Reached for any code outside 400–599, including 1xx, 2xx and 3xx.
                InputStream inputStream = connection.getInputStream();

                if ("gzip".equals(connection.getHeaderField("Content-Encoding"))
                        || "x-gzip".equals(connection.getHeaderField("Content-Encoding")))
                {
                    inputStream = new GZIPInputStream(inputStream);
                }

                readResponse(inputStream);
                callback.onResult(new UploadResult(responseCode, responseBody, maxRowId));
                // The succeeded flag is set only here, after the callback has run.
                succeeded = true;

                return maxRowId;
            }
        }
        catch (EOFException | HttpRetryException | MalformedURLException ignored)
        {}
        catch (IOException ignored)
        {}
        finally
        {
            // Runs on every path, including the returns inside the try.
            if (connection != null)
            {
                connection.disconnect();
            }
        }

        // Reached after 429, 400 and 5xx responses, and after any caught I/O exception.
        return 0;
    }
}
