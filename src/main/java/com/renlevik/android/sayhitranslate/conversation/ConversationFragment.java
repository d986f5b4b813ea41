/*
 * Runs a two-language voice conversation screen. The speak button's TranslateClickListener records
 * and translates turns, and results return through onMessageUpdated, the "tts-completed" broadcast
 * and messageHandler. Several of these paths call handleSilenceAndErrors, which decides whether to
 * listen again or end the conversation. messageHandler switches the UI between idle, recording and
 * stop-only states by arg1 code, and carries text edits to TextEntryActivity and back. The static
 * listening flag, the silence and error counters and suppressAutoListen are shared by these paths;
 * stopConversation resets them and asks the handler to restore the idle UI. Lifecycle callbacks
 * bind and release the preference listener, TTS receiver, activity reference and an autosave
 * timer.
 */
package com.renlevik.android.sayhitranslate.conversation;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import androidx.core.app.ActivityOptionsCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.language.LanguageManager;
import app.logging.CrashLogger;
import app.metrics.MetricsLogger;
import app.network.ApiEndpoints;
import app.network.HttpCallback;
import app.network.HttpResponse;
import app.network.InputMode;
import app.service.request.asr.AsrResult;
import app.translate.listener.TranslateClickListener;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.renlevik.android.audio.AudioComponentFactory;
import com.renlevik.android.audio.RecordingAnimationCanvasView;
import com.renlevik.android.dataobjects.ClientBanner;
import com.renlevik.android.dataobjects.FeedbackEvent;
import com.renlevik.android.dataobjects.FeedbackPollRequest;
import com.renlevik.android.dataobjects.FeedbackPollResponse;
import com.renlevik.android.dataobjects.PendingMessage;
import com.renlevik.android.dataobjects.TranslationCompletionType;
import com.renlevik.android.dataobjects.TranslationMessage;
import com.renlevik.android.sayhitranslate.SayHiPreferences;
import com.renlevik.android.sayhitranslate.ShowMeActivity;
import com.renlevik.android.sayhitranslate.TextEntryActivity;
import com.renlevik.android.sayhitranslate.messages.BaseMessagesFragment;
import com.renlevik.android.sayhitranslate.messages.FeedbackUtil;
import com.renlevik.android.sayhitranslate.messages.TranslationMessageListener;
import com.renlevik.android.utils.BannerManager;
import com.renlevik.android.utils.DialogHelper;
import com.renlevik.android.utils.LanguageCatalogEntry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Implements TranslationCallback, registered with TranslateClickListener in onCreate, and
 * TranslationMessageListener, which getActionListener hands out as this same instance.
 */
public class ConversationFragment extends BaseMessagesFragment
    implements TranslateClickListener.TranslationCallback, TranslationMessageListener {

  private static final String TAG = "ConversationFragment";

  private ImageButton speakButton = null;
  protected View buttonPanel = null;
  private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;
  private TranslateClickListener speechController = null;
  private ImageButton stopButton = null;
  /**
   * Set by the visualizer's stop request. It makes the next handleSilenceAndErrors call end the
   * conversation with a feedback poll instead of listening again, and it mutes the error sounds in
   * MessageUpdateTask. stopConversation clears it.
   */
  boolean suppressAutoListen = false;
  /**
   * Grows by 5000 per silent turn and resets to 0 on any other turn. The conversation ends at 5000
   * or more, so a single silent turn is enough.
   */
  private int silenceTimeoutMs = 0;
  /**
   * Counts consecutive error turns. Any non-error turn resets it, and three in a row end the
   * conversation.
   */
  private int asrErrorCount = 0;
  /**
   * Size of messages when the conversation started, so messages.size() minus this value is the
   * turn count logged on completion.
   */
  private int turnStartIndex = 0;
  /**
   * Static, so one value is shared by every instance and read through isListening. Handler code 2
   * sets it true; code 1 and stopConversation set it false.
   */
  private static boolean listening;

  /**
   * Kept so onCreateView can replace an earlier receiver and onDetach can unregister it.
   */
  private BroadcastReceiver ttsReceiver = null;
  /**
   * MessageUpdateTask plays this when a failed message is archived and errorPlayer otherwise.
   */
  MediaPlayer stopRecordingPlayer;
  MediaPlayer errorPlayer;
  /**
   * Exists only between onResume and onPause; saveIfChanged runs on the timer's own thread, not
   * the UI thread.
   */
  private Timer autosaveTimer;

  /**
   * The no-argument Handler binds to the looper of the thread constructing the fragment. arg1
   * selects the action: 8 shows only the stop button while listening, 1 returns to idle, 2 enters
   * recording, 4 opens the text editor, 5 and 6 apply an edit, and 9 opens the show-me screen.
   */
  protected Handler messageHandler = new Handler() {
    // Hold the last PendingMessage and its reply Messenger across messages. The code 6 message
    // built in onActivityResult carries no object, so codes 5 and 6 rely on values stored by an
    // earlier message, normally code 4.
    AtomicReference<PendingMessage> pendingRef = new AtomicReference<>();
    AtomicReference<Messenger> messengerRef = new AtomicReference<>();

    @Override
    public void handleMessage(Message msg) {
      // The messenger is replaced together with the pending message, even when replyTo is null, so
      // both always come from the same message.
      if(msg.obj instanceof PendingMessage){
        pendingRef.set((PendingMessage)msg.obj);
        messengerRef.set(msg.replyTo);
      }
      switch (msg.arg1) {
        case 8:
          // Without this guard, a code 8 arriving after the conversation stopped would hide the
          // speak button again.
          if (listening) {
            recordingVisualizer.setVisibility(View.INVISIBLE);
            recordingVisualizer.stopRecording();
            buttonPanel.setVisibility(View.VISIBLE);
            stopButton.setVisibility(View.VISIBLE);
            speakButton.setVisibility(View.GONE);
          }
          break;
        case 1:
          // Reverses the code 2 animations: the button returns to full scale and position, and the
          // language names return to their resting offset.
          speakButton.setVisibility(View.VISIBLE);
          buttonPanel.setVisibility(View.VISIBLE);
          recordingVisualizer.setVisibility(View.INVISIBLE);
          speakButton.animate()
              .scaleX(1F)
              .scaleY(1F)
              .translationX(0F)
              .setDuration(300L);
          primaryLanguageName.animate()
              .translationY(0F)
              .setDuration(300L);
          secondaryLanguageName.animate()
              .translationY(0F)
              .setDuration(300L);
          recordingVisualizer.stopRecording();
          stopButton.setVisibility(View.GONE);
          listening = false;
          break;
        case 2:
          // The language names slide down by their own height and the speak button shrinks to zero
          // while the visualizer shows. Code 1 undoes all of these.
          recordingVisualizer.setVisibility(View.VISIBLE);
          buttonPanel.setVisibility(View.INVISIBLE);
          primaryLanguageName.animate()
              .translationY(primaryLanguageName.getHeight())
              .setDuration(300L);
          secondaryLanguageName.animate()
              .translationY(secondaryLanguageName.getHeight())
              .setDuration(300L);
          speakButton.animate()
              .scaleX(0F)
              .scaleY(0F)
              .setDuration(300L);
          recordingVisualizer.startRecording(RecordingAnimationCanvasView.UserType.UNKNOWN_USER);
          listening = true;
          break;
        case 4:
          MetricsLogger.logScreen("Text Edit");
          // Picks the language of whichever side is being edited. For example, editing the input
          // uses the input language for the title and the input text as the starting text.
          final PendingMessage pending = pendingRef.get();
          final Intent intent = new Intent(getActivity(), TextEntryActivity.class);
          String lCode = pending.isEditingInputText() ?
              pending.getMessage().getInputLanguageCode() :
              pending.getMessage().getTranslateLanguageCode();

          LanguageCatalogEntry entry = LanguageManager.findLanguage(lCode);
          // Without a catalog entry, the editor opens with no title.
          if(entry != null) {
            intent.putExtra("titleText", entry.getDisplayName());
          }
          if(pending.isEditingInputText()) {
            intent.putExtra("text", pending.getMessage().getInputText());
          } else {
            intent.putExtra("text", pending.getMessage().getTranslatedText());
          }
          // The flag set here is reported later in the code 5/6 metric attributes.
          pending.setEditingMessage(true);
          Bundle options = ActivityOptionsCompat.makeCustomAnimation(
              getContext(),
              com.renlevik.android.sayhitranslate.R.anim.slide_in_from_below,
              com.renlevik.android.sayhitranslate.R.anim.anim_no_action)
              .toBundle();

          // The result returns to onActivityResult under request code 1000, which turns it into
          // handler code 6.
          startActivityForResult(intent, 1000, options);
          break;
        case 5:
        case 6:
          // Requires a pending message stored by an earlier message to this handler.
          PendingMessage mp = pendingRef.get();
          Map<String, String> attrs = new HashMap<>();
          attrs.put("editingInputText", String.valueOf(mp.isEditingInputText()));
          attrs.put("editingMessage", String.valueOf(mp.isEditingMessage()));
          attrs.put("language", String.valueOf(mp.getMessage().getInputLanguageCode()));
          attrs.put("inputPosition", mp.getMessage().getMessageType().name());
          MetricsLogger.logEventWithAttributes("Text Input.TranslationSubmitted", attrs);
          try {
            AsrResult result = mp.getAsrResult();
            // Editing the input replaces the recognised text. Editing the translation keeps the
            // original input as the recognised text and replaces only the translated text.
            if(mp.isEditingInputText()) {
              result.setRecognizedText(msg.getData().getString("text"));
            } else {
              result.setRecognizedText(mp.getMessage().getInputText());
              mp.getMessage().setTranslatedText(msg.getData().getString("text"));
            }
            // The edited PendingMessage goes back to the messenger that sent it, with arg1 200. On
            // a RemoteException the error is logged and the edit is not delivered.
            Messenger messenger = messengerRef.get();
            final Message outMsg = new Message();
            outMsg.obj = mp;
            outMsg.arg1 = 200;
            messenger.send(outMsg);
          } catch (RemoteException re) {
            CrashLogger.log(Log.ERROR, TAG, "Error occurred when attempting to send text entry data.");
            CrashLogger.log(Log.ERROR, TAG, re.toString());
          }
          break;
        case 9:
          // Passing true opens the screen for a result, so acceptance starts listening in
          // onActivityResult.
          showShowMeScreen(true);
        default:
      }
   }
  };

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Log.d(TAG, "in ConversationFragment::onCreate()");
    if (savedInstanceState != null)
    {
      Log.d(TAG, "savedInstanceState is NOT null");
      Log.d(TAG, "Bundle contains: " + savedInstanceState.keySet().toString());
    }
    else
    {
      Log.d(TAG, "savedInstanceState IS NULL");
    }
    // Registered in onCreate, before onCreateView builds the first TranslateClickListener through
    // updateHeader.
    TranslateClickListener.setTranslationCallback(this);
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);
    // Saves only when a message list exists.
    if (messages != null) {
      Log.d(TAG, "Saving " + messages.size() + " messages to file");
      saveIfChanged();
    }
  }

  @Override
  public void onHiddenChanged(boolean hidden) {
    super.onHiddenChanged(hidden);
    // Rebinds the speak button each time the tab becomes visible, so language changes made while
    // it was hidden take effect.
    if (!hidden) {
      updateHeader();
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    super.onCreateView(inflater, container, savedInstanceState);

    View view = inflateView(inflater, container, com.renlevik.android.sayhitranslate.R.layout.fragment_conversation);

    Log.d(TAG, "in ConversationFragment::onCreateView()");
    if (savedInstanceState != null)
    {
      Log.d(TAG, "savedInstanceState is NOT null");
      Log.d(TAG, "Bundle contains: " + savedInstanceState.keySet().toString());
    }
    else
    {
      Log.d(TAG, "savedInstanceState IS NULL");
    }

    View topControls = view.findViewById(com.renlevik.android.sayhitranslate.R.id.primary_controls_container);
    View bottomControls = view.findViewById(com.renlevik.android.sayhitranslate.R.id.secondary_controls_container);

    speakButton = view.findViewById(com.renlevik.android.sayhitranslate.R.id.speak_button);
    buttonPanel = view.findViewById(com.renlevik.android.sayhitranslate.R.id.message_view_button_panel);

    // First time experience in conversation tab.
    if (SayHiPreferences.shouldShowConversationFte()) {
      // Shown once: the preference is cleared right after, and the dialog can be closed only with
      // its button.
      AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
      builder.setTitle(com.renlevik.android.sayhitranslate.R.string.conversation_first_experience_intro);
      builder.setMessage(getString(com.renlevik.android.sayhitranslate.R.string.conversation_first_experience_body));
      builder.setNegativeButton(com.renlevik.android.sayhitranslate.R.string.btn_gotit, null);
      builder.setCancelable(false);
      builder.show();
      SayHiPreferences.setConversationFte(false);
    }

    // Default languages are ensured before the check, so the metric reports only entries still
    // missing afterwards.
    LanguageManager.ensureDefaultLanguages();
    logMissingLanguages();

    // speakButton must already be assigned, or updateHeader returns before binding the speech
    // listener.
    updateHeader();

    // The visualizer's stop only sets suppressAutoListen; the conversation actually ends at the
    // next handleSilenceAndErrors call.
    recordingVisualizer.setStopListener(ConversationFragment.this::onStopRequested);

    //Set onClickListener for the stop button.
    stopButton = view.findViewById(com.renlevik.android.sayhitranslate.R.id.stop_button);
    stopButton.setVisibility(View.GONE);
    stopButton.setOnClickListener(new View.OnClickListener() {
      @Override
        public void onClick(View v) {
          // After disabling audio, stopConversation polls for feedback only if a conversation was
          // listening.
          AudioComponentFactory.disable();

          stopConversation(true);
          MetricsLogger.logEvent("Conversation.Stop");
        }
     });

    //Register TTS receiver to listen for end-of-TTS events.
    if (ttsReceiver != null)
    {
      try
      {
        // Removing the receiver from an earlier view creation keeps one broadcast from reaching
        // two receivers, each of which would start a new turn.
        LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(ttsReceiver);
      }
      catch (Exception e)
      {
        Log.d(TAG, "Could not unregister TTS receiver in Conversation Fragment, may result in multiple receivers.");
      }
    }

    ttsReceiver = new BroadcastReceiver() {
      @Override
        public void onReceive(Context context, Intent intent) {
          Log.d(TAG, "TTS completed");
          // A finished TTS playback counts as a normal turn: the counters reset and, unless a stop
          // was requested, listening resumes.
          handleSilenceAndErrors(false, false);
        }
      };
    LocalBroadcastManager.getInstance(getContext()).registerReceiver(ttsReceiver,
         new IntentFilter("tts-completed"));

    // Created once per view. MessageUpdateTask rewinds each one before starting it.
    stopRecordingPlayer = MediaPlayer.create(getContext(), com.renlevik.android.sayhitranslate.R.raw.stop_recording);
    errorPlayer = MediaPlayer.create(getContext(), com.renlevik.android.sayhitranslate.R.raw.med_ui_error_generic_2);
    if (BannerManager.isEnabled())
    {
      // When banners are enabled, the banner appears 5000 ms after the view is built.
      banner.loadBanner(ClientBanner.CONVERSATION_MODE);
      banner.showDelayed(5000);
    }
    MetricsLogger.logScreen("Conversation");
    return view;
  }

  /**
   * With watchAnimation, the screen opens under request code 2000, and acceptance starts the
   * conversation in onActivityResult. Without it, the screen gets a "from_button" extra and no
   * result is awaited. Both paths pass the current language codes and slide in from below.
   */
  private void showShowMeScreen(boolean watchAnimation){
    Intent intent = new Intent(activityRef.get(), ShowMeActivity.class);
    String l2Lang = SayHiPreferences.getConversationSecondaryLanguage();
    String l1Lang = SayHiPreferences.getConversationPrimaryLanguage();
    intent.putExtra("l2LanguageCodeString", l2Lang);
    intent.putExtra("l1LanguageCodeString", l1Lang);
    if(watchAnimation) {
      startActivityForResult(intent, 2000,
          ActivityOptionsCompat.makeCustomAnimation(
          context,
          com.renlevik.android.sayhitranslate.R.anim.slide_in_from_below,
          com.renlevik.android.sayhitranslate.R.anim.anim_no_action).toBundle());
    } else {
      intent.putExtra("from_button", "from_button");
      startActivity(intent,
          ActivityOptionsCompat.makeCustomAnimation(
          context,
          com.renlevik.android.sayhitranslate.R.anim.slide_in_from_below,
          com.renlevik.android.sayhitranslate.R.anim.anim_no_action).toBundle());
    }
  }

  @Override
  public String getPrimaryLanguageCode() {
    return SayHiPreferences.getConversationPrimaryLanguage();
  }

  @Override
  public String getSecondaryLanguageCode() {
    return SayHiPreferences.getConversationSecondaryLanguage();
  }

  /**
   * True between handler code 2 and either handler code 1 or stopConversation.
   */
  public static boolean isListening() {
    return listening;
  }

  /**
   * Runs after each turn and does nothing unless listening. For example, a silent turn without a
   * stop request raises silenceTimeoutMs from 0 to 5000, which reaches the limit, so the
   * conversation stops without a feedback poll. A third consecutive error turn also stops it
   * without a poll. A requested stop ends it with a poll.
   */
  private void handleSilenceAndErrors(boolean isSilence, boolean isError)
  {
    if (listening)
    {
      boolean beginNextTurn = true;
      // Once a stop has been requested, silence does not count toward the timeout.
      if (isSilence && !suppressAutoListen)
        silenceTimeoutMs += 5000;
      else
        silenceTimeoutMs = 0;
      boolean timeout = silenceTimeoutMs >= 5000;
      if (timeout)
        MetricsLogger.logEvent("Conversation.SilenceTimeout");

      if (isError)
        asrErrorCount++;
      else
        asrErrorCount = 0;
      boolean asrTimeout = asrErrorCount >= 3;
      if (asrTimeout)
        MetricsLogger.logEvent("Conversation.ASRErrorTimeout");

      if (suppressAutoListen || timeout || asrTimeout)
      {
        // The feedback poll happens only for a requested stop, never for a silence or error
        // timeout.
        stopConversation(!timeout && !asrTimeout);
        Map<String,String> attributes = new HashMap<>();
        // Turns in this conversation: for example, 7 messages now and 3 at the start gives 4.
        attributes.put("numberOfTurn", String.valueOf(messages.size() - turnStartIndex));
        MetricsLogger.logEventWithAttributes("Conversation.Complete", attributes);
        return;
      }
      // beginListening gets false after a silent or error turn and true after a normal one.
      speechController.beginListening(!isSilence && !isError);
    }
  }

  /**
   * Logs a metric when either preference language is missing from the catalog. With both
   * missing, NullEntry is " l1 l2". Any exception is swallowed.
   */
  private void logMissingLanguages() {
    try {
      String primary = SayHiPreferences.getConversationPrimaryLanguage();
      String secondary = SayHiPreferences.getConversationSecondaryLanguage();
      LanguageCatalogEntry primaryLang = LanguageManager.findLanguage(primary);
      LanguageCatalogEntry secondaryLang = LanguageManager.findLanguage(secondary);
      if((primaryLang == null) || (secondaryLang == null)) {
        Map<String,String> map = new HashMap<>();
        map.put("l1",primary);
        map.put("l2",secondary);
        map.put("CatalogSize", String.valueOf(LanguageManager.getLanguageCount()));
        map.put("NullEntry",(primaryLang == null? " l1":"") + (secondaryLang == null? " l2" : ""));
        map.put("NullSplashEnd", String.valueOf(LanguageManager.getSplashEnd()));
        map.put("NullMainCreate", String.valueOf(LanguageManager.getMainCreate()));
        MetricsLogger.logEventWithAttributes("Conversation.Bug.NullCatalogEntry",map);
      }
    } catch(Exception e){}
  }

  /**
   * Posts a conversation-complete event with this device's id. The callback shows a prompt only
   * when the response asks for feedback, includes an event, and the device language is in the
   * catalog. Any exception while handling the response is logged and no prompt is shown.
   */
  private void requestFeedbackPoll() {
    FeedbackPollRequest req = new FeedbackPollRequest();
    req.setEventType(TranslationCompletionType.CONVERSATION_TRANSLATION_COMPLETE);
    req.setDeviceId(SayHiPreferences.getOrCreateUuid());
    ApiEndpoints.postFeedbackPoll(
        req,
        new HttpCallback<FeedbackPollResponse>() {
          @Override
            public void onResponse(
                HttpResponse<FeedbackPollResponse> response) {
              try {
                Log.d(TAG, new ObjectMapper().writeValueAsString(response));
                String locale = LanguageManager.getDeviceLanguage();
                LanguageCatalogEntry entry =
                    LanguageManager.findLanguage(locale);
                if (response.getRepsonseObject().isRequestingFeedback() &&
                    response.getRepsonseObject().getFeedbackEvent() != null
                    && entry != null) {
                  FeedbackEvent evt = response.getRepsonseObject().getFeedbackEvent();
                  Log.d(TAG, "Requesting Feedback: " +
                      new ObjectMapper().writeValueAsString(evt));
                  Map<String, String> map = new HashMap<>();
                  map.put("l1Language", SayHiPreferences.getConversationPrimaryLanguage());
                  map.put("l2Language", SayHiPreferences.getConversationSecondaryLanguage());

                  // Durations come from the current speechController. For example, durations 2.0
                  // and 3.0 give a total of 5.0 and an average of 2.5, rounded to "3 seconds", and
                  // audioLengths becomes "Utterances: 1: 2.0, 2: 3.0". With no durations, these
                  // three keys are left out.
                  List<Double> utteranceLengths = speechController.getDurations();
                  int utteranceCount = utteranceLengths != null ? utteranceLengths.size() : 0;
                  if (utteranceLengths != null &&
                      utteranceCount > 0) {

                    map.put("numUtterances", "" + utteranceCount);
                    double totalLength = 0;
                    String uttLengths = "Utterances: ";
                    int idx = 1;
                    for (double length : utteranceLengths) {
                      totalLength = totalLength + length;
                      uttLengths += idx + ": " + length + ", ";
                      idx++;
                    }
                    // Cuts the ", " added after the last entry; this runs only when at least one
                    // duration was appended.
                    uttLengths = uttLengths.substring(0, uttLengths.length() - 2);
                    double averageLength = totalLength / utteranceCount;
                    map.put("avgUttLength", Math.round(averageLength) + " seconds");
                    map.put("audioLengths", "" + uttLengths);
                  }
                  FeedbackUtil.showFeedbackPrompt(evt,
                      "ConversationFeedback",
                      "Conversation.",
                      entry,
                      getFragmentManager(),
                      messagesAdapter,
                      map);
                  scrollToBottom();
                } else {
                  Log.d(TAG, "Not requesting Conversation feedback");
                }
              } catch (Exception ex) {
                Log.e(TAG, "Error hitting feedbackPoll endpoint: "+ex.toString());
              }
            }
        }
    );
  }

  @Override
  public void updateHeader() {
    super.updateHeader();

    if (null != speakButton)
      speakButton.setEnabled(connectingHidden);

    // Before onCreateView, or after onDetach, there is nothing to bind.
    if (activityRef.get() == null || speakButton == null)
      return;

    if (activityRef != null) {
      speechController = new TranslateClickListener(
              TranslateClickListener.Mode.BOTH,
          SayHiPreferences.getConversationPrimaryLanguage(),
          SayHiPreferences.getConversationSecondaryLanguage(),
          activityRef.get(), messageHandler, messagesAdapter);
      speakButton.setOnClickListener(
          speechController);
      speakButton.setOnLongClickListener(
          speechController);
      speakButton.setOnTouchListener(speechController);
    }
  }

  @Override
  public void onAttach(Context context)
  {
    super.onAttach(context);
    Log.d(TAG, "Inside onAttach(Context)");

    // compareAndSet keeps any reference already present. The application context is stored for
    // later use, such as unregistering in onDetach.
    activityRef.compareAndSet(null, getActivity());
    this.context = activityRef.get().getApplicationContext();
    prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
      @Override
      public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Only the two conversation language keys rebind the speak button; other preference
        // changes are ignored.
        if (key.equals("conversation-primary-language") || key.equals("conversation-secondary-language"))
        {
          updateHeader();
        }
      }
    };
    SayHiPreferences.registerListener(prefsListener);
  }

  @Override
  public void onStop()
  {
    super.onStop();
    AudioComponentFactory.interruptPlayback();
  }

  private void onStopRequested() {
    suppressAutoListen = true;
  }

  @Override
  public void onDetach() {
    super.onDetach();
    // With no activity, onMessageUpdated drops updates and updateHeader returns early.
    activityRef.set(null);

    if (prefsListener != null) {
      SayHiPreferences.unregisterListener(prefsListener);
      prefsListener = null;
    }
    // The TTS receiver registered in onCreateView would otherwise keep this fragment and react to
    // later broadcasts.
    if (ttsReceiver != null) {
      // LocalBroadcastManager keeps a single instance, so the application context reaches the same
      // manager used at registration.
      LocalBroadcastManager.getInstance(context).unregisterReceiver(ttsReceiver);
    }
  }

  @Override
  public void editMessage(TranslationMessage message, boolean inputBubble) {
    // Delegates to the current speechController, so updateHeader must have bound one.
    speechController.sendMessageForRecord(message, inputBubble);
  }

  @Override
  public void onPause()
  {
    super.onPause();

    Log.d(TAG, "Pausing. Saving messages to file");
    // Clicking the visualizer and the stop button ends any recording or conversation before
    // saving. The timer set up in onResume must exist here.
    if(recordingVisualizer.getVisibility() == View.VISIBLE) {
      recordingVisualizer.performClick();
    }
    if(stopButton.getVisibility() == View.VISIBLE) {
      stopButton.performClick();
    }

    // Cancelling stops later autosaves. A final save runs right here on the UI thread.
    autosaveTimer.cancel();
    autosaveTimer = null;
    saveIfChanged();
  }

  @Override
  public void onResume()
  {
    super.onResume();
    Log.d(TAG, "Resuming.");
    // Cancels any timer still running, so only one timer saves at a time.
    if (autosaveTimer != null)
    {
      autosaveTimer.cancel();
    }
    autosaveTimer = new Timer();
    // First save 10 s after resuming, then every 10 s.
    autosaveTimer.schedule(new TimerTask() {
     @Override
         public void run() {
           saveIfChanged();
         }
    }, 10000, 10000);

    updateEmptyState();

    // If both requested languages are set, consume them and start a conversation with them.
    if (SayHiPreferences.getL1IdentifierForDeepLink() != null &&
        SayHiPreferences.getL2IdentifierForDeepLink() != null) {

      // Grab the language id values and reset the prefs
      String dlRequestLang1 = SayHiPreferences.getL1IdentifierForDeepLink();
      // Both preferences are cleared before validation, so an unknown or unsupported pair is
      // discarded instead of retried on the next resume.
      String dlRequestLang2 = SayHiPreferences.getL2IdentifierForDeepLink();
      SayHiPreferences.setL1IdentifierForDeepLink(null);
      SayHiPreferences.setL2IdentifierForDeepLink(null);

      // If both are valid language tags, update user settings and begin recording
      if (LanguageManager.findLanguage(dlRequestLang1) != null &&
          LanguageManager.findLanguage(dlRequestLang2) != null)
      {
        LanguageCatalogEntry lang1 = LanguageManager.findLanguage(dlRequestLang1);
        LanguageCatalogEntry lang2 = LanguageManager.findLanguage(dlRequestLang2);

        // Both languages must exist and support conversation; otherwise the current settings stay
        // unchanged and nothing starts.
        if (lang1.supportsConversation() &&
            lang2.supportsConversation()) {
          SayHiPreferences.setConversationPrimaryLanguage(dlRequestLang1);
          SayHiPreferences.setConversationSecondaryLanguage(dlRequestLang2);
          speakButton.performClick();
        }
      }
    }
  }

  @Override
  public void onSensorChanged(SensorEvent sensorEvent) {
    super.onSensorChanged(sensorEvent);

    // Non-proximity events go only to the base class.
    if (sensorEvent.sensor.getType() != Sensor.TYPE_PROXIMITY)
      return;

    // Any proximity event:
    if (stopButton.getVisibility() == View.VISIBLE &&
        sensorEvent.values[0] < proximitySensor.getMaximumRange()) {
      stopButton.performClick();
    }
  }

  @Override
  public TranslateClickListener getTranslator() {
    return speechController;
  }

  /**
   * Resets the counters and flags in every case, so the next conversation starts clean. Only if it
   * was listening does it optionally poll for feedback and send handler code 1 to restore the idle
   * UI, so two calls in a row poll at most once.
   */
  private void stopConversation(boolean pollFeedback)
  {
    silenceTimeoutMs = 0;
    asrErrorCount = 0;
    boolean wasListening = listening;
    listening = false;
    suppressAutoListen = false;
    if (wasListening)
    {
      if (pollFeedback)
        requestFeedbackPoll();
      Message message = new Message();
      message.arg1 = 1;
      message.arg2 = -1;
      messageHandler.sendMessage(message);
    }
  }

  /**
   * Applies one message update on the UI thread. A failed message plays a sound or shows an alert
   * and is stored with trimmed state. A successful one is stored and scrolled to, and a received
   * text translation advances the conversation.
   */
  private class MessageUpdateTask implements Runnable {
    final ConversationFragment fragment;
    final TranslationMessage originalMessage;
    final TranslationMessage message;

    MessageUpdateTask(ConversationFragment fragment, TranslationMessage message, TranslationMessage originalMessage) {
      this.fragment = fragment;
      this.message = message;
      this.originalMessage = originalMessage;
    }

    @Override
    public void run() {
      if (message.hasFailed()) {
        // The code treats bit 4 of the state as the error case. A failed message without it shows
        // a connection alert and leaves the conversation counters untouched.
        boolean isError = (message.getMessageState() & 4) != 0;
        if (isError) {
          if (fragment.suppressAutoListen == false) {
            if (message.isArchived()) {
              // Rewinding first makes a replayed clip start from the beginning.
              if (fragment.stopRecordingPlayer.getCurrentPosition() != 0) {
                fragment.stopRecordingPlayer.seekTo(0);
              }
              fragment.stopRecordingPlayer.start();
            } else {
              if (fragment.errorPlayer.getCurrentPosition() != 0) {
                fragment.errorPlayer.seekTo(0);
              }
              fragment.errorPlayer.start();
            }
          }
          // The next-turn decision waits 500 ms. An archived message counts as both silence and
          // error, so the conversation stops either way: by silence timeout, or with a poll if a
          // stop was requested. This Handler is created on the UI thread, where run executes.
          new Handler().postDelayed(new DelayedResetTask(this), 500L);
        }else {
          DialogHelper.showAlert(com.renlevik.android.sayhitranslate.R.string.service_error_connection_failure_title, com.renlevik.android.sayhitranslate.R.string.service_error_connection_failure_body, fragment.activityRef.get());
        }

        // The state is trimmed and the row redrawn in both failure branches.
        message.retainStateBits();
        fragment.messagesAdapter.addOrUpdateMessage(message);
      } else {
        Log.d(TAG, "Updating the UI with new message");
        fragment.messagesAdapter.addOrUpdateMessage(message);
        // onMessageUpdated passes the same object for both arguments, so indexOf finds it whenever
        // the list holds it or an equal message.
        int changedMessagePos = fragment.messages.indexOf(originalMessage);
        if (changedMessagePos == -1) {
          Log.e(TAG, "onTranslateMessageAvailable: "
                  + "Could no find message in messages list. Not good.");
          // Fall back to the last message in the list.
          changedMessagePos = fragment.messagesAdapter.getItemCount()-1;
        }

        // Both the 0x80 and 0x40 bits must be set: a state of 0xc4 qualifies, while 0x80 alone
        // does not.
        boolean isReceived = (message.getMessageState() & 0xc0) == 0xc0;
        boolean isTextTranslation = TranslateClickListener.getRequestType( message.getTranslateLanguageCode() ) == InputMode.TEXT;
        // Only received text translations advance the conversation here.
        if (isReceived && isTextTranslation)
        {
          fragment.handleSilenceAndErrors(false, false);
        }

        // don't scroll out-of-bounds from the final message
        if (changedMessagePos >= 0 && changedMessagePos < fragment.messagesAdapter.getItemCount())
          fragment.messagesView.getLayoutManager().scrollToPosition(changedMessagePos);
        // Forces a redraw after the adapter update and scroll.
        fragment.messagesView.invalidate();
      }
    }
  }

  /**
   * Runs 500 ms after a failed message's sound. It reports the turn as an error, and also as
   * silence when the message is archived.
   */
  private class DelayedResetTask implements Runnable {
    final MessageUpdateTask task;

    DelayedResetTask(MessageUpdateTask task) {
      this.task = task;
    }

    @Override
    public void run() {
      task.fragment.handleSilenceAndErrors(task.message.isArchived(), true);
    }
  }

  @Override
  public void startPrimaryInput() {
    // Both inputs start the same way, through the speak button's current BOTH-mode listener.
    speakButton.performClick();
  }

  @Override
  public void startSecondaryInput() {
    speakButton.performClick();
  }

  @Override
  public TranslationMessageListener getActionListener() {
    return this;
  }

  /**
   * Synchronized, so concurrent callers post their tasks one at a time. The message also serves as
   * the original for the position lookup in MessageUpdateTask.
   */
  @Override
  public synchronized void onMessageUpdated(TranslationMessage message) {
    Log.d(TAG, "TranslationMessage handler");
    if(message == null) {
      Log.w(TAG, "Null message!!");
      return;
    }

    // UI changes must run on the UI thread; nothing to do once the activity is gone.
    if (activityRef.get() != null) {
      activityRef.get().runOnUiThread(new MessageUpdateTask(this, message, message));
    }
  }

  @Override
  public String getFragmentType() {
    return "CONVERSATION_FRAGMENT";
  }

  @Override
  public synchronized void onFeedbackRequested(String txRefId, String feedbackType) {

  }

  @Override
  public void onActivityResult(
      int requestCode,
      int resultCode,
      Intent data) {
    super.onActivityResult(
        requestCode,
        resultCode,
        data);
    // The editor's text becomes handler code 6 and is applied to the pending message stored by
    // code 4. Without a "result" extra, nothing is applied.
    if (requestCode==1000
        && data!=null
        && data.getStringExtra("result")!=null) {
      final Message outMsg = new Message();
      outMsg.arg1 = 6; //model him as text entry done
      Bundle bundle = new Bundle();
      bundle.putString("text", data.getStringExtra("result"));
      bundle.putBoolean("isEdit", data.getBooleanExtra("isEdit", false));
      outMsg.setData(bundle);
      messageHandler.sendMessage(outMsg);
    }
    //To start the microphone: Show Me onActivityResult
    if(requestCode == 2000 && data != null) {
      boolean showMeAccepted = data.getBooleanExtra("showMeAccepted", false);
      Log.d(TAG, "Show me is accepted " + showMeAccepted);
      if(showMeAccepted) {
        // Records the start index for turn counting and clears durations, so the feedback poll
        // covers only this conversation. It then starts the first listening turn on the current
        // speechController.
        turnStartIndex = messages.size();
        speechController.clearDurations();
        speechController.beginListening(true);
        Map<String, String> attrs = new HashMap<>();
        attrs.put("l1Language", SayHiPreferences.getConversationPrimaryLanguage());
        attrs.put("l2Language", SayHiPreferences.getConversationSecondaryLanguage());
        MetricsLogger.logEventWithAttributes("Conversation.Start", attrs);
      }
    }
  }
}
