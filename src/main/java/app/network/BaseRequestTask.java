/*
 * Runs one HTTP request as an AsyncTask. A subclass's doInBackground hands the HttpRequest to
 * executeRequest, which stores it and calls sendRequest on the background thread; onPostExecute
 * then passes the resulting HttpResponse to the request's callback on the main thread. sendRequest
 * does not throw for URL, network or parsing errors. Instead it records the exception, response
 * code and message in the HttpResponse, so callers check isOk. The stored currentRequest is the
 * only state shared between the two phases, so executeRequest must run before onPostExecute.
 */
package app.network;

import android.os.AsyncTask;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.renlevik.android.dataobjects.HttpMethod;
import com.renlevik.android.dataobjects.Marker;
import com.renlevik.android.sayhitranslate.CriticalDataDecoder;
import com.renlevik.android.utils.AppConfig;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;

/**
 * R limits parsed responses to Marker types; the AsyncTask parameters are a request in, no
 * progress and a response out.
 */
public abstract class BaseRequestTask<R extends Marker> extends AsyncTask<HttpRequest<R>, Void, HttpResponse<R>> {

    private HttpRequest<R> currentRequest;

    protected HttpResponse<R> executeRequest(HttpRequest<R> params) {
        if(params == null) {
            throw new RuntimeException("No request parameters passed in");
        }

        // Kept because onPostExecute receives only the response and needs this to find the
        // callback.
        currentRequest = params;

        return sendRequest(currentRequest.getBody(), currentRequest.getResponseClass(), currentRequest.getEndpoint(), currentRequest.getHttpMethod());
    }

    @Override
    protected void onPostExecute(HttpResponse<R> result) {
        // With a null callback the request is fire-and-forget and the response is dropped.
        if(currentRequest.getCallback() != null) {
            currentRequest.getCallback().onResponse(result);
        }
    }

    @Override
    protected void onPreExecute() {
        // this can be done from the caller/context
    }



    protected HttpResponse<R> sendRequest(Marker bodyObject, Class<R> responseClass, String endpoint, HttpMethod method) {
        // Filled in step by step and returned on every path, including failures.
        HttpResponse<R> basicRequestResponse = new HttpResponse<R>();
        ObjectMapper om = new ObjectMapper();
        String responseMessage = null;
        // Stays -1 when no status line was read, for example on a bad URL or a failed connection,
        // so isOk returns false.
        int responseCode = -1;

        HttpURLConnection urlConnection = null;

        // Get URL connection
        try {
            String baseUrl = AppConfig.getValue("sayhi_api_base_url");
            URL sayHiCloudURL = new URL(baseUrl + endpoint);
            Log.i("HttpUrlConnection", "Contacting endpoint: " + sayHiCloudURL.toString());

            // Only the declared connection type differs here; openConnection already returns the
            // HTTPS implementation for an https URL.
            if(UrlUtils.isHttpsUrl(baseUrl + endpoint)) {
                urlConnection = (HttpsURLConnection) sayHiCloudURL.openConnection();
            } else {
                urlConnection = (HttpURLConnection) sayHiCloudURL.openConnection();
            }

            urlConnection.setRequestMethod(method.toString());
            urlConnection.setRequestProperty("Content-type", "application/json");
            urlConnection.setRequestProperty("Accept", "application/json");
            // The service-key header is taken from CriticalDataDecoder on every request.
            urlConnection.setRequestProperty("service-key",  CriticalDataDecoder.decodeCriticalData());

            // Methods other than POST send headers only.
            if(method == HttpMethod.POST) {
                // if there's a body
                if(bodyObject != null) {
                    urlConnection.setDoOutput(true);
                    // The body is written before connect() because getOutputStream opens the
                    // connection itself; getBytes uses the platform default charset.
                    urlConnection.getOutputStream().write(om.writeValueAsString(bodyObject).getBytes());
                }

            }

            urlConnection.connect();

            // The inner finally records the status even when reading or parsing throws; for
            // example, a 404 makes getInputStream throw, 404 is still recorded, and then the outer
            // catch stores the exception.
            try {
                InputStream in = new BufferedInputStream(urlConnection.getInputStream());

                int BUFFER_SIZE = 8192;

                ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                byte[] buffer = new byte[BUFFER_SIZE];

                // read bytes from the input stream and store them in buffer
                int bytesRead = 0;
                // read returns -1 at end of stream; with a non-empty buffer it never returns 0.
                while ((bytesRead = in.read(buffer, 0, buffer.length)) > 0) {
                    // write the converted bytes to a byte buffer
                    byteArrayOutputStream.write(buffer, 0, bytesRead);
                }

                // convert the byte buffer to a string
                String responseString = byteArrayOutputStream.toString();

                // Object to return
                R responseBodyObject = om.readValue(responseString, responseClass);
                // Set only when Jackson parses the whole body into responseClass; after a parse
                // failure the object stays null.
                basicRequestResponse.setRepsonseObject(responseBodyObject);
            } finally {
                responseMessage = urlConnection.getResponseMessage();
                responseCode = urlConnection.getResponseCode();
                Log.i("HttpPostRequestClient", "Response code is " + String.valueOf(responseCode) + ", '" + responseMessage + "'");
            }
        } catch (MalformedURLException e) {
            Log.e("HttpPostRequestClient", "Bad URL: \n" + e.toString());
            basicRequestResponse.setConnectionException(e);
        } catch (SSLHandshakeException e) {
            // SSLHandshakeException is a subclass of IOException, so this catch must stay above
            // the IOException catch or it would not compile.
            Log.e("HttpPostRequestClient", "SSL Pinning error: " + e.toString());
            basicRequestResponse.setConnectionException(e);
        } catch (IOException e) {
            Log.e("HttpPostRequestClient", "HttpUrlConnection error: ", e);
            basicRequestResponse.setConnectionException(e);
        } catch(Exception e) {
            // Catches any remaining runtime exception so that none escapes doInBackground.
            Log.e("HttpPostRequestClient", "Unchecked exception error: \n" + e.toString());
            basicRequestResponse.setConnectionException(e);
        }
        // Cleanup
        finally {
            // Runs on every path, so a failed request still carries whatever code and message were
            // read, or -1 and null.
            basicRequestResponse.setResponseMessage(responseMessage);
            basicRequestResponse.setResponseCode(responseCode);
            if (urlConnection != null) {
                // Closes the connection on every path, including failures after it was opened.
                urlConnection.disconnect();
            }
        }

        return basicRequestResponse;
    }}
