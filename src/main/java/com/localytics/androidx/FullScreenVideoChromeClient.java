/*
 * Moves a WebView's full-screen video view into a given container and hides the page's content
 * view until playback ends. The end is detected in one of two ways: a native VideoView reports
 * completion to this object, or an injected script calls notifyVideoEnd when an HTML video fires
 * its ended event. Both paths lead to onHideCustomView, which undoes the show. The customViewShown
 * flag ties show and hide together, so only the first hide after a show does anything.
 */
package com.localytics.androidx;

import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.VideoView;

/** Custom WebChromeClient for hosting a full-screen HTML video. */
class FullScreenVideoChromeClient extends WebChromeClient implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    // The custom view currently shown
    private FrameLayout customView;
    // Whether a custom view is currently shown
    private boolean     customViewShown;
    // Container hosting the custom view
    private ViewGroup   container;
    // Content view hidden while the custom view is shown
    private View        contentView;
    /**
     * Stored by onShowCustomView, then called and cleared by onHideCustomView.
     */
    private CustomViewCallback customViewCallback;
    /**
     * Used to inject the end-of-video script and to change its settings; the constructor registers
     * this object on it.
     */
    private WebView     webView;

    FullScreenVideoChromeClient(View contentView, ViewGroup container, WebView webView)
    {
        this.contentView = contentView;
        this.container = container;
        this.webView = webView;

        // "ll_VideoView" is the name the injected script uses to call notifyVideoEnd, so this
        // string and the one in the script must stay the same.
        webView.addJavascriptInterface(this, "ll_VideoView");
        // Starts as not shown, so a hide that comes before any show does nothing.
        customViewShown = false;
    }

    @JavascriptInterface
    @SuppressWarnings("unused")
    public void notifyVideoEnd()
    {
        // WebView calls JavaScript interface methods off the UI thread, so hiding the view is
        // posted to the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
            @Override
            public void run()
            {
                // The outer instance is named because this runs inside the anonymous Runnable.
                FullScreenVideoChromeClient.this.onHideCustomView();
            }
        });
    }

    // The following methods are needed to monitor the state of the video and dismiss the video player
    // when playing is complete.

    @Override
    public void onCompletion(MediaPlayer mp)
    {
        // Completion can come from the video's own end or, through onError returning false, from a
        // playback error.
        onHideCustomView();
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra)
    {
        // Returning false makes MediaPlayer call onCompletion, so a playback error also dismisses
        // the full-screen view.
        return false;
    }

    @Override
    public void onHideCustomView()
    {
        // Guard makes repeated hide calls, such as from both completion and the script's ended
        // event, do nothing after the first.
        if (customViewShown)
        {
            // The container is hidden and emptied, and the page content is shown again, reversing
            // onShowCustomView step by step.
            container.setVisibility(View.INVISIBLE);
            container.removeView(customView);

            if (contentView != null)
            {
                contentView.setVisibility(View.VISIBLE);
            }

            // Callbacks whose class name contains ".chromium." are not told the view was hidden.
            if (customViewCallback != null && !customViewCallback.getClass().getName().contains(".chromium."))
            {
                customViewCallback.onCustomViewHidden();
            }

            customViewShown = false;
            customView = null;
            // Releases the view and callback so a later show starts from empty state.
            customViewCallback = null;
        }
    }

    // These methods are needed to set up the user interface surrounding the played video.

    @Override
    public void onPrepared(MediaPlayer mp)
    {
    }

    @Override
    public void onShowCustomView(View cView, CustomViewCallback cCallback)
    {
        // Only FrameLayout views are taken over; any other view is ignored and its callback is
        // never stored.
        if (cView instanceof FrameLayout)
        {
            FrameLayout cFrame = (FrameLayout) cView;
            // The focused child decides how the end of playback is detected: through a VideoView's
            // listeners or through the injected script.
            View focusedChild = cFrame.getFocusedChild();

            // State is stored before the view goes up, so any later hide finds customViewShown
            // true and can undo it.
            customViewShown = true;
            customView = cFrame;
            customViewCallback = cCallback;

            if (contentView != null)
            {
                contentView.setVisibility(View.INVISIBLE);
            }

            // The custom view fills the container.
            container.addView(customView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            container.setVisibility(View.VISIBLE);

            // For a native VideoView this object becomes its prepared, completion and error
            // listener.
            if (focusedChild instanceof VideoView)
            {
                VideoView videoView = (VideoView) focusedChild;
                videoView.setOnPreparedListener(this);
                videoView.setOnCompletionListener(this);
                videoView.setOnErrorListener(this);
            }
            else
            {
                // Try to prepare the HTML5 video
                if (webView != null && webView.getSettings().getJavaScriptEnabled() && focusedChild instanceof SurfaceView)
                {
                    // Lets the page's video play without a user gesture.
                    webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
                    String js = "javascript:";
                    // Redeclaring a global with var keeps its existing value, so injecting the
                    // script again does not add a second listener to the same video element.
                    js += "var _ytrp_html5_video_last;";
                    // Only the first video element on the page is watched.
                    js += "var _ytrp_html5_video = document.getElementsByTagName('video')[0];";
                    // When the page has no video element, the lookup at index 0 gives undefined
                    // and nothing is attached.
                    js += "if (_ytrp_html5_video != undefined && _ytrp_html5_video != _ytrp_html5_video_last) {";
                    {
                        // The watched element is remembered, so the next injection can recognize
                        // it.
                        js += "_ytrp_html5_video_last = _ytrp_html5_video;";
                        js += "function _ytrp_html5_video_ended() {";
                        {
                            js += "ll_VideoView.notifyVideoEnd();"; // Must match the Javascript interface name and method
                        }
                        js += "}";
                        // The named handler runs on the element's ended event and calls back into
                        // notifyVideoEnd through the registered interface.
                        js += "_ytrp_html5_video.addEventListener('ended', _ytrp_html5_video_ended);";
                    }
                    js += "}";

                    // A URL with the javascript: prefix runs the script in the page already
                    // loaded, without navigating.
                    webView.loadUrl(js);
                }
            }
        }
    }

    @Override
    public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback)
    {
        // The requested orientation is ignored.
        onShowCustomView(view, callback);
    }
}
