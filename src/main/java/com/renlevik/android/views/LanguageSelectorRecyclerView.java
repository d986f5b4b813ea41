package com.renlevik.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * A RecyclerView whose height can be capped at 70% of a screen height that the caller supplies,
 * and which scrolls back to the first item whenever its visibility changes.
 */
public class LanguageSelectorRecyclerView extends RecyclerView {

    /**
     * 0 until setScreenHeight is called, and 0 means no cap.
     */
    private int screenHeight;

    public LanguageSelectorRecyclerView(Context context) {
        super(context);
    }

    public LanguageSelectorRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public LanguageSelectorRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {


        if (screenHeight > 0) {
            // Caps the height with AT_MOST; for example, 2000 becomes 1400, and 1001 gives 700.7,
            // which truncates to 700.
            heightSpec = MeasureSpec.makeMeasureSpec((int) (screenHeight * 0.7),  MeasureSpec.AT_MOST);
        }

        super.onMeasure(widthSpec, heightSpec);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        Log.d("LangSelectRecyclerView", "RecyclerView visibility changed to " + visibility);

        LayoutManager langSelectRecyclerViewLayoutManager = getLayoutManager();

        // Only scrolls when there are items, so an empty list is left alone.
        if (langSelectRecyclerViewLayoutManager.getItemCount() > 0) {
            langSelectRecyclerViewLayoutManager.scrollToPosition(0);
        }
    }

    /**
     * Set the height of the screen
     */
    public void setScreenHeight(int height) {
        this.screenHeight = height;
    }
}
