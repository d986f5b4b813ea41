/*
 * Opens the phrase actions popup when a message's input bubble is long-pressed. The popup's
 * choices go to an InputMenuItemListener, which reads the adapter and message from this listener's
 * package-visible fields.
 */
package app.conversation.chat;

import android.util.Log;
import android.view.View;

import androidx.appcompat.widget.PopupMenu;

import app.service.request.asr.AudioRequestFactory;

import com.renlevik.android.dataobjects.TranslationMessage;
import com.renlevik.android.sayhitranslate.R;
import com.renlevik.android.sayhitranslate.conversation.ConversationFragment;

class InputBubbleLongClickListener implements View.OnLongClickListener {
    private static final String TAG = "Transl..nMessageAdapter";

    final MessageAdapter adapter;
    final TranslationMessage message;

    InputBubbleLongClickListener(MessageAdapter messageAdapter, TranslationMessage message) {
        this.adapter = messageAdapter;
        this.message = message;
    }

    @Override
    public boolean onLongClick(View v) {
        Log.d(TAG, "onLongClick: " + message.getInputText());
        // The press is still consumed by returning true. No menu opens while a recording or
        // listening session runs, and no other long-press handling sees it.
        if (AudioRequestFactory.isRecording() || ConversationFragment.isListening()) {
            // No-op if recording
            return true;
        }

        // The popup is anchored to the pressed bubble and uses the same menu resource as the two
        // output bubbles.
        PopupMenu popupMenu = new PopupMenu(v.getContext(), v);
        popupMenu.getMenuInflater().inflate(R.menu.phrase_actions_popup_menu, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new InputMenuItemListener(this));
        popupMenu.show();
        return true;
    }
}
