/*
 * A RecyclerView that keeps the default behavior and only logs each visibility change under a
 * debug tag, passing the new visibility value. All three standard constructors are provided.
 */
package com.renlevik.android.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class TranslationMessageRecyclerView extends RecyclerView {
    public TranslationMessageRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public TranslationMessageRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TranslationMessageRecyclerView(Context context) {
        super(context);
    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);

        Log.d("TrnsMessageRecyclerView", "RecyclerView visbility changed to: " + visibility);
    }

}
