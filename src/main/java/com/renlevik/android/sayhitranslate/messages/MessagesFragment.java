/*
 * Runs a two-speaker translation screen with one button per speaker. Each button is bound to a
 * TranslateClickListener that translates in one direction, and the listeners are rebuilt from the
 * language preferences by updateHeader. onAttach stores the activity and registers for language
 * changes, and onCreateView finds the buttons and builds the first listeners. The shared
 * messageHandler animates the buttons around recording, opens TextEntryActivity with request code
 * 1000, and sends the entered text back through a Messenger. onActivityResult feeds that text back
 * into the same handler. Message updates can arrive off the UI thread and are posted to it, and a
 * 10-second autosave timer runs between onResume and onPause.
 */
package com.renlevik.android.sayhitranslate.messages;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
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
import androidx.core.content.ContextCompat;
import androidx.core.content.res.ResourcesCompat;

import app.logging.CrashLogger;
import app.metrics.MetricsLogger;
import app.language.LanguageManager;
import app.service.request.asr.AsrResult;
import app.service.request.asr.AudioRequestFactory;
import app.translate.listener.TranslateClickListener;
import app.ui.Toaster;

import com.renlevik.android.audio.AudioComponentFactory;
import com.renlevik.android.audio.RecordingAnimationCanvasView;
import com.renlevik.android.dataobjects.ClientBanner;
import com.renlevik.android.dataobjects.PendingMessage;
import com.renlevik.android.dataobjects.TranslationMessage;
import com.renlevik.android.sayhitranslate.R;
import com.renlevik.android.sayhitranslate.SayHiPreferences;
import com.renlevik.android.sayhitranslate.TextEntryActivity;
import com.renlevik.android.utils.BannerManager;
import com.renlevik.android.utils.DialogHelper;
import com.renlevik.android.utils.LanguageCatalogEntry;
import com.renlevik.android.views.TranslationMessageRecyclerView;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Works on state inherited from BaseMessagesFragment (activityRef, messages, messagesAdapter,
 * messagesView, pendingFile, pendingText, banner and the recording views) and acts as the callback
 * for translation results and feedback requests.
 */
public class MessagesFragment extends BaseMessagesFragment implements
        TranslateClickListener.TranslationCallback, TranslationMessageListener {

    private static final String LOG_TAG = "Trns..nMessagesFragment";
    /**
     * Created in onResume and cancelled and set to null in onPause, so it is null while the
     * fragment is paused.
     */
    private Timer autosaveTimer;
    /**
     * Kept in a field so the same instance can be unregistered in onDetach; onAttach creates and
     * registers a new one each time.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

    /**
     * Null until onCreateView finds them; updateHeader checks each for null so it can run before
     * the view exists.
     */
    protected ImageButton primaryButton = null;
    protected ImageButton secondaryButton = null;
    protected ImageButton menuButton = null;
    protected View buttonPanel = null;

    /**
     * Replaced with new instances on every updateHeader that has a button and an activity;
     * startPrimaryInput and editMessage go through whichever controller was installed last.
     */
    protected TranslateClickListener primaryController = null;
    protected TranslateClickListener secondaryController = null;

    public MessagesFragment() {
        super();
    }

    @Override
    public String getPrimaryLanguageCode() {
        // Read from preferences on each call, so a language change shows up at once without any
        // caching here.
        return SayHiPreferences.getPrimaryLanguage();
    }

    @Override
    public String getSecondaryLanguageCode() {
        return SayHiPreferences.getSecondaryLanguage();
    }

    @Override
    public void clearPendingFile() {
        // Copied to a local so the null check and the use below see the same file.
        File pendingFile = this.pendingFile;
        if (pendingFile != null) {
            // The file is set as the recording source before the click below, so that click works
            // on the pending file.
            AudioRequestFactory.RecordingRunnable.setSharedFile(pendingFile);

            //Mute the recording sounds while the primary button is triggered
            boolean recordingSounds = SayHiPreferences.isRecordingSounds();
            // startPrimaryInput clicks the primary button. Recording sounds are turned off around
            // that click, and the user's own setting is put back afterwards.
            SayHiPreferences.setRecordingSounds(false);

            // performClick hands the click to the listener installed on primaryButton by
            // updateHeader, so the header must have been set up first.
            startPrimaryInput();

            //Restore state of preference
            SayHiPreferences.setRecordingSounds(recordingSounds);

            // Cleared only after the click, so a second call does nothing until a new pending file
            // is set.
            this.pendingFile = null;
        }
    }

    @Override
    public void clearPendingText() {
        String pendingText = this.pendingText;
        if (pendingText != null) {
            // The text goes through the primary controller, and the field is cleared afterwards so
            // the same text is not sent twice.
            primaryController.translateClipboardText(pendingText, "auto");
            this.pendingText = null;
        }
    }

    @Override
    public void updateHeader() {
        super.updateHeader();

        if (primaryButton != null) {
            // Both buttons stay disabled while connectingHidden is false and are enabled again on
            // the next updateHeader after it turns true.
            primaryButton.setEnabled(connectingHidden);
        }
        if (secondaryButton != null) {
            secondaryButton.setEnabled(connectingHidden);
        }

        // With no activity the method stops here, so the buttons keep their earlier listeners and
        // images.
        if (activityRef.get() == null) {
            return;
        }

        // Recreate the click handlers so they use the current primary and secondary languages
        if (primaryButton != null && activityRef != null) {
            // One controller handles click, long click and touch, so every gesture on the button
            // goes to the same language pair. The secondary controller below gets the two
            // languages in the opposite order.
            primaryController = new TranslateClickListener(TranslateClickListener.Mode.PRIMARY,
                    SayHiPreferences.getPrimaryLanguage(), SayHiPreferences.getSecondaryLanguage(),
                    activityRef.get(), messageHandler, messagesAdapter);

            primaryButton.setOnClickListener(primaryController);
            primaryButton.setOnLongClickListener(primaryController);
            primaryButton.setOnTouchListener(primaryController);
        }

        if (secondaryButton != null && activityRef != null) {
            secondaryController = new TranslateClickListener(TranslateClickListener.Mode.SECONDARY,
                    SayHiPreferences.getSecondaryLanguage(), SayHiPreferences.getPrimaryLanguage(),
                    activityRef.get(), messageHandler, messagesAdapter);

            secondaryButton.setOnClickListener(secondaryController);
            secondaryButton.setOnLongClickListener(secondaryController);
            secondaryButton.setOnTouchListener(secondaryController);
        }

        // findLanguage may return null for an unknown code; the image and tap-to-toggle blocks
        // below are then skipped for that side.
        LanguageCatalogEntry primary = LanguageManager.findLanguage(SayHiPreferences.getPrimaryLanguage());
        LanguageCatalogEntry secondary = LanguageManager.findLanguage(SayHiPreferences.getSecondaryLanguage());

        // Set image based on text or voice setting
        if (primaryButton != null && primaryController != null && primary != null) {
            // The record image is shown only for a speech recognition language whose input mode is 1. Every
            // other case gets the text input image.
            if (primary.isAsrAvailable() && SayHiPreferences.getInputMode(primary.getCode()) == 1) {
                primaryButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.primary_record_button, null));
            } else {
                primaryButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.primary_text_input_button, null));
            }

            // Tap-to-toggle follows the language's speech recognition, not its input mode.
            primaryController.setTapToToggle(primary.isAsrAvailable());
        }

        if (secondaryButton != null && secondaryController != null && secondary !=null ) {
            if (secondary.isAsrAvailable() && SayHiPreferences.getInputMode(secondary.getCode()) == 1) {
                secondaryButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.secondary_record_button, null));
            } else {
                secondaryButton.setImageDrawable(ResourcesCompat.getDrawable(getResources(), R.drawable.secondary_text_input_button, null));
            }
            secondaryController.setTapToToggle(secondary.isAsrAvailable());
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Clearing the reference makes onMessageUpdated and onFeedbackRequested skip their UI work
        // after detach, and lets the compareAndSet in the next onAttach store the new activity.
        activityRef.set(null);

        if (preferenceListener != null) {
            SayHiPreferences.unregisterListener(preferenceListener);
            preferenceListener = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving happens below, after recording is stopped and the timer is cancelled.
        Log.d(LOG_TAG, "Pausing. Saving messages to file");

        // Stop recording
        AudioRequestFactory.stopRecording(false);

        // Cancelling before the final save stops any further scheduled saves; the last save is the
        // call below.
        if (autosaveTimer != null) {
            autosaveTimer.cancel();
            autosaveTimer = null;
        }

        //Save the session
        saveIfChanged();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(LOG_TAG, "Resuming.");

        // Any earlier timer is cancelled so that only one autosave schedule runs at a time.
        if (autosaveTimer != null) {
            autosaveTimer.cancel();
        }

        autosaveTimer = new Timer();
        // TimerTask runs on the Timer's own background thread, so saveIfChanged is called off the
        // UI thread here.
        autosaveTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                saveIfChanged();
            }
        }, 10000, 10000);

        updateEmptyState();
    }

    @Override
    public void onStop(){
        super.onStop();
        // Stop playback
        AudioComponentFactory.interruptPlayback();
    }

    @Override
    public TranslateClickListener getTranslator() {
        return primaryController;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request code 1000 matches the startActivityForResult calls in handler cases 3 and 4. A
        // result without a "result" extra is ignored, and "isEdit" defaults to false when absent.
        if (requestCode == 1000 && data != null && data.getStringExtra("result") != null) {
            //user returned with a result
            Message msg = new Message();
            // arg1 6 sends the text to the handler's submit branch. That branch uses the
            // PendingMessage and reply Messenger stored by the earlier case 3 or 4, because this
            // message carries no obj.
            msg.arg1 = 6;
            Bundle bundle = new Bundle();
            bundle.putString("text", data.getStringExtra("result"));
            bundle.putBoolean("isEdit", data.getBooleanExtra("isEdit", false));
            msg.setData(bundle);
            messageHandler.sendMessage(msg);
        }
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        // The header is refreshed when the fragment becomes visible, because languages may have
        // changed while it was hidden.
        if (!hidden) {
            updateHeader();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.d(LOG_TAG, "in Trns..nMessagesFragment::onCreate()");

        if (savedInstanceState != null) {
            Log.d(LOG_TAG, "savedInstanceState is NOT null");
            Log.d(LOG_TAG, "Bundle contains: " + savedInstanceState.keySet().toString());
        } else {
            Log.d(LOG_TAG, "savedInstanceState IS NULL");
        }

        // Registers this fragment through the static setter so TranslateClickListener can reach
        // it.
        TranslateClickListener.setTranslationCallback(this);
    }


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The save runs only when a message list exists.
        if(messages != null) {
            Log.d(LOG_TAG, "Saving " + messages.size() + " messages to file");
            saveIfChanged();
        }
    }


    @Override
    public TranslationMessageRecyclerView getMessagesView() {
        return messagesView;
    }

    @Override
    public void startPrimaryInput() {
        primaryButton.performClick();
    }

    @Override
    public void startSecondaryInput() {
        // Like startPrimaryInput, this needs onCreateView to have found the button and
        // updateHeader to have installed its controller.
        secondaryButton.performClick();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        super.onCreateView(inflater, container, savedInstanceState);
        Log.d(LOG_TAG, "in Trns..nMessagesFragment::onCreateView()");

        if (savedInstanceState != null) {
            Log.d(LOG_TAG, "savedInstanceState is NOT null");
            Log.d(LOG_TAG, "Bundle contains: " + savedInstanceState.keySet().toString());
        } else {
            Log.d(LOG_TAG, "savedInstanceState IS NULL");
        }

        // inflateView is inherited, and the lookups below are done on the view it returns.
        View view = inflateView(inflater, container, R.layout.fragment_messages);

        view.findViewById(R.id.primary_controls_container);
        view.findViewById(R.id.secondary_controls_container);

        primaryButton = view.findViewById(R.id.primary_speak_button);
        secondaryButton = view.findViewById(R.id.secondary_speak_button);

        menuButton = view.findViewById(R.id.menu_button);

        buttonPanel = view.findViewById(R.id.message_view_button_panel);

        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activityRef.get();
            }
        });

        // Called after the buttons are found so the controllers, button images and enabled state
        // are set before the view is returned.
        updateHeader();

        // The banner is loaded only when BannerManager allows it and is shown 5000 ms later.
        if (BannerManager.isEnabled()) {
            banner.loadBanner(ClientBanner.TAP_TO_TALK_MODE);
            banner.showDelayed(5000);
        }

        MetricsLogger.logScreen("TapToTalk");

        return view;
    }

    /**
     * Update the UI with the new message.
     *
     * @param message the new message.
     */
    @Override
    public synchronized void onMessageUpdated(final TranslationMessage message) {
        Log.d(LOG_TAG, "TranslationMessage handler");
        // A null update is logged and dropped, with no UI change.
        if (message == null) {
            Log.w(LOG_TAG, "Null message!!");
            return;
        }

        // The work is posted to the UI thread because callers may be on other threads.
        // synchronized covers only the posting, not the Runnable when it runs later.
        if (activityRef.get() != null) {
            activityRef.get().runOnUiThread(new Runnable() {
                public void run() {

                    if (message.hasFailed()) {
                        // State bit 4 means speech was not recognized and shows a toast. Any other
                        // failure shows the connection-failure dialog.
                        if ((message.getMessageState() & 4) != 0) {
                            if (getContext() != null) {
                                Toaster.show(getContext(), R.string.float_message_asr_unrecognized);
                            }
                        } else {
                            DialogHelper.showAlert(R.string.service_error_connection_failure_title,
                                    R.string.service_error_connection_failure_body, activityRef.get());
                        }

                        // A failed message is still added to the adapter after retainStateBits,
                        // but the list is not scrolled to it.
                        message.retainStateBits();
                        messagesAdapter.addOrUpdateMessage(message);
                    } else {
                        Log.d(LOG_TAG, "Updating the UI with new message");
                        messagesAdapter.addOrUpdateMessage(message);

                        // If the message is not in the list, the last item is used instead. For
                        // example, with 5 items the position becomes 4, and with 0 items it
                        // becomes -1, so the range check below skips the scroll.
                        int position = messages.indexOf(message);
                        if (position == -1) {
                            Log.e(LOG_TAG, "onTranslateMessageAvailable: Could no find message in messages list. Not good.");
                            position = messagesAdapter.getItemCount() - 1;
                        }

                        if (position >= 0 && position < messagesAdapter.getItemCount()) {
                            messagesView.getLayoutManager().scrollToPosition(position);
                        }
                        messagesView.invalidate();
                    }

                }
            });
        }
    }

    @Override
    public synchronized void onFeedbackRequested(final String requestId, final String type) {
        Log.d(LOG_TAG, "FeedbackRequest handler");

        if (activityRef.get() != null) {
            activityRef.get().runOnUiThread(new Runnable() {
                public void run() {

                    // Objects.equals also accepts a null type, which is then ignored.
                    if (Objects.equals(type, "TranscriptionVerification")) {
                        Log.d(LOG_TAG, "Updating the UI with transcription verification");
                        // Only TranscriptionVerification feedback requests are displayed
                        messagesAdapter.addTranscriptionVerification(requestId, type);
                        // Scrolls to the newest item only when the adapter holds at least one
                        // item.
                        if (messagesAdapter.getItemCount() > 0) {
                            messagesView.getLayoutManager().scrollToPosition(messagesAdapter.getItemCount() - 1);
                        }
                        messagesView.invalidate();
                    }
                }
            });
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        Log.d(LOG_TAG, "Inside onAttach(Context)");
        // compareAndSet keeps an activity that is already stored and sets it only when the
        // reference is null, as onDetach leaves it.
        this.activityRef.compareAndSet(null, getActivity());
        // The application context is kept instead of the activity, so this reference outlives the
        // activity.
        this.context = this.activityRef.get().getApplicationContext();

        //Refresh UI when language preferences change
        preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Only changes to the two language keys rebuild the header; other preference
                // changes are ignored.
                if (key.equals("primary-language") || key.equals("secondary-language")) {
                    updateHeader();
                }
            }
        };
        SayHiPreferences.registerListener(preferenceListener);
    }

    @Override
    public void editMessage(TranslationMessage message, boolean inputBubble) {

        // The controller is chosen by the message type, not by inputBubble. inputBubble is passed
        // through and logged.
        if (message.getMessageType() == TranslationMessage.MessageType.PRIMARY) {
            primaryController.sendMessageForRecord(message, inputBubble);
        } else {
            secondaryController.sendMessageForRecord(message, inputBubble);
        }

        // The metrics attributes record whether the edit came from the input bubble and whether it
        // was the primary user's message.
        Map<String, String> map = new HashMap<>();
        map.put("inputBubble", String.valueOf(inputBubble));
        map.put("primaryUserBubble", String.valueOf(message.getMessageType() == TranslationMessage.MessageType.PRIMARY));
        MetricsLogger.logEventWithAttributes("Message.Action.Edit", map);
    }

    @Override
    public String getFragmentType() {
        return "MESSAGES_FRAGMENT";
    }

    @Override
    public TranslationMessageListener getActionListener() {
        return this;
    }

    /**
     * The {@link Handler} that receives messages from the UI.
     */
    protected Handler messageHandler = new Handler() {
        // Hold the last PendingMessage and its reply Messenger. They change only when a message
        // carries a PendingMessage as obj, so the text submitted later in case 5 or 6 is matched
        // with the request that opened the editor in case 3 or 4.
        AtomicReference<PendingMessage> pendingMessage = new AtomicReference<>();
        AtomicReference<Messenger> replyTo = new AtomicReference<>();
        @Override
        public void handleMessage(Message msg) {
            if (msg.obj instanceof PendingMessage) {
                pendingMessage.set((PendingMessage) msg.obj);
                replyTo.set(msg.replyTo);
            }

            // arg1 selects the action: 1 ends recording, 2 starts it, 3 and 4 open text entry, 5
            // and 6 submit the entered text, 7 removes the clipboard prompt. Any other value only
            // updates the stored pending message.
            switch (msg.arg1) {
                case 1: //dismissing
                    // The reverse of case 2: the panel appears at once and the visualizer is
                    // hidden after the same 300 ms the buttons take to return to full size.
                    // Setting translationX to 0 undoes any slide that translationXBy made.
                    buttonPanel.setVisibility(View.VISIBLE);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            recordingVisualizer.setVisibility(View.INVISIBLE);
                        }
                    }, 300);

                    primaryButton.animate()
                            .scaleX(1.0f)
                            .scaleY(1.0f)
                            .translationX(0.0f)
                            .setDuration(300);
                    secondaryButton.animate()
                            .scaleX(1.0f)
                            .scaleY(1.0f)
                            .translationX(0.0f)
                            .setDuration(300);

                    primaryLanguageName
                            .animate()
                            .translationY(0.0f)
                            .setDuration(300);

                    secondaryLanguageName
                            .animate()
                            .translationY(0.0f)
                            .setDuration(300);

                    recordingVisualizer.stopRecording();
                    break;
                case 2: //started recording
                    // The visualizer is shown at once and the button panel is hidden only after
                    // the 300 ms animations finish. Each language name slides down by its own
                    // height.
                    recordingVisualizer.setVisibility(View.VISIBLE);
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            buttonPanel.setVisibility(View.INVISIBLE);
                        }
                    }, 300);

                    primaryLanguageName
                            .animate()
                            .translationY(primaryLanguageName.getHeight())
                            .setDuration(300);

                    secondaryLanguageName
                            .animate()
                            .translationY(secondaryLanguageName.getHeight())
                            .setDuration(300);

                    //animate buttons apart:

                    Configuration config = getResources().getConfiguration();

                    // arg2 carries a color. If it equals sayHiBlue, the primary user is recording:
                    // the primary button shrinks to nothing and the secondary button slides
                    // outward by its own width. For example, with LTR layout and a 120 px wide
                    // button, it moves +120 px, or -120 px in RTL. The else branch mirrors this
                    // for the secondary user.
                    if (msg.arg2 == ContextCompat.getColor(getContext(), R.color.sayHiBlue)) {
                        primaryButton
                                .animate()
                                .scaleX(0.0f)
                                .scaleY(0.0f)
                                .setDuration(300);

                        if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_LTR) {
                            secondaryButton
                                    .animate()
                                    .translationXBy(secondaryButton.getWidth())
                                    .setDuration(300);
                        } else {
                            secondaryButton
                                    .animate()
                                    .translationXBy(-secondaryButton.getWidth())
                                    .setDuration(300);
                        }

                        recordingVisualizer.startRecording(RecordingAnimationCanvasView.UserType.PRIMARY_USER);
                    } else {
                        if (config.getLayoutDirection() == View.LAYOUT_DIRECTION_LTR) {
                            primaryButton
                                    .animate()
                                    .translationXBy(-primaryButton.getWidth())
                                    .setDuration(300);
                        } else {
                            primaryButton
                                    .animate()
                                    .translationXBy(primaryButton.getWidth())
                                    .setDuration(300);
                        }

                        secondaryButton
                                .animate()
                                .scaleX(0.0f)
                                .scaleY(0.0f)
                                .setDuration(300);

                        recordingVisualizer.startRecording(RecordingAnimationCanvasView.UserType.SECONDARY_USER);
                    }

                    break;

                case 3: //entering input text
                    MetricsLogger.logScreen("Text Input");

                    // Case 3 starts new input, so no "text" extra is passed and the editor opens
                    // empty. Its title comes from the language of the ASR result.
                    PendingMessage pm = pendingMessage.get();
                    Intent editTextIntent = new Intent(getActivity(), TextEntryActivity.class);
                    LanguageCatalogEntry lc = LanguageManager.findLanguage(pendingMessage.get().getAsrResult().getLanguage());
                    if (lc != null) {
                        editTextIntent.putExtra("titleText", lc.getName());
                    }
                    // Marks the request as new input rather than an edit; case 5 or 6 reports this
                    // flag in its metrics event.
                    pm.setEditingMessage(false);
                    ActivityOptionsCompat options = ActivityOptionsCompat.makeCustomAnimation(
                            getContext(),
                            R.anim.slide_in_from_below,
                            R.anim.anim_no_action);
                    // The result returns through onActivityResult with request code 1000, which
                    // sends it back here as arg1 6.
                    startActivityForResult(editTextIntent, 1000, options.toBundle());
                    break;

                case 4: //editing translated message
                    MetricsLogger.logScreen("Text Edit");
                    pm = pendingMessage.get();
                    editTextIntent = new Intent(getActivity(), TextEntryActivity.class);
                    // Input text is edited in the input language. Otherwise the user edits
                    // the translated text in the translation language.
                    lc = LanguageManager.findLanguage(pm.isEditingInputText()?pm.getMessage().getInputLanguageCode():pm.getMessage().getTranslateLanguageCode());
                    if (lc != null) {
                        editTextIntent.putExtra("titleText", lc.getName());
                    }
                    if (pm.isEditingInputText()) {
                        // The editor is prefilled with the text being edited, which is either the
                        // original input or the current translation.
                        editTextIntent.putExtra("text", pm.getMessage().getInputText());
                    } else {
                        editTextIntent.putExtra("text", pm.getMessage().getTranslatedText());
                    }
                    // Marks the request as an edit so the submit branch logs it as one.
                    pm.setEditingMessage(true);
                    options = ActivityOptionsCompat.makeCustomAnimation(
                            getContext(),
                            R.anim.slide_in_from_below,
                            R.anim.anim_no_action);
                    startActivityForResult(editTextIntent, 1000, options.toBundle());
                    break;

                case 5:
                case 6: //send the entered text back to the requester

                    // Uses the PendingMessage and Messenger stored by the earlier message, not
                    // anything carried by this one.
                    pm = pendingMessage.get();
                    Map<String, String> map = new HashMap<>();
                    map.put("editingInputText", String.valueOf(pm.isEditingInputText()));
                    map.put("editingMessage", String.valueOf(pm.isEditingMessage()));
                    map.put("language", String.valueOf(pm.getMessage().getInputLanguageCode()));
                    map.put("inputPosition", pm.getMessage().getMessageType().name());
                    MetricsLogger.logEventWithAttributes("Text Input.TranslationSubmitted", map);
                    try {
                        AsrResult result = pm.getAsrResult();
                        // Edited input text replaces the recognized text. Otherwise the
                        // recognized text stays as the original input and the entered text becomes
                        // the translation.
                        if (pm.isEditingInputText()) {
                            // For example, if the input is "hola" and the user edits the
                            // translation to "hello there", the recognized text stays "hola" and
                            // the translated text becomes "hello there". When editing the input,
                            // only the recognized text is replaced.
                            result.setRecognizedText(msg.getData().getString("text"));
                        } else {
                            result.setRecognizedText(pm.getMessage().getInputText());
                            pm.getMessage().setTranslatedText(msg.getData().getString("text"));
                        }

                        // The reply carries arg1 200 and the updated PendingMessage as obj, sent
                        // to the Messenger stored with it.
                        Message m = new Message();
                        m.obj = pm;
                        m.arg1 = 200;
                        replyTo.get().send(m);
                    } catch (RemoteException e) {
                        // A failed send is only logged to the crash log, and the handler carries
                        // on.
                        CrashLogger.log(Log.ERROR, LOG_TAG, "Error occurred when attempting to send text entry data.");
                        CrashLogger.log(Log.ERROR, LOG_TAG, e.toString());
                    }
                    break;

                case 7: //should remove the clipboard banner
                    // dismissClipboardPrompt is inherited and is run on the handler's thread.
                    dismissClipboardPrompt();
                    break;
            }

        }
    };

}
