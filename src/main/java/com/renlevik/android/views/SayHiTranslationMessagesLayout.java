/*
 * A RelativeLayout that broadcasts each touch event passing through its intercept step as a local
 * "messages-touched" intent, with the raw screen x and y as floats. It still uses the default
 * interception result, so child views handle touches as usual.
 */
package com.renlevik.android.views;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.RelativeLayout;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

public class SayHiTranslationMessagesLayout extends RelativeLayout {
    public SayHiTranslationMessagesLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {

        Intent event = new Intent("messages-touched");
        // Add data
        event.putExtra("motion_event_x", ev.getRawX());
        event.putExtra("motion_event_y", ev.getRawY());
        // The broadcast is local, so only receivers inside the app registered with
        // LocalBroadcastManager get it.
        LocalBroadcastManager.getInstance(getContext()).sendBroadcast(event);

        return super.onInterceptTouchEvent(ev);
    }

    public SayHiTranslationMessagesLayout(Context context, AttributeSet attrs) {
        super(context, attrs);

    }

    public SayHiTranslationMessagesLayout(Context context) {
        super(context);
    }
}
