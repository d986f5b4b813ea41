/*
 * Carries out the popup choice made on an input bubble, reaching the adapter and message through
 * the long-click listener that opened the menu. Copy, share and edit go to the adapter's
 * conversation listener with true, where the output-bubble menus pass false.
 */
package app.conversation.chat;

import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import app.language.LanguageManager;

import com.renlevik.android.dataobjects.AudioReference;
import com.renlevik.android.sayhitranslate.R;
import com.renlevik.android.utils.LanguageCatalogEntry;

class InputMenuItemListener implements PopupMenu.OnMenuItemClickListener {
    private static final String TAG = "Transl..nMessageAdapter";

    final InputBubbleLongClickListener listener;

    InputMenuItemListener(InputBubbleLongClickListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        Log.d(TAG, "popupMenuClick: " + menuItem.getTitle());
        if (menuItem.getItemId() == R.id.phrase_actions_copy) {
            listener.adapter.conversationListener.copyMessage(listener.message, true);
        } else if (menuItem.getItemId() == R.id.phrase_actions_share) {
            listener.adapter.conversationListener.shareMessage(listener.message, true);
        } else if (menuItem.getItemId() == R.id.phrase_actions_share_audio) {
            // Share audio speaks the input text in the input language through playTts, which never
            // shows the mute reminder.
            LanguageCatalogEntry language = LanguageManager.findLanguage(listener.message.getInputLanguageCode());
            listener.adapter.playTts(language, listener.message.getInputText(), true, listener.message.getMessageType());
        } else if (menuItem.getItemId() == R.id.phrase_actions_edit) {
            // Editing drops both cached audio entries of the message, input and output. The
            // output-bubble menus drop only the output entry.
            listener.adapter.deleteFromCache(new AudioReference(true, listener.message));
            listener.adapter.deleteFromCache(new AudioReference(false, listener.message));
            listener.adapter.conversationListener.editMessage(listener.message, true);
        }
        // Reports every click as handled, including an item that matches none of the four ids.
        return true;
    }
}
