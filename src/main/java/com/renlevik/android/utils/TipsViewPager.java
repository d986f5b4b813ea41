/*
 * A ViewPager that only forwards the two standard view constructors, so it can be built in code or
 * inflated from a layout.
 */
package com.renlevik.android.utils;

import android.content.Context;
import android.util.AttributeSet;

import androidx.viewpager.widget.ViewPager;

/**
 * The pager of tips shown while the message list is empty.
 */
public class TipsViewPager extends ViewPager {

    public TipsViewPager(Context context) {
        super(context);
    }

    public TipsViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
