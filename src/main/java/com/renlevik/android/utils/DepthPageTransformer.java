/*
 * ViewPager calls transformPage for each visible page with its offset from the centre: 0 is
 * centred, -1 is one width left and 1 is one width right. The transformer sets alpha, translation
 * and scale for each range of that offset.
 */
package com.renlevik.android.utils;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/**
 * Page transition for the tips pager: the page on the left slides as usual, the page on the right
 * stays in place behind it, fading and scaling between 75% and full size with its distance.
 */
public class DepthPageTransformer implements ViewPager.PageTransformer {
    private static final float MIN_SCALE = 0.75f;

    @Override
    public void transformPage(View view, float position) {
        int pageWidth = view.getWidth();

        if (position < -1) {
            // Off-screen to the left.
            view.setAlpha(0f);
        } else if (position <= 0) {
            // The default slide for the page moving left.
            view.setAlpha(1f);
            view.setTranslationX(0f);
            view.setScaleX(1f);
            view.setScaleY(1f);
        } else if (position <= 1) {
            // Counter the slide to hold the page in place; fade and scale it by its distance.
            view.setAlpha(1 - position);
            // Cancels the pager's own shift: at position 0.5, a 1000-pixel page moves back by 500.
            view.setTranslationX(pageWidth * -position);
            // Scale runs linearly from 0.75 at position 1 to full size at 0; position 0.5 gives
            // 0.875.
            float scaleFactor = MIN_SCALE + (1 - MIN_SCALE) * (1 - Math.abs(position));
            view.setScaleX(scaleFactor);
            view.setScaleY(scaleFactor);
        } else {
            // Off-screen to the right.
            view.setAlpha(0f);
        }
    }
}
