/*
 * Loads URLs into the wrapped WebView when it receives messages with code 2 and ignores every
 * other code. Any exception while handling a message is logged through the shared Logger together
 * with the message code, not rethrown.
 */
package com.localytics.androidx;

import android.os.Handler;
import android.os.Message;
import android.webkit.WebView;

public class WebViewHandler extends Handler {
    private WebView webView;

    public WebViewHandler(WebView webView) {
        this.webView = webView;
    }

    @Override
    public void handleMessage(Message msg) {
        try {
            switch (msg.what) {
                // Message 2 carries a URL to load into the WebView
                case 2: {
                    webView.loadUrl((String) msg.obj);
                    break;
                }
            }
        } catch (Exception ex) {
            // A non-String obj fails the cast and ends up here.
            Logger logger = Logger.getInstance();
            logger.logWithException(Logger.LogLevel.ERROR, String.format("Main handler can't handle message %s", String.valueOf(msg.what)), ex);
        }
    }
}
