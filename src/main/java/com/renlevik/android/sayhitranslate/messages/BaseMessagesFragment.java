/*
 * Abstract base for a conversation screen that shows translated message bubbles in a RecyclerView,
 * saves them to private storage, and offers copy, share and clipboard-translation prompts.
 * inflateView wires every view, creates the shared messages list and the MessageAdapter over it,
 * and defers loadMessages to the main thread; adapter insert and remove callbacks then call
 * updateEmptyState, which swaps between the message list and a tips pager turned by a Timer and
 * pagerHandler. Saved state is a JSON message file plus a serialized audio cache file: loading and
 * saving both record a snapshot of count and last-message hash, which saveIfChanged compares
 * before calling saveMessages. onResume and onPause register and release the proximity sensor, and
 * onResume also decides whether to show the clipboard prompt. Subclasses supply the action
 * listener, translator, language codes and fragment type.
 */
package com.renlevik.android.sayhitranslate.messages;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.renlevik.android.audio.RecordingAnimationCanvasView;
import com.renlevik.android.dataobjects.AudioReference;
import com.renlevik.android.dataobjects.TranslationMessage;
import com.renlevik.android.sayhitranslate.MainActivity;
import com.renlevik.android.sayhitranslate.OfflineHelpActivity;
import com.renlevik.android.sayhitranslate.R;
import com.renlevik.android.sayhitranslate.SayHiPreferences;
import com.renlevik.android.utils.ConversationFileUtils;
import com.renlevik.android.utils.DepthPageTransformer;
import com.renlevik.android.utils.DialogHelper;
import com.renlevik.android.utils.LanguageCatalogEntry;
import com.renlevik.android.utils.MessageSwipeCallback;
import com.renlevik.android.utils.TipsViewPager;
import com.renlevik.android.views.Banner;
import com.renlevik.android.views.ClipboardView;
import com.renlevik.android.views.TranslationMessageRecyclerView;
import com.renlevik.android.dataobjects.TranslationMessage.MessageType;

import app.conversation.chat.MessageAdapter;
import app.conversation.chat.TipsPagerAdapter;
import app.language.LanguageManager;
import app.logging.CrashLogger;
import app.metrics.MetricsLogger;
import app.translate.listener.TranslateClickListener;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Contains functionality that can be inherited by a proper MessagesFragment
 * and that must be accessed externally.
 */

public abstract class BaseMessagesFragment extends Fragment implements SensorEventListener {
  /**
   * Assigned in inflateView; null before that, and scrollToBottom and updateEmptyState use it
   * without a null check.
   */
  public TranslationMessageRecyclerView messagesView = null;
  protected MessageAdapter messagesAdapter = null;
  protected RecordingAnimationCanvasView recordingVisualizer = null;
  protected Banner banner = null;
  private View connectingIndicator = null;
  private View connectingHelpLabel = null;
  private View connectingNotice = null;
  protected ClipboardView clipboardView = null;
  protected Switch clipboardSwitch = null;
  protected TextView switchReminder = null;
  protected Button clipboardYesButton = null;
  protected Button clipboardNoButton = null;
  protected ClipboardManager clipboardManager = null;
  protected Context context = null;
  /**
   * Read with a null check before any activity work; while it holds null, language labels are not
   * rewritten, the clipboard prompt is never shown or hidden, and language-name taps do nothing.
   */
  protected AtomicReference<Activity> activityRef = new AtomicReference<>();
  protected TextView primaryLanguageName = null;
  protected TextView secondaryLanguageName = null;
  /**
   * The same ArrayList handed to MessageAdapter in inflateView; loadMessages adds through the
   * adapter and then reads this list's size. It is null until inflateView runs.
   */
  public ArrayList<TranslationMessage> messages = null;
  protected TipsViewPager tipsPager;
  /**
   * Exists only while the tips pager is shown: updateEmptyState creates it when the list is empty,
   * and onPause or a non-empty list cancels and nulls it.
   */
  protected Timer pagerTimer;

  protected SensorManager sensorManager;
  protected Sensor proximitySensor;
  /**
   * Pending text and file are both cleared once the initial load in inflateView has finished.
   */
  protected String pendingText;
  protected File pendingFile;

  /**
   * Read by updateHeader to choose between running the connecting animation and hiding the
   * indicator.
   */
  protected boolean connectingHidden = false;

  /**
   * Snapshot used by saveIfChanged. The starting -1 never equals a list size, so a call made
   * before any snapshot always saves.
   */
  private int savedMessageCount = -1;
  private int lastMessageHash = -1;

  /**
   * Hooks each subclass supplies; getActionListener is passed to the adapter and getFragmentType
   * to the tips adapter in inflateView.
   */
  public abstract TranslationMessageListener getActionListener();
  public abstract TranslateClickListener getTranslator();
  public abstract String getPrimaryLanguageCode();
  public abstract String getSecondaryLanguageCode();
  public abstract String getFragmentType();

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // getDefaultSensor returns null on devices without a proximity sensor, which is why onResume
    // and onPause check proximitySensor first.
    sensorManager = (SensorManager) getActivity().getSystemService(Context.SENSOR_SERVICE);
    proximitySensor = sensorManager.getDefaultSensor(Sensor.TYPE_PROXIMITY);
    clipboardManager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
  }

  /**
   * inputBubble picks the text: true copies what was said, false copies the translation. The
   * metrics event records that flag and whether the bubble is of type PRIMARY.
   */
  public void copyMessage(TranslationMessage message, boolean inputBubble) {
    ClipboardManager clipboardManager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
    ClipData clipData = ClipData.newPlainText("text", inputBubble ? message.getInputText() : message.getTranslatedText());
    clipboardManager.setPrimaryClip(clipData);
    Toast.makeText(getContext(), R.string.text_copied_clipboard, Toast.LENGTH_SHORT).show();
    Map<String, String> attributes = new HashMap<>();
    attributes.put("inputBubble", String.valueOf(inputBubble));
    attributes.put("primaryUserBubble", String.valueOf(message.getMessageType() == MessageType.PRIMARY));
    MetricsLogger.logEventWithAttributes("Message.Action.Copy", attributes);
  }

  /**
   * Logs the same two attributes as copyMessage, then offers the chosen text to any app that
   * accepts plain text through a system chooser.
   */
  public void shareMessage(TranslationMessage message, boolean inputBubble) {
    Map<String, String> attributes = new HashMap<>();
    attributes.put("inputBubble", String.valueOf(inputBubble));
    attributes.put("primaryUserBubble", String.valueOf(message.getMessageType() == MessageType.PRIMARY));
    MetricsLogger.logEventWithAttributes("Message.Action.Share", attributes);
    Intent sendIntent = new Intent();
    sendIntent.setAction(Intent.ACTION_SEND);
    sendIntent.putExtra(Intent.EXTRA_TEXT, inputBubble ? message.getInputText() : message.getTranslatedText());
    sendIntent.setType("text/plain");
    startActivity(Intent.createChooser(sendIntent, getString(R.string.phrase_actions_share)));
  }

  /**
   * Writes the audio bytes to a file in a Clips folder under the external cache directory, named
   * from the current time to the second, and marks it for deletion when the VM exits. It then
   * shares that file through a content URI so the receiving app never needs direct file access.
   */
  public void shareAudio(byte[] audioBytes) {
    MetricsLogger.logEvent("Message.Action.ShareAudio");

    String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
    String suffix = "Shared_Clip_" + timeStamp;
    FileOutputStream fos;
    File outFile = null;
    try {
      outFile = new File(getContext().getExternalCacheDir() + "/" + File.separator + "Clips", suffix + ".mp3");
      // Creates the Clips folder and the file on first use; later shares in the same second reuse
      // the same file name.
      if (!outFile.getParentFile().exists()) {
        outFile.getParentFile().mkdirs();
      }
      if (!outFile.exists()) {
        outFile.createNewFile();
      }
      outFile.deleteOnExit();
      fos = new FileOutputStream(outFile);
      fos.write(audioBytes);
      fos.close();
    } catch (IOException e) {
      e.printStackTrace();
    }

    Intent sendIntent = new Intent();
    // Grants the chosen app read access to the content URI for this share.
    sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    sendIntent.setAction(Intent.ACTION_SEND);
    Uri contentUri =
        FileProvider.getUriForFile(getContext(), "com.renlevik.android.sayhitranslate.fileprovider", outFile);
    sendIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
    sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_tag));
    sendIntent.setType("audio/*");

    startActivity(Intent.createChooser(sendIntent, getString(R.string.phrase_actions_share_audio)));
}

  /**
   * Enables the trash item only when at least one message exists, and returns true so the menu is
   * still shown.
   */
  public boolean prepareOptionsMenu(Menu menu) {
    MenuItem item = menu.findItem(R.id.action_trash);
    item.setEnabled(messages != null && messages.size() > 0);
    return true;
  }

  public TranslationMessageRecyclerView getMessagesView() {
    return messagesView;
  }

  @Override
  public void onResume() {
    super.onResume();
    if (proximitySensor != null) {
      sensorManager.registerListener(this, proximitySensor, SensorManager.SENSOR_DELAY_NORMAL);
    }
    // From Android 10 the clipboard is readable only by the app that has focus, so on those
    // versions the check is posted to the window's decor view to run after the current UI work
    // instead of running at once.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      postClipboardCheck(getActivity());
    } else {
      checkClipboard();
    }
  }

  @Override
  public void onPause() {
    super.onPause();
    if (proximitySensor != null) sensorManager.unregisterListener(this);
    // Stops tip rotation so the timer thread stops posting page changes while the fragment is
    // paused.
    if (pagerTimer != null) {
      pagerTimer.cancel();
      pagerTimer.purge();
      pagerTimer = null;
    }
  }

  /**
   * Any reading below the sensor's maximum range counts as near. For example, with a maximum of 5,
   * a reading of 0 fires and a reading of 5 does not. The action is a simulated tap on the
   * recording visualizer, and only while that view is visible.
   */
  public void onSensorChanged(SensorEvent event) {
    if (event.sensor.getType() == Sensor.TYPE_PROXIMITY) {
      float distance = event.values[0];
      if (distance < proximitySensor.getMaximumRange()) {
        if (recordingVisualizer.getVisibility() == View.VISIBLE) {
          recordingVisualizer.performClick();
          Map<String, String> attributes = new HashMap<>();
          attributes.put("proximityState", String.valueOf(true));
          attributes.put("proximityDistance", String.valueOf(distance));
          MetricsLogger.logEventWithAttributes("Conversation.DeviceProximityChange", attributes);
        }
      }
    }
  }

  /* (non-Javadoc)
   * @see android.hardware.SensorEventListener#onAccuracyChanged(android.hardware.Sensor, int)
   */
  public void onAccuracyChanged(Sensor sensor, int accuracy) {
  }

  /**
   * An empty list shows the tips pager and starts a timer that first fires after 8000 ms and then
   * every 8000 ms. Any old timer is cancelled first, so at most one is running. A non-empty list
   * shows messages and stops rotation.
   */
  public void updateEmptyState() {
    if (messages.size() == 0) {
      messagesView.setVisibility(View.INVISIBLE);
      tipsPager.setVisibility(View.VISIBLE);
      if (pagerTimer != null) {
        pagerTimer.cancel();
        pagerTimer.purge();
        pagerTimer = null;
      }
      pagerTimer = new Timer();
      pagerTimer.scheduleAtFixedRate(new PagerTask(), 8000, 8000);
    } else {
      messagesView.setVisibility(View.VISIBLE);
      tipsPager.setVisibility(View.GONE);
      if (pagerTimer != null) {
        pagerTimer.cancel();
        pagerTimer.purge();
        pagerTimer = null;
      }
    }

    // Refreshes the options menu so prepareOptionsMenu re-evaluates the trash item against the new
    // count.
    if (isAdded()) getActivity().invalidateOptionsMenu();
  }

  /**
   * Prefers the messages_v2 file and falls back to the legacy messages.json reader. Each parsed
   * message goes into the adapter and into a map keyed by transaction reference id, which is later
   * used to relink cached audio. An entry that fromJson returns as null is skipped, and the rest
   * still load.
   */
  public void loadMessages() {
    Map<String, String> attributes = new HashMap<>();
    Map<String, TranslationMessage> loadedMessages = new HashMap<>();
    try {
      String json = null;
      File messagesFile = new File(context.getFilesDir(), "messages_v2");
      if(messagesFile.exists()) {
        json = ConversationFileUtils.readMessagesFile(messagesFile);
      } else {
        messagesFile = new File(context.getFilesDir(), "messages.json");
        json = ConversationFileUtils.readLegacyMessagesFile(messagesFile);
      }
      JSONArray jsonMessages = new JSONArray(json);
      for (int i = 0; i < jsonMessages.length(); i++) {
        TranslationMessage message = TranslationMessage.fromJson(jsonMessages.getJSONObject(i));
        if (message != null) {
          messagesAdapter.addMessage(message);
          loadedMessages.put(message.getTransactionRefId(), message);
        } else {
          attributes.put("type", "json parsing issue");
        }
      }
      Log.d("BaseMessagesFragment", "Loaded " + messagesAdapter.getItemCount() + " from private file");
    } catch (FileNotFoundException e) {
      Log.w("BaseMessagesFragment", "Unable to find private file");
      attributes.put("type", "file not found error");
      CrashLogger.log(Log.WARN, "BaseMessagesFragment", "Unable to find private file");
    } catch (IOException e) {
      Log.e("BaseMessagesFragment", "Error reading from private file");
      attributes.put("type", "file reading error");
      CrashLogger.log(Log.ERROR, "BaseMessagesFragment", "Error reading from private file");
      CrashLogger.logException(e);
    } catch (JSONException e) {
      Log.e("BaseMessagesFragment", "Error parsing JSON in private file ");
      attributes.put("type", "json parsing issue");
      CrashLogger.log(Log.ERROR, "BaseMessagesFragment", "Error parsing JSON in private file ");
      CrashLogger.logException(e);
    } finally {
      // At most one metrics event per load. The "type" key is overwritten, so only the last
      // problem type seen is reported.
      if (attributes.size() > 0) {
        MetricsLogger.logEventWithAttributes("Conversation Load Issue", attributes);
      }
    }

    // The audio cache is read only when messages were loaded. The reads must match saveMessages:
    // first the list object, then the long cache size.
    if (messages.size() > 0) {
      try {
        Log.d("BaseMessagesFragment", "### Reading in cache list");
        FileInputStream fileIn = new FileInputStream(context.getFilesDir() + "/cEntr.ser");
        ObjectInputStream in = new ObjectInputStream(fileIn);
        LinkedList<AudioReference> list = (LinkedList<AudioReference>) (in.readObject());
        messagesAdapter.setAudioCache(new LinkedList<AudioReference>(list));
        messagesAdapter.setCacheSize(in.readLong());
        in.close();
        fileIn.close();

        // Deserialized references are separate objects from the messages just parsed from JSON, so
        // each reference whose id matches a loaded message is pointed at that message.
        for (AudioReference ref : messagesAdapter.getAudioCache()) {
          if (ref.getTransactionRefId() != null && loadedMessages.containsKey(ref.getTransactionRefId())) {
            ref.message = loadedMessages.get(ref.getTransactionRefId());
          }
        }
        Log.d("BaseMessagesFragment", "### Cache list read and messages updated");
      } catch (IOException e) {
        Log.e("BaseMessagesFragment", e.toString());
        for (TranslationMessage message : messages) {
          message.clearInputAudio();
          message.clearOutputAudio();
        }
      } catch (ClassNotFoundException e) {
        Log.e("BaseMessagesFragment", e.toString());
        for (TranslationMessage message : messages) {
          message.clearInputAudio();
          message.clearOutputAudio();
        }
      }
    }
    // Records the loaded state as saved, so the next saveIfChanged does not rewrite an unchanged
    // conversation.
    recordMessageSnapshot();
  }

  /**
   * Clears the adapter, if there is one, and then shows the tips state for the now empty list.
   */
  public void refreshView() {
    if (messagesAdapter != null) messagesAdapter.clear();
    updateEmptyState();
  }

  /**
   * Shows each language's display name with a down-pointing marker, or an unknown-value string if
   * the code is not in the catalog. The marker sits on the leading side for primary and the
   * trailing side for secondary in left-to-right layouts, and the sides swap in right-to-left
   * layouts.
   */
  public void updateHeader() {
    if (activityRef.get() != null) {
      LanguageCatalogEntry primary = LanguageManager.findLanguage(getPrimaryLanguageCode());
      LanguageCatalogEntry secondary = LanguageManager.findLanguage(getSecondaryLanguageCode());
      if (primaryLanguageName != null) {
        if (primary != null) {
          int layoutDirection = getResources().getConfiguration().getLayoutDirection();
          if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            primaryLanguageName.setText("  " + primary.getDisplayName() + " \u25BC");
          } else {
            primaryLanguageName.setText("\u25BC " + primary.getDisplayName() + "  ");
          }
        } else {
          primaryLanguageName.setText(getString(R.string.generic_unknown_value));
        }
      }
      if (secondaryLanguageName != null) {
        if (secondary != null) {
          int layoutDirection = getResources().getConfiguration().getLayoutDirection();
          if (layoutDirection == View.LAYOUT_DIRECTION_RTL) {
            secondaryLanguageName.setText("\u25BC " + secondary.getDisplayName() + "  ");
          } else {
            secondaryLanguageName.setText("  " + secondary.getDisplayName() + " \u25BC");
          }
        } else {
          secondaryLanguageName.setText(getString(R.string.generic_unknown_value));
        }
      }
    }
    // Timeline from zero: the indicator fades in over 250 ms, the notice fades out starting at
    // 5000 ms, and the help label fades in at 5250 ms, just as the notice's 250 ms fade ends. Each
    // call resets the alphas, so the sequence restarts.
    if (connectingNotice != null && connectingHelpLabel != null) {
      connectingIndicator.setAlpha(0);
      connectingNotice.setAlpha(1);
      connectingHelpLabel.setAlpha(0);
      if (!connectingHidden) {
        connectingIndicator.setVisibility(View.VISIBLE);
        connectingIndicator.animate().alpha(1).setDuration(250);
        connectingNotice.animate().alpha(0).setDuration(250).setStartDelay(5000);
        connectingHelpLabel.animate().alpha(1).setDuration(250).setStartDelay(5250);
      } else {
        connectingIndicator.setVisibility(View.GONE);
      }
    }
  }

  public void saveIfChanged() {
    // There are three triggers, checked in order: a different message count, a changed last
    // message, or any starred message. For example, after loading 5 messages the snapshot count
    // is 5, so a sixth message saves on the next call.
    if (messages.size() != savedMessageCount) {
      saveMessages();
    } else if (!messages.isEmpty()) {
      TranslationMessage lastMessage = messages.get(messages.size() - 1);
      if (lastMessage.hashCode() != lastMessageHash) {
        saveMessages();
      } else {
        // Any starred message forces a save even when nothing else changed. saveMessages clears
        // every star before writing, so the following call no longer counts them.
        boolean hasStarredMessages = false;
        for (TranslationMessage message : messages) {
          if (message.isStarred()) {
            hasStarredMessages = true;
            break;
          }
        }
        if (hasStarredMessages) {
          saveMessages();
        }
      }
    }
  }

  /**
   * Scrolls to the last adapter position and does nothing when the adapter is empty.
   */
  public void scrollToBottom() {
    if(messagesAdapter != null) {
      if (messagesAdapter.getItemCount() > 0)
        messagesView.scrollToPosition(messagesAdapter.getItemCount() - 1);
    } else {
      Log.e("BaseMessagesFragment", "Attempted to scroll to bottom with null RecyclerViewAdapter");
    }
  }

  /**
   * An empty list stores -1 as the hash. Because savedMessageCount is then 0, the count test alone
   * decides the next save.
   */
  public void recordMessageSnapshot() {
    savedMessageCount = messages.size();
    if (!messages.isEmpty()) {
      TranslationMessage lastMessage = messages.get(messages.size() - 1);
        lastMessageHash = lastMessage.hashCode();
    } else {
        lastMessageHash = -1;
    }
  }

  /**
   * Used before Android 10. Here, whether the clip is new comes from the isClipboardChanged
   * preference rather than from the clip's timestamp.
   */
  private void checkClipboard() {
    if (SayHiPreferences.isClipboardTranslationEnabled() && clipboardManager != null && clipboardManager.hasPrimaryClip() && SayHiPreferences.isClipboardChanged() && clipboardHasText()) {
      setClipboardVisible(true);
    }
  }

  /**
   * Any exception, such as a missing clip or an item without text, counts as no text, as does
   * zero-length text.
   */
  private boolean clipboardHasText() {
    boolean hasText;
    try {
      ClipData.Item clipText = clipboardManager.getPrimaryClip().getItemAt(0);
      hasText = clipText.getText().length() > 0;
    } catch (Exception e) {
      hasText = false;
    }
    return hasText;
  }

  /**
   * Stores the current clip's timestamp so postClipboardCheck can tell later copies from this one.
   */
  @TargetApi(Build.VERSION_CODES.Q)
  private void saveClipboardTimestamp() {
    SayHiPreferences.setClipboardCopyTimestamp(clipboardManager.getPrimaryClipDescription().getTimestamp());
  }

  /**
   * Shows the prompt only when the clip's timestamp is newer than the stored one. For example,
   * after dismissing a clip stamped T the stored value is T, so that clip is not offered again,
   * and only a later copy is.
   */
  @TargetApi(Build.VERSION_CODES.Q)
  private void postClipboardCheck(Activity activity) {
    activity.getWindow().getDecorView().post(new Runnable() {
      @Override
      public void run() {
        if (SayHiPreferences.isClipboardTranslationEnabled() && clipboardManager != null && clipboardManager.hasPrimaryClip() && clipboardHasText()) {
          long timestamp = clipboardManager.getPrimaryClipDescription().getTimestamp();
          if (timestamp > SayHiPreferences.getClipboardCopyTimestamp()) setClipboardVisible(true);
        }
      }
    });
  }

  /**
   * Showing resets the switch to unchecked and hides its reminder. Visibility changes only in
   * onAnimationEnd, after the short system fade to the target alpha completes.
   */
  private void setClipboardVisible(boolean visible) {
    if (activityRef.get() == null) return;
    if (visible) {
      clipboardSwitch.setChecked(false);
      switchReminder.setVisibility(View.GONE);
      clipboardView.animate()
          .alpha(1f)
          .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
          .setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
              clipboardView.setVisibility(View.VISIBLE);
            }
          });
    } else {
      clipboardView.animate()
          .alpha(0f)
          .setDuration(getResources().getInteger(android.R.integer.config_shortAnimTime))
          .setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
              clipboardView.setVisibility(View.GONE);
            }
          });
    }
  }

  /**
   * Only a visible prompt records a choice: a checked switch turns clipboard translation off. On
   * Android 10 and later the clip's timestamp is saved, and the changed flag is cleared, so the
   * same clip does not prompt again. The prompt is always faded out.
   */
  public void dismissClipboardPrompt() {
    if (clipboardView != null) {
      if (clipboardView.getVisibility() == View.VISIBLE) {
        Map<String, String> attributes = new HashMap<>();
        attributes.put("switchState", String.valueOf(clipboardSwitch.isChecked()));
        MetricsLogger.logEventWithAttributes("Conversation.ClipboardTranslation.clipboardTranslationAsk", attributes);
        SayHiPreferences.setClipboardTranslationEnabled(!clipboardSwitch.isChecked());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && clipboardManager.hasPrimaryClip()) {
          saveClipboardTimestamp();
        }
        SayHiPreferences.setClipboardChanged(false);
      }
      setClipboardVisible(false);
    }
  }

  public void setPendingText(String inputText) {
    pendingText = inputText;
  }

  public void clearPendingText() {
    pendingText = null;
  }

  public void setPendingFile(File pendingFile) {
    this.pendingFile = pendingFile;
  }

  public void clearPendingFile() {
    pendingFile = null;
  }

  /**
   * Reruns updateHeader so the connecting animation restarts or the indicator hides at once.
   */
  public void setConnectingHidden(boolean hide) {
    connectingHidden = hide;
    updateHeader();
  }

  /**
   * The no-argument Handler binds to the looper of the thread that constructs the fragment, so
   * tips move on that thread even though PagerTask runs on the Timer thread.
   */
  public Handler pagerHandler = new Handler() {
    // Kept across timer restarts, so rotation continues from the last page rather than from the
    // start.
    int pageIndex = 0;
    public void handleMessage(Message msg) { // Handle messages received here
      Log.d("PagerHandler", "handleMessage() called");
      tipsPager.setCurrentItem(++pageIndex, true);
      // Setting -1 makes the next ++pageIndex land on 0, which wraps the tips back to the first
      // page once the adapter's getCount() value is reached.
      if (pageIndex == tipsPager.getAdapter().getCount()) pageIndex = -1;
    }
  };

  /**
   * Clears the star on every message, overwrites the audio cache file with the list object
   * followed by the cache size, and then writes the JSON array to messages_v2. Once the new file
   * has been written, the legacy messages.json is removed. The snapshot is recorded only on
   * success, so after any failure a later saveIfChanged still sees the difference and tries again.
   */
  public void saveMessages() {
    JSONArray messageJSONArray = new JSONArray();
    try {
      for (TranslationMessage message : messages) {
        message.setStarred(false);
        messageJSONArray.put(message.toJson());
      }

      String cacheFilePath = context.getFilesDir() + "/cEntr.ser";
      FileOutputStream fos = new FileOutputStream(cacheFilePath, false);
      ObjectOutputStream out = new ObjectOutputStream(fos);
      out.writeObject(messagesAdapter.getAudioCache());
      out.writeLong(messagesAdapter.getCacheSize());
      out.close();
      fos.close();

      ConversationFileUtils.writeOutputStringToFile(messageJSONArray, "messages_v2", context);
      File oldMessagesFile = new File(context.getFilesDir(), "messages.json");
      File newMessagesFile = new File(context.getFilesDir(), "messages_v2");
      Log.d("BaseMessagesFragment", "### Messages File Size: " + newMessagesFile.length());
      Log.d("BaseMessagesFragment", "### Cache File Size: " + new File(cacheFilePath).length());
      if (oldMessagesFile.exists()) {
        oldMessagesFile.delete();
      }
      Log.d("BaseMessagesFragment", "Saved " + messageJSONArray.length() + " messages to file as json");
      recordMessageSnapshot();
    } catch (FileNotFoundException e) {
      Log.e("BaseMessagesFragment", "Unable to find private file in when saving");
      MetricsLogger.logEvent("BaseMessagesFragment.ForceSave.FileNotFoundExeption");
      CrashLogger.log(Log.ERROR, "BaseMessagesFragment", "Unable to find private file when saving");
      CrashLogger.logException(e);
    } catch (IOException e) {
      Log.e("BaseMessagesFragment", "Error writing to private file when saving.");
      MetricsLogger.logEvent("BaseMessagesFragment.ForceSave.IOException");
      CrashLogger.log(Log.ERROR, "BaseMessagesFragment", "Error reading from private file whens saving");
      CrashLogger.logException(e);
    } catch (ConcurrentModificationException ce) {
      Log.e("BaseMessagesFragment", "Error with asynchronous modification of messages list when saving");
    } catch (Exception e) {
      Log.e("BaseMessagesFragment", "Other file saving error.");
      MetricsLogger.logEvent("BaseMessagesFragment.ForceSave.GeneralException");
    }
  }

  /**
   * Inflates layout_id and looks up every view without null checks, so the layout must contain
   * each id used here. The messages list is created before the adapter that wraps it, and the data
   * observer is registered before loading starts, so inserts made during the load update the empty
   * state.
   */
  protected View inflateView(LayoutInflater inflater, ViewGroup container, int layout_id) {
    View rootView = inflater.inflate(layout_id, container, false);
    recordingVisualizer = rootView.findViewById(R.id.recording_visualizer);
    connectingIndicator = rootView.findViewById(R.id.connecting_indicator_container);
    connectingNotice = rootView.findViewById(R.id.connecting_notice_text);
    connectingHelpLabel = rootView.findViewById(R.id.connecting_help_label);
    // Tapping the help label opens OfflineHelpActivity with a slide-up entry animation.
    connectingHelpLabel.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ActivityOptionsCompat options =
            ActivityOptionsCompat.makeCustomAnimation(getContext(), R.anim.slide_in_from_below, R.anim.anim_no_action);
        startActivity(new Intent(getContext(), OfflineHelpActivity.class), options.toBundle());
      }
    });

    messagesView = rootView.findViewById(R.id.translation_messages);
    primaryLanguageName = rootView.findViewById(R.id.primary_language_name);
    secondaryLanguageName = rootView.findViewById(R.id.secondary_language_name);
    recordingVisualizer.setVisibility(View.INVISIBLE);

    // Language selection is delegated to the host activity cast to MainActivity. An empty language
    // catalog shows an error dialog instead.
    primaryLanguageName.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (activityRef.get() != null) {
          if (LanguageManager.getLanguageCount() > 0) {
            ((MainActivity) activityRef.get()).showPrimaryLanguageSelector(false);
          } else {
            DialogHelper.showMessage(R.string.error_language_selector_error, activityRef.get());
          }
        }
      }
    });
    secondaryLanguageName.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (activityRef.get() != null) {
          if (LanguageManager.getLanguageCount() > 0) {
            ((MainActivity) activityRef.get()).showSecondaryLanguageSelector(false);
          } else {
            DialogHelper.showMessage(R.string.error_language_selector_error, activityRef.get());
          }
        }
      }
    });

    // TODO: Do we still need this?
    if (activityRef.get() != null) {
      InputMethodManager inputManager = (InputMethodManager) activityRef.get()
          .getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    messages = new ArrayList<>();
    messagesAdapter = new MessageAdapter(context, messages, getActionListener());
    messagesView.setAdapter(messagesAdapter);
    // Attaches swipe handling through MessageSwipeCallback, built on the same adapter.
    ItemTouchHelper swipeToDeleteHelper = new ItemTouchHelper(new MessageSwipeCallback(messagesAdapter));
    swipeToDeleteHelper.attachToRecyclerView(messagesView);

    messagesAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
      @Override
      public void onItemRangeInserted(int positionStart, int itemCount) {
        super.onItemRangeInserted(positionStart, itemCount);
        Log.i("BaseMessagesFragment", "onItemRangeInserted");
        updateEmptyState();
      }

      @Override
      public void onItemRangeRemoved(int positionStart, int itemCount) {
        super.onItemRangeRemoved(positionStart, itemCount);
        Log.i("BaseMessagesFragment", "onItemRangeRemoved");
        updateEmptyState();
      }
    });
    LinearLayoutManager layoutManager = new LinearLayoutManager(context);
    messagesView.setLayoutManager(layoutManager);

    // Loading runs in onPostExecute, on the main thread, so the shared message list is not filled
    // from a background thread while the main thread reads or saves it.
    new AsyncTask<Void, Void, Void>() {
      @Override
      protected Void doInBackground(Void... voids) {
        return null;
      }

      @Override
      protected void onPostExecute(Void aVoid) {
        // After loading, the list is redrawn only if something was loaded, the empty state is set,
        // and the view jumps to the newest message.
        loadMessages();
        if (messages.size() > 0) messagesAdapter.notifyDataSetChanged();
        updateEmptyState();
        scrollToBottom();
        clearPendingText();
        clearPendingFile();
      }
    }.execute();


    tipsPager = rootView.findViewById(R.id.tips_pager);
    // Tip position 2 opens feedback sharing and position 1 starts onboarding, both only when the
    // host is a MainActivity; other positions do nothing.
    tipsPager.setAdapter(new TipsPagerAdapter(getChildFragmentManager(), new TipsPagerAdapter.TipClickListener() {
      @Override
      public void onTipClicked(int position) {
        if(position == 2) {
          if (getActivity() instanceof MainActivity) ((MainActivity) getActivity()).shareFeedback();
        } else if(position == 1) {
          if (getActivity() instanceof MainActivity) ((MainActivity) getActivity()).prepareOnboarding();
        }
      }
    }, getFragmentType()));
    tipsPager.setPageTransformer(true, new DepthPageTransformer());

    clipboardView = rootView.findViewById(R.id.clipboard_container);
    clipboardSwitch = rootView.findViewById(R.id.clipboard_translation_switch);
    TextView switchLabel = rootView.findViewById(R.id.clipboard_translation_switch_label);
    switchReminder = rootView.findViewById(R.id.switch_reminder);
    clipboardNoButton = rootView.findViewById(R.id.clipboard_translation_no_button);
    clipboardYesButton = rootView.findViewById(R.id.clipboard_translation_yes_button);
    banner = rootView.findViewById(R.id.banner_layout);

    clipboardYesButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Dismisses first, so the clip's timestamp and flag are stored before translation, then
        // sends the clip's first item text and "auto" to translateClipboardText. Any failure while
        // reading or translating is swallowed.
        dismissClipboardPrompt();
        if (clipboardManager == null)
          clipboardManager = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        try {
          ClipData.Item clipText = clipboardManager.getPrimaryClip().getItemAt(0);
          String foundText = clipText.getText().toString();
          getTranslator().translateClipboardText(foundText, "auto");
        } catch (Exception ignored) {
        }
      }
    });

    clipboardSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      @Override
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        // Checking the switch shows a reminder and the banner; unchecking hides only the reminder.
        if(isChecked) {
          switchReminder.setVisibility(View.VISIBLE);
          banner.show();

        } else {
          switchReminder.setVisibility(View.GONE);
        }
      }
    });

    // Logs the decline, then dismisses the prompt, which stores the switch choice.
    clipboardNoButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        MetricsLogger.logEvent("Clipboard.Translation.No");
        dismissClipboardPrompt();
      }
    });

    // The prompt starts hidden; setClipboardVisible fades it in when a clipboard check passes.
    clipboardView.setVisibility(View.GONE);
    return rootView;
  }

  /**
   * Runs on the Timer's own thread and only posts message 1 to pagerHandler; the handler ignores
   * the message code and advances one page.
   */
  class PagerTask extends TimerTask {
    public void run() { pagerHandler.obtainMessage(1).sendToTarget(); }
  }
}
