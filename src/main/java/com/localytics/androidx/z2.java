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
class z2 extends WebChromeClient implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener
{
    // The custom view currently shown
    private FrameLayout f;
    // Whether a custom view is currently shown
    private boolean     e;
    // Container hosting the custom view
    private ViewGroup   c;
    // Content view hidden while the custom view is shown
    private View        b;
    private CustomViewCallback g;
    private WebView     d;

    z2(View contentView, ViewGroup container, WebView webView)
    {
        this.b = contentView;
        this.c = container;
        this.d = webView;

        // "ll_VideoView" is the name the injected script uses to call notifyVideoEnd, so this
        // string and the one in the script must stay the same.
        webView.addJavascriptInterface(this, "ll_VideoView");
        e = false;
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
                z2.this.onHideCustomView();
            }
        });
    }

    // The following methods are needed to monitor the state of the video and dismiss the video player
    // when playing is complete.

    @Override
    public void onCompletion(MediaPlayer mp)
    {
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
        if (e)
        {
            c.setVisibility(View.INVISIBLE);
            c.removeView(f);

            if (b != null)
            {
                b.setVisibility(View.VISIBLE);
            }

            // Callbacks whose class name contains ".chromium." are not told the view was hidden.
            if (g != null && !g.getClass().getName().contains(".chromium."))
            {
                g.onCustomViewHidden();
            }

            e = false;
            f = null;
            // Releases the view and callback so a later show starts from empty state.
            g = null;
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
            View focusedChild = cFrame.getFocusedChild();

            e = true;
            f = cFrame;
            g = cCallback;

            if (b != null)
            {
                b.setVisibility(View.INVISIBLE);
            }

            c.addView(f, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            c.setVisibility(View.VISIBLE);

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
                if (d != null && d.getSettings().getJavaScriptEnabled() && focusedChild instanceof SurfaceView)
                {
                    // Lets the page's video play without a user gesture.
                    d.getSettings().setMediaPlaybackRequiresUserGesture(false);
                    String js = "javascript:";
                    // Redeclaring a global with var keeps its existing value, so injecting the
                    // script again does not add a second listener to the same video element.
                    js += "var _ytrp_html5_video_last;";
                    // Only the first video element on the page is watched.
                    js += "var _ytrp_html5_video = document.getElementsByTagName('video')[0];";
                    js += "if (_ytrp_html5_video != undefined && _ytrp_html5_video != _ytrp_html5_video_last) {";
                    {
                        js += "_ytrp_html5_video_last = _ytrp_html5_video;";
                        js += "function _ytrp_html5_video_ended() {";
                        {
                            js += "ll_VideoView.notifyVideoEnd();"; // Must match the Javascript interface name and method
                        }
                        js += "}";
                        js += "_ytrp_html5_video.addEventListener('ended', _ytrp_html5_video_ended);";
                    }
                    js += "}";

                    d.loadUrl(js);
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
