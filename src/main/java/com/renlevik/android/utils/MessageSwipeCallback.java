/*
 * Makes chat message rows swipe-to-delete: only rows held by MessageAdapter.MessageViewHolder can
 * be swiped, and only toward the start edge. Selection, drawing and clearing are all applied to
 * the row's chat_bubbles_container view rather than the whole row, so only the bubble slides while
 * the rest of the row stays put. A completed swipe passes the row's adapter position to the
 * adapter's deleteMessage.
 */
package com.renlevik.android.utils;

import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import app.conversation.chat.MessageAdapter;

import com.renlevik.android.sayhitranslate.R;

public class MessageSwipeCallback extends ItemTouchHelper.SimpleCallback {

    /**
     * Receives the delete request from onSwiped; set once in the constructor.
     */
    private MessageAdapter adapter;

    public MessageSwipeCallback(MessageAdapter adapter) {
        // no drag directions; swipe toward the start edge only
        super(0, ItemTouchHelper.START);
        this.adapter = adapter;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        // Returning false means rows are never reordered by dragging.
        return false;
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {

        // ItemTouchHelper reports a return to the idle state with a null holder, so there is no
        // view to select then.
        if (viewHolder == null)
            return;

        View foregroundView = viewHolder.itemView.findViewById(R.id.chat_bubbles_container);
        ItemTouchHelper.Callback.getDefaultUIUtil().onSelected(foregroundView);
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        View foregroundView = viewHolder.itemView.findViewById(R.id.chat_bubbles_container);
        ItemTouchHelper.Callback.getDefaultUIUtil().onDraw(c, recyclerView, foregroundView, dX, dY, actionState, isCurrentlyActive);

    }

    @Override
    public int getSwipeDirs(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Returning 0 for any other holder type disables swiping on that row; message rows get the
        // START direction given to the constructor.
        if (viewHolder instanceof MessageAdapter.MessageViewHolder) {
            return super.getSwipeDirs(recyclerView, viewHolder);
        } else {
            return 0;
        }
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // Resets the bubble after a swipe ends or is cancelled, so a recycled row does not keep
        // the bubble's offset.
        View foregroundView = viewHolder.itemView.findViewById(R.id.chat_bubbles_container);
        ItemTouchHelper.Callback.getDefaultUIUtil().clearView(foregroundView);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        // The index from viewHolder.getAdapterPosition() goes to deleteMessage unchecked, so deleteMessage has to
        // accept whatever value that returns.
        int position = viewHolder.getAdapterPosition();
        adapter.deleteMessage(position);
    }

    @Override
    public void onChildDrawOver(Canvas c, RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        View foregroundView = viewHolder.itemView.findViewById(R.id.chat_bubbles_container);
        // Draws over the same bubble view as onChildDraw, keeping both drawing passes on one view.
        ItemTouchHelper.Callback.getDefaultUIUtil().onDrawOver(c, recyclerView, foregroundView, dX, dY, actionState, isCurrentlyActive);
    }
}
