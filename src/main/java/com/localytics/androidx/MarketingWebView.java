/*
 * Sets up a transparent, JavaScript-enabled web view and a client that answers some network
 * requests itself. An OPTIONS request gets an empty 200 reply with fixed CORS headers. A HEAD
 * request is fetched with HttpURLConnection, and the final URL reached after redirects is returned
 * as the body. A UrlInterceptor, supplied when the client is built, decides which navigations are
 * overridden and which URLs are answered with an empty body.
 */
package com.localytics.androidx;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

/**
 * Transparent, JavaScript-enabled web view used to show marketing content.
 */
public final class MarketingWebView extends WebView
{
    @SuppressLint("SetJavaScriptEnabled")
    MarketingWebView(final Context context, final ViewGroup.MarginLayoutParams layoutParams)
    {
        super(context, null);

        this.setLayoutParams(layoutParams);
        this.setBackgroundColor(Color.TRANSPARENT);
        // A scale of 1 percent together with the wide viewport below lets the page lay out at its
        // own width and be zoomed to fit.
        this.setInitialScale(1);
        this.setContentDescription("marketing_web_view");
        final WebSettings settings = this.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setUseWideViewPort(true);
        settings.setAllowFileAccess(true);
        // Lets media in the content start playing without a tap.
        settings.setMediaPlaybackRequiresUserGesture(false);
    }

    // Answers OPTIONS and HEAD requests itself and lets the interceptor decide
    // which urls are overridden or blocked.
    static class MarketingWebViewClient extends WebViewClient
    {
        /**
         * Consulted on every navigation and on every request through the String overload.
         */
        private UrlInterceptor urlInterceptor;
        MarketingWebViewClient(UrlInterceptor urlInterceptor)
        {
            this.urlInterceptor = urlInterceptor;
        }

        /**
         * One shared static map is sent as the headers of every response that buildResponse makes.
         */
        static final HashMap<String, String> headers = new HashMap<String, String>() {{
            put("Content-Type", "application/json");
            put("Access-Control-Allow-Origin", "null");
        }};

        static WebResourceResponse buildResponse(String contents)
        {
            // Null contents produce a null body stream, so the reply has a 200 status but no data;
            // getBytes uses the platform default charset.
            return new WebResourceResponse("text/plain", "UTF-8", 200, "OK", headers, contents != null ? new ByteArrayInputStream(contents.getBytes()) : null);
        }

        static WebResourceResponse buildOptionsResponse()
        {
            return buildResponse(null);
        }

        // intercept 'HEAD' to return the redirect location of the requested url
        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request)
        {
            // Preflight requests never reach the network; the local 200 reply with the CORS header
            // lets the page go on to make its real request.
            if (request.getMethod().equalsIgnoreCase("OPTIONS"))
            {
                return buildOptionsResponse();
            }
            else if (request.getMethod().equalsIgnoreCase("HEAD"))
            {
                try
                {
                    // HttpURLConnection follows redirects by default, so after connecting, getURL
                    // gives the final location rather than the requested one.
                    HttpURLConnection connection = (HttpURLConnection) new URL(request.getUrl().toString()).openConnection();
                    if (connection != null)
                    {
                        connection.connect();
                        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK)
                        {
                            return buildResponse(connection.getURL().toString());
                        }
                        else
                        {
                            // On a non-200 status, the code only logs and falls through to return
                            // null.
                            Log.w("MarketingWebViewClient", "Server returned HTTP " + connection.getResponseCode()
                                    + " " + connection.getResponseMessage());
                        }
                    }
                }
                catch (Exception ex)
                {
                    // Any failure, such as a malformed URL or an I/O error, is logged and also
                    // falls through to return null.
                    Log.e("MarketingWebViewClient", "Can't get redirect location.", ex);
                }
            }
            // Returning null lets the WebView perform the request itself; this also covers GET and
            // POST.
            return null;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning true stops the WebView from loading this URL.
            return urlInterceptor.shouldOverride(url);
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Intercepted URLs get a response with null data and load nothing; all others take the
            // default path.
            return urlInterceptor.shouldIntercept(url) ? new WebResourceResponse("text/plain", "UTF-8", null)
                    : super.shouldInterceptRequest(view, url);
        }
    }
}
