/*
 * A RecyclerView that logs each visibility change and scrolls back to its first item whenever its
 * visibility changes. It has only the three-argument constructor.
 */
package com.renlevik.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class NativeLanguageSelectorRecyclerView extends RecyclerView {
    public NativeLanguageSelectorRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        Log.d("NativeLangRecyclerView", "RecyclerView visibility changed to " + visibility);

        LayoutManager layoutManager = getLayoutManager();

        // An empty list is not scrolled.
        if (layoutManager.getItemCount() > 0) {
            layoutManager.scrollToPosition(0);
        }
    }
}
