/*
 * A notice view built from share_one_minute_notice that starts hidden. Its show_more text opens a
 * dialog with a long message, and that dialog cannot be cancelled. The dialog's only button, "ok",
 * hides the notice. Nothing in this class makes it visible, so something outside it must change
 * its visibility.
 */
package com.renlevik.android.views;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.renlevik.android.sayhitranslate.R;

public class OneMinuteNotice extends RelativeLayout {
    public OneMinuteNotice(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public OneMinuteNotice(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public OneMinuteNotice(Context context) {
        super(context);
        initView(context);
    }

    private void initView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        // Inflated without a parent and then added as a child.
        View view = inflater.inflate(R.layout.share_one_minute_notice, null);

        // Being clickable lets the notice consume taps instead of passing them to views behind it.
        this.setClickable(true);

        this.addView(view);

        ((TextView)view.findViewById(R.id.show_more)).setOnClickListener(v -> {
            Dialog dialog = new AlertDialog.Builder(context)
                    .setMessage(R.string.one_min_long)
                    .setCancelable(false)
                    .setPositiveButton("ok", (dialog1, which) -> hide())
                    .create();
            // This must come before show(), because window features have to be requested before
            // the dialog's content is created.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.show();
        });

        this.setVisibility(GONE);
    }

    private void hide() {

        // The view is set to GONE first, and then the slide-out animation starts on it.
        this.setVisibility(View.GONE);

        Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.slide_out_to_top);
        this.startAnimation(anim);
    }

}
