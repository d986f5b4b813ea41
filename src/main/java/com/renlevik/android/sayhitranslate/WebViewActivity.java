/*
 * Shows the web page named by the "url" extra, with "toolbarTitle" as the screen title, and loads
 * it only when the URL starts with "https"; otherwise it shows a service-failure toast. A "[MODE]"
 * placeholder in the URL is replaced with mode=darkmode or mode=lightmode, based on the current
 * night-mode setting. The WebViewClient hands mailto links to BaseActivity.sendEmail instead of
 * loading them, hides the progress bar when a page finishes, and logs load starts and failures to
 * metrics. Back and Up both finish with the slide-down transition.
 */
package com.renlevik.android.sayhitranslate;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.appcompat.widget.Toolbar;

import app.metrics.MetricsLogger;
import app.ui.Toaster;

import java.util.HashMap;

public class WebViewActivity extends BaseActivity {

    private ProgressBar progressBar;

    private WebView webView;

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(R.anim.anim_no_action, R.anim.slide_out_to_below);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(WebViewActivity.class.getSimpleName(), "in WebViewActivity::onCreate()");
        setContentView(R.layout.fragment_webview);

        Intent intent = getIntent();
        String url = intent.getStringExtra("url");

        // Add darkmode param if url requires
        if (url.contains("[MODE]")) {
            // Only the night-mode bits of uiMode are compared. A URL ending in "?[MODE]" becomes
            // "?mode=darkmode" in night mode and "?mode=lightmode" otherwise.
            String mode = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES ? "mode=darkmode" : "mode=lightmode";
            url = url.replace("[MODE]", mode);
        }

        Toolbar toolbar = findViewById(R.id.webview_toolbar);
        setSupportActionBar(toolbar);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true); // Enables the Up button
        setTitle(intent.getStringExtra("toolbarTitle"));

        progressBar = findViewById(R.id.webview_loading_progress);
        webView = findViewById(R.id.webview);
        webView.setBackgroundColor(Color.TRANSPARENT);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        // LOAD_NO_CACHE makes each load come from the network instead of the WebView cache.
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webView.setWebViewClient(new WebViewClient() {

            // String-based callback. It lowercases the whole URL before stripping "mailto:", so
            // the address passed on is lowercase. Returning true stops the WebView from loading
            // the link, and returning false lets it load normally.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.toLowerCase().startsWith("mailto")) {
                    String email = url.toLowerCase().replace("mailto:", "");
                    WebViewActivity.this.sendEmail(email, null, null);
                    return true;
                }
                return false;
            }

            @TargetApi(Build.VERSION_CODES.N)
            public boolean shouldOverrideUrlLoading (WebView view, WebResourceRequest request){
                if(request.getUrl().getScheme().equalsIgnoreCase("mailto")) {
                    String email = request.getUrl().toString().replace(request.getUrl().getScheme() + ":", "");
                    WebViewActivity.this.sendEmail(email, null, null);
                    return true;
                }
                return false;
            }

            public void onPageFinished(WebView webView, String url) {
                Log.d(WebViewActivity.class.getSimpleName(), "Done Loading WebView");
                // Hides the loading indicator once a page has finished loading.
                WebViewActivity.this.progressBar.setVisibility(View.GONE);
            }

            public void onPageStarted(WebView webView, String url, Bitmap bitmap) {
                Log.d(WebViewActivity.class.getSimpleName(), "Loading WebView Page");
                HashMap<String, String> attributes = new HashMap();
                attributes.put("url", MetricsLogger.nullToString(url));
                MetricsLogger.logEventWithAttributes("WebView.StartLoad", attributes);
            }

            // The WebResourceError getters need API 23, so the code and description are logged
            // only on API 23 and later. The failure metric is logged on every version.
            public void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    Log.e(WebViewActivity.class.getSimpleName(), "ERROR Loading WebView: " + webResourceError.getErrorCode() + ":" + webResourceError.getDescription());
                }
                MetricsLogger.logEvent("WebView.FailedLoad");
            }
        });
        // Anything that does not start with "https" is never loaded, and the activity stays open
        // with an empty WebView and a toast. The "Web" screen metric is logged in both cases.
        if (url.startsWith("https")) {
            webView.loadUrl(url);
        } else {
            Toaster.show(this, R.string.service_error_service_failure_title);
        }
        MetricsLogger.logScreen("Web");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(menuItem);
        }
        finish();
        overridePendingTransition(R.anim.anim_no_action, R.anim.slide_out_to_below);
        return true;
    }
}
