package com.renlevik.android.utils;

import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import app.conversation.chat.MessageAdapter;

import com.renlevik.android.sayhitranslate.R;

/**
 * Swipe handler for the chat list. Every drawing and state hook passes on the row's
 * chat_bubbles_container child, not the whole row view, so only the bubbles move.
 */
public class MessageSwipeCallback extends androidx.recyclerview.widget.i.i_2 {

    private MessageAdapter adapter;

    public MessageSwipeCallback(MessageAdapter adapter) {
        // no drag directions; swipe toward the end edge only
        super(0, 16);
        this.adapter = adapter;
    }

    @Override
    public boolean b(RecyclerView recyclerView, RecyclerView.c0 viewHolder, RecyclerView.c0 target) {
        // Always false, whatever holders are passed.
        return false;
    }

    @Override
    public void a(RecyclerView.c0 viewHolder, int direction) {

        // A null holder is ignored before its view is looked up.
        if (viewHolder == null)
            return;

        View foregroundView = viewHolder.b_4.findViewById(R.id.chat_bubbles_container);
        androidx.recyclerview.widget.i.f_2.d().b(foregroundView);
    }

    @Override
    public void b(Canvas c, RecyclerView recyclerView, RecyclerView.c0 viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        View foregroundView = viewHolder.b_4.findViewById(R.id.chat_bubbles_container);
        androidx.recyclerview.widget.i.f_2.d().a(c, recyclerView, foregroundView, dX, dY, actionState, isCurrentlyActive);

    }

    @Override
    public int f(RecyclerView recyclerView, RecyclerView.c0 viewHolder) {
        // Only MessageAdapter.MessageViewHolder rows get the superclass flags. Every other holder
        // type gets 0.
        if (viewHolder instanceof MessageAdapter.MessageViewHolder) {
            return super.f(recyclerView, viewHolder);
        } else {
            return 0;
        }
    }

    @Override
    public void a(RecyclerView recyclerView, RecyclerView.c0 viewHolder) {
        View foregroundView = viewHolder.b_4.findViewById(R.id.chat_bubbles_container);
        androidx.recyclerview.widget.i.f_2.d().a(foregroundView);
    }

    @Override
    public void b(RecyclerView.c0 viewHolder, int i) {
        // The index from viewHolder.f() goes to deleteMessage unchecked, so deleteMessage has to
        // accept whatever value that returns.
        int position = viewHolder.f();
        adapter.deleteMessage(position);
    }

    @Override
    public void a(Canvas c, RecyclerView recyclerView, RecyclerView.c0 viewHolder, float dX, float dY, int actionState, boolean isCurrentlyActive) {
        View foregroundView = viewHolder.b_4.findViewById(R.id.chat_bubbles_container);
        androidx.recyclerview.widget.i.f_2.d().b(c, recyclerView, foregroundView, dX, dY, actionState, isCurrentlyActive);
    }
}
