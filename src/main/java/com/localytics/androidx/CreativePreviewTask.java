/*
 * Fetches a creative's preview JSON over HTTP on a background thread and hands the parsed object
 * to a callback on the UI thread. The constructor builds the request URL once. doInBackground
 * opens the connection, reads the body (unzipping it when the server reports gzip) and parses it.
 * Any failure is logged and becomes a null result, which onPostExecute passes on unchanged.
 */
package com.localytics.androidx;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.zip.GZIPInputStream;

import org.json.JSONObject;

class CreativePreviewTask extends AsyncTask<Void, Void, JSONObject> {

    final private ResultCallback<JSONObject> callback;
    final private String url;
    private Logger logger;

    /**
     * Async task that loads the creative json describing campaign content
     * @param appSha app sha to fill in the url
     * @param campaignId campaign_id property of the creative
     * @param versionId creative_id property of the creative
     * @param callback the callback to call with loaded json
     */
    CreativePreviewTask(final String appSha, final String campaignId, final String versionId, Logger logger, ResultCallback<JSONObject> callback) {
        this.logger = logger;
        this.callback = callback;
        // The scheme prefix comes from SdkConfig, and the ids are inserted without URL encoding in
        // the order campaign, creative, app sha.
        this.url = String.format("%sdashboard.analytics.example/interact/creative_preview?campaign_id=%s&creative_id=%s&app_sha=%s", SdkConfig.getScheme(), campaignId, versionId, appSha);
    }

    @Override
    protected JSONObject doInBackground(Void... params) {
        // Stays null if any step below throws, so the callback receives null on failure.
        JSONObject result = null;
        HttpURLConnection urlConnection = null;

        try {
            //block make request to get data
            final Proxy proxy = Agent.getInstance().getProxy();
            urlConnection = HttpConnections.open(new URL(url), proxy, logger);

            urlConnection.setConnectTimeout(60000);
            urlConnection.setReadTimeout(60000);
            urlConnection.setDoOutput(false);
            urlConnection.setUseCaches(false);
            urlConnection.addRequestProperty("Cache-Control", "no-cache");
            urlConnection.setRequestProperty("Accept-Encoding", "gzip");

            final InputStream in = urlConnection.getInputStream();
            String responseBody;

            // copy the data from input to a string
            if ("gzip".equals(urlConnection.getHeaderField("Content-Encoding")) || "x-gzip".equals(urlConnection.getHeaderField("Content-Encoding"))) {
                responseBody = readStream(new GZIPInputStream(in));
            } else {
                responseBody = readStream(in);
            }

            result = new JSONObject(responseBody);
        } catch (final Exception e) {
            // Catches every exception, including a JSON parse error on an empty or non-object
            // body.
            logger.logWithException(Logger.LogLevel.ERROR, "An error occurred while downloading In-App meta data. Failing to show campaign.", e);
        } finally {
            if (urlConnection != null) {
                urlConnection.disconnect();
            }
        }

        return result;
    }

    /**
     * Joins lines with no separator because readLine drops line endings; this is harmless for
     * JSON, where line breaks are only whitespace between tokens.
     */
    private String readStream(final InputStream inputStream) throws IOException {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));
            final StringBuilder output = new StringBuilder();
            String line;
            while ((line = reader.readLine()) != null) {
                output.append(line);
            }

            return output.toString();
        } finally {
            CloseUtils.closeQuietly(reader, logger);
        }
    }

    @Override
    protected void onPostExecute(JSONObject creativeJson) {
        // Runs on the UI thread after doInBackground and forwards its result, null included.
        callback.onResult(creativeJson);
    }
}
