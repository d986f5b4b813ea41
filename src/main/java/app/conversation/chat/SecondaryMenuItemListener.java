/*
 * Carries out the popup choice made on a secondary output bubble, reaching the adapter and message
 * through the long-click listener that opened the menu. The actions match those of the primary
 * bubble menu, including false for the conversation listener calls.
 */
package app.conversation.chat;

import android.util.Log;
import android.view.MenuItem;

import androidx.appcompat.widget.PopupMenu;

import app.language.LanguageManager;

import com.renlevik.android.dataobjects.AudioReference;
import com.renlevik.android.sayhitranslate.R;
import com.renlevik.android.utils.LanguageCatalogEntry;

class SecondaryMenuItemListener implements PopupMenu.OnMenuItemClickListener {
    private static final String TAG = "Transl..nMessageAdapter";

    final SecondaryBubbleLongClickListener listener;

    SecondaryMenuItemListener(SecondaryBubbleLongClickListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        Log.d(TAG, "popupMenuClick: " + menuItem.getTitle());
        switch (menuItem.getItemId()) {
            case R.id.phrase_actions_copy:
                listener.adapter.conversationListener.copyMessage(listener.message, false);
                break;

            case R.id.phrase_actions_share:
                listener.adapter.conversationListener.shareMessage(listener.message, false);
                break;

            // Share audio speaks the translated text in the translation language through playTts,
            // which skips the mute reminder.
            case R.id.phrase_actions_share_audio:
                LanguageCatalogEntry language = LanguageManager.findLanguage(listener.message.getTranslateLanguageCode());
                listener.adapter.playTts(language, listener.message.getTranslatedText(), false, listener.message.getMessageType());
                break;
            // Only the output audio entry is dropped before editing; any cached input audio
            // remains.
            case R.id.phrase_actions_edit:
                listener.adapter.deleteFromCache(new AudioReference(false, listener.message));
                listener.adapter.conversationListener.editMessage(listener.message, false);
                break;
            // An unmatched item does nothing, but onMenuItemClick still returns true.
            default:
        }

        return true;
    }
}
