/*
 * A ConstraintLayout that fills itself by inflating fragment_clipboard with attachToRoot set to
 * true, so the layout's views become children of this view. Every constructor does the same
 * inflation.
 */
package com.renlevik.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.renlevik.android.sayhitranslate.R;

public class ClipboardView extends ConstraintLayout {

    public ClipboardView(Context context) {
        super(context);

        initView(context);
    }

    public ClipboardView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initView(context);
    }

    public ClipboardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initView(context);
    }

    public void initView(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.fragment_clipboard, this, true);
    }
}
