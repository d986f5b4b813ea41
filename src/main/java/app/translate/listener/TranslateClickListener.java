/*
 * Turns presses on a translate button into a voice recording, a text-entry request or a resend,
 * and applies the service responses to one shared TranslationMessage. Touch, click and long-click
 * handlers pick a path from the mode and the tap-to-toggle setting. beginListening checks the
 * microphone permission and, directly or after the start tone, calls startRecording, which builds
 * an AsrRequest and gives it to a ServiceRequestHandler with the static ResponseHandler as
 * listener. ResponseHandler receives ASR, translation, TTS and feedback results, sets state bits
 * on its current message and reports each step through the TranslationCallback. Mode, languages,
 * last ASR result and handlers are static, so every listener instance shares them; a flow calls
 * resetMessage or setMessage before reading the message, and clearMessage drops it.
 */
package app.translate.listener;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.conversation.chat.MessageAdapter;
import app.logging.CrashLogger;
import app.language.LanguageManager;
import app.metrics.MetricsLogger;
import app.network.InputMode;
import app.network.ModeHolder;
import app.network.ServiceRequestHandler;
import app.service.request.asr.AsrRequest;
import app.service.request.asr.AsrResult;
import app.service.request.asr.AudioRequestFactory;
import app.service.request.feedback.FeedbackListener;
import app.service.request.feedback.FeedbackRequest;
import app.service.request.translate.TranslateRequest;
import app.service.request.translate.TranslateResult;
import app.service.request.translate.TranslateService;
import app.service.request.tts.TtsDispatcher;
import app.service.request.tts.TtsRequest;
import app.service.request.tts.TtsResult;

import com.renlevik.android.audio.AudioComponentFactory;
import com.renlevik.android.dataobjects.PendingMessage;
import com.renlevik.android.dataobjects.TranslationMessage;
import com.renlevik.android.dataobjects.TranslationMessage.MessageType;
import com.renlevik.android.sayhitranslate.MainActivity;
import com.renlevik.android.sayhitranslate.R;
import com.renlevik.android.sayhitranslate.SayHiPreferences;
import com.renlevik.android.sayhitranslate.messages.TranslationMessageListener;
import com.renlevik.android.utils.LanguageCatalogEntry;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

/**
 * This class handles the issuing of ASR requests from UI button push events. Related methods from the network
 * client are invoked from this class.
 */
public class TranslateClickListener implements View.OnClickListener,
                                               View.OnLongClickListener,
                                               View.OnTouchListener,
                                               AudioRequestFactory.RecordingListener {

    /**
     * Shared by all instances. sendTextTranslation and sendMessageForRecord fill it with a request
     * id and language, translateClipboardText sets it to null, and the ASR result handler
     * overwrites it with whatever result arrives, null included.
     */
    protected static AsrResult lastAsrResponse;

    private static final String TAG = "TranslateClickListener";

    /**
     * These fields are static, so every listener instance shares one current mode, one pair of
     * primaryLanguage and secondaryLanguage values and one response handler. The last listener
     * constructed for a mode sets the values that all of them use.
     */
    protected static final AtomicReference<Mode> currentMode = new AtomicReference<>(Mode.NONE);
    /**
     * Only the constructor writes these two and every other method only reads them, so they hold
     * the languages set by the most recently constructed listener of the matching mode.
     */
    protected static final AtomicReference<String> primaryLanguage = new AtomicReference<>("");
    protected static final AtomicReference<String> secondaryLanguage = new AtomicReference<>("");
    /**
     * One ResponseHandler holds one current message at a time; resetMessage or setMessage replaces
     * it for every instance at once.
     */
    protected static final ResponseHandler responseHandler = new ResponseHandler();
    /**
     * Returned by getShareHandler; its TTS handling passes audio to a TranslationMessageListener
     * instead of playing it.
     */
    protected static final ShareListener shareHandler = new ShareListener();

    /**
     * interface which handles callbacks from network client relating to different stages of message dispatch flow
     */
    public interface TranslationCallback {
        /**
         * invoked by network client when a processing step is completed
         */
        public abstract void onMessageUpdated(TranslationMessage translationMessage);

        /**
         * Called by ResponseHandler with the transaction reference id and feedback type of a
         * feedback request that the service answered with HTTP 200.
         */
        public void onFeedbackRequested(String txRefId, String feedbackType);
    }

    /**
     * Translation mode of current push button
     */
    public enum Mode {PRIMARY, SECONDARY, BOTH, NONE};

    /**
     * Used to turn inline feedback on when recording starts and off for text and clipboard flows.
     */
    public MessageAdapter controller;
    /**
     * Receives the UI notices of this class, told apart by the value in arg1.
     */
    protected Handler messageHandler;
    protected Context context;

    /**
     * Seconds of each recording in the order they stopped. getDurations returns this list itself
     * and only clearDurations empties it.
     */
    protected List<Double> durations;
    /**
     * Set in startRecording and subtracted in onRecordingStopped to get the duration.
     */
    protected long recordStartMillis;
    /**
     * Sent as arg2 when recording is ready; it stays black in NONE mode, which sets no colour.
     */
    protected int accentColor;

    /**
     * False until setTapToToggle is called; while false, clicks and long presses in PRIMARY or
     * SECONDARY mode send a text translation and never record.
     */
    protected boolean tapToToggle;

    /**
     * The start tone's completion listener starts recording, so when the tone is played recording
     * waits for it to end.
     */
    protected MediaPlayer startTone;
    protected MediaPlayer stopTone;

    /**
     * Fixed per instance. It decides which shared language is spoken and which is listened to, and
     * the message type set on each new message.
     */
    protected Mode mode;

    /**
     * Registers the shared feedback listener, writes this button's languages into the shared
     * fields according to its mode, picks the accent colour and prepares both tones.
     */
    public TranslateClickListener(Mode mode, String primaryLanguage, String secondaryLanguage, Context context, Handler h,
                                  MessageAdapter controller) {
        super();
        // Runs on every construction; each call builds a new ServiceRequestHandler with the shared
        // responseHandler as its feedback listener and registers it.
        registerCallbacks();

        this.controller = controller;
        this.mode = mode;
        this.context = context;
        messageHandler = h;


        accentColor = Color.BLACK;
        tapToToggle = false;

        // Each mode writes only its own shared language, so constructing a PRIMARY listener leaves
        // secondaryLanguage as the last SECONDARY or BOTH listener set it.
        if(mode == Mode.PRIMARY) {
            TranslateClickListener.primaryLanguage.set(primaryLanguage);
            accentColor = ContextCompat.getColor(context, R.color.sayHiBlue);
        } else if(mode == Mode.SECONDARY) {
            TranslateClickListener.secondaryLanguage.set(primaryLanguage);
            accentColor = ContextCompat.getColor(context, R.color.sayHiGreen);
        } else if(mode == Mode.BOTH) {
            TranslateClickListener.primaryLanguage.set(primaryLanguage);
            TranslateClickListener.secondaryLanguage.set(secondaryLanguage);
            accentColor = ContextCompat.getColor(context, R.color.swipeDeleteRed);
        }

        Log.d(TAG, "VAD " + SayHiPreferences.isVadEnabled());

        startTone = MediaPlayer.create(this.context, R.raw.start_recording);
        // MediaPlayer.create returns null when the resource can't be prepared; the field then
        // stays null and only an error is logged.
        if(startTone != null) {
            startTone.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    Log.d(TAG, "recordingBeginPlayer playback complete.");

                    // Recording starts from here when beginListening chose to play the start tone
                    // first.
                    startRecording();
                }
            });
        } else {
            Log.e(TAG, "recordingBeginPlayer failed to create.");
        }

        stopTone = MediaPlayer.create(this.context, R.raw.stop_recording);
        if(stopTone != null) {
            stopTone.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    Log.d(TAG, "recordingCompletePlayer playback complete.");
                }
            });
        } else {
            Log.e(TAG, "recordingCompletePlayer failed to create.");
        }

        this.durations = new ArrayList<>();
    }

    /**
     * Starts a text-entry flow without recording. It makes a fresh shared message and a synthetic
     * ASR result with a random id, then sends both to messageHandler in a PendingMessage with true
     * as its third argument.
     */
    private void sendTextTranslation() {
        controller.setInlineFeedbackEnabled(false);

        // clearMessage drops any message left from an earlier flow before resetMessage makes a new
        // empty one, so getMessage returns non-null right after.
        responseHandler.clearMessage();

        AudioComponentFactory.enable();

        responseHandler.resetMessage();
        final TranslationMessage msg = responseHandler.getMessage();
        lastAsrResponse = null;

        if (msg != null) {
            //create the translation message
            //create ASR request
            currentMode.set(mode);
            msg.addStateBits();

            // Only PRIMARY and SECONDARY pick a language; BOTH and NONE leave inputLanguage null,
            // and that null goes into both the message and the synthetic ASR result.
            String inputLanguage = null;
            if(currentMode.get() == Mode.PRIMARY) {
                msg.setMessageType(MessageType.PRIMARY);
                inputLanguage = primaryLanguage.get();
            } else if(currentMode.get() == Mode.SECONDARY) {
                msg.setMessageType(MessageType.SECONDARY);
                inputLanguage = secondaryLanguage.get();
            } else {
                msg.setMessageType(MessageType.NONE);
            }


            msg.setInputLanguageCode(inputLanguage);

            lastAsrResponse = new AsrResult();
            lastAsrResponse.setRequestId(UUID.randomUUID().toString());
            lastAsrResponse.setLanguage(inputLanguage);

            Message m = new Message();

            // The meaning of arg1 is left to messageHandler; this path sends 3 and
            // sendMessageForRecord sends 4.
            m.arg1 = 3;
            // The receiver can send the PendingMessage back through this Messenger;
            // ResponseHandler's handler then passes it to onTextEntryResponse.
            m.replyTo = responseHandler.messenger;
            m.obj = new PendingMessage(msg, lastAsrResponse, true);

            messageHandler.sendMessage(m);
        }
    }

    /**
     * Builds and sends the ASR request for this button: the speaker language is the input, the
     * listened language is the target, and responseHandler listens for ASR and translate results,
     * and for TTS results only when voice output was chosen.
     */
    private void startRecording() {
        Log.d(TAG, "Begin recording process: " + this);

        final String listenedLanguage = getListenedLanguage();
        InputMode inputMode = InputMode.TEXT;
        // In BOTH mode, spoken output depends only on the automatic playback preference. Other
        // modes also require the listened language to have speech synthesis.
        if (mode == Mode.BOTH) {
            if (SayHiPreferences.isAutomaticTtsPlayback()) {
                inputMode = InputMode.VOICE;
            } else {
                inputMode = InputMode.TEXT;
            }
        } else {
            inputMode = getRequestType(listenedLanguage);
        }
        // Taken before the request is sent, so the duration computed when recording stops covers
        // the whole request.
        this.recordStartMillis = System.currentTimeMillis();
        //create the translation message.
        final AsrRequest asrRequest = new AsrRequest();
        asrRequest.setAudioData(null);
        asrRequest.setLanguage(getSpeakerLanguage());
        asrRequest.setTargetLanguage(listenedLanguage);
        asrRequest.setMessageType(inputMode);

        // Only BOTH mode asks for a conversation request (sent as useLID); other modes use
        // tap-to-talk.
        asrRequest.setConversation(Mode.BOTH == mode);
        asrRequest.setTalkMode((Mode.BOTH == mode) ? ModeHolder.TalkMode.conversation : ModeHolder.TalkMode.tapToTalk);

        Log.d(TAG, "New TranslationMessage object created");

        currentMode.set(mode);

        // Every recording gets a new shared message, replacing any message that responseHandler
        // still held from an earlier flow.
        responseHandler.resetMessage();
        final TranslationMessage msg = responseHandler.getMessage();

        msg.setInputLanguageCode(getSpeakerLanguage());

        if (msg != null) {
            if (currentMode.get() == Mode.PRIMARY) {
                msg.setMessageType(MessageType.PRIMARY);
            } else if (currentMode.get() == Mode.SECONDARY) {
                msg.setMessageType(MessageType.SECONDARY);
            } else if (currentMode.get() == Mode.BOTH) {
                // BOTH mode leaves the type UNKNOWN here; the ASR result handler later sets
                // PRIMARY or SECONDARY from the detected language.
                msg.setMessageType(MessageType.UNKNOWN);
            } else {
                msg.setMessageType(MessageType.NONE);

            }

            asrRequest.setTranslation(msg);
            msg.addStateBits();
        }

        //start recording.
        AudioRequestFactory.setListener(this);

        Log.d(TAG, "Queued ASR request");

        // TTS results go to responseHandler only in VOICE mode; in TEXT mode null is given as the
        // TTS listener.
        ResponseHandler localTtsHandler = null;
        if(asrRequest.getMessageType() == InputMode.VOICE) {
            localTtsHandler = responseHandler;
        }

        // A new ServiceRequestHandler is made for each request; registerCallbacks uses a separate
        // one for feedback.
        ServiceRequestHandler requestHandler = new ServiceRequestHandler();
        requestHandler.setAsrListener(responseHandler);
        requestHandler.setTranslateListener(responseHandler);
        requestHandler.setTtsListener(localTtsHandler);
        requestHandler.handleAsrRequest(asrRequest);
    }

    public static ResponseHandler getResponseHandler() {
        return responseHandler;
    }

    public static ShareListener getShareHandler() { return shareHandler; }

    // returns the language of the other side of the conversation
    private String getListenedLanguage() {
        // BOTH mode counts the primary side as the speaker; the ASR result handler later sets the
        // real direction from the detected language.
        if(mode == Mode.PRIMARY || mode == Mode.BOTH) {
            return secondaryLanguage.get();
        } else {
            return primaryLanguage.get();
        }
    }

    /**
     * Mirror of getListenedLanguage: PRIMARY and BOTH speak the primary language, SECONDARY and
     * NONE the secondary one.
     */
    private String getSpeakerLanguage() {
        if(mode == Mode.PRIMARY || mode == Mode.BOTH) {
            return primaryLanguage.get();
        } else {
            return secondaryLanguage.get();
        }
    }

    protected static synchronized void registerCallbacks() {
        ServiceRequestHandler requestHandler = new ServiceRequestHandler();
        requestHandler.setFeedbackListener(responseHandler);
        requestHandler.register();
    }

    /**
     * Entry point for recording: it turns inline feedback on, clears the old message, checks the
     * microphone permission and then records either at once or after the start tone.
     */
    public void beginListening(boolean playSound) {
        controller.setInlineFeedbackEnabled(true);
        controller.removeInlineFeedback();

        responseHandler.clearMessage();

        AudioComponentFactory.enable();

        // Without RECORD_AUDIO, shared audio is turned off and permission is requested only when
        // the context is MainActivity; this call returns without recording either way, so another
        // call is needed after the permission is granted.
        int permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO);
        if (permissionCheck != PackageManager.PERMISSION_GRANTED) {
            AudioRequestFactory.setSharedAudioEnabled(false);
            if (context instanceof MainActivity) {
                // Request code 1 is the value the activity receives in its permission result
                // callback.
                ActivityCompat.requestPermissions((MainActivity) context, new String[]{Manifest.permission.RECORD_AUDIO}, 1);
            }

            return;
        } else {
            AudioRequestFactory.setSharedAudioEnabled(true);
        }

        // With playSound true and recording sounds enabled, startRecording runs from the tone's
        // completion listener instead of here.
        if (playSound && SayHiPreferences.isRecordingSounds()) {
            playTone(startTone);
        } else {
            startRecording();
        }

        // The conversation metric is logged as soon as recording or the start tone begins, before
        // any result arrives.
        if (mode == Mode.BOTH) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("l1Language", SayHiPreferences.getConversationPrimaryLanguage());
            map.put("l2Language", SayHiPreferences.getConversationSecondaryLanguage());

            MetricsLogger.logEventWithAttributes("Conversation.StartTWTTurn", map);
        }
    }

    public void setTapToToggle(boolean toggle) {
        tapToToggle = toggle;
    }

    public List<Double> getDurations() {
        return durations;
    }

    @Override
    public synchronized void onClick(View v) {
        Log.i(TAG, "InputButton clicked: " + mode.toString() + " - " + System.currentTimeMillis());

        if (mode == Mode.BOTH) {
            Message msg = new Message();
            // BOTH mode hands the click to messageHandler with arg1 set to 9 and records nothing
            // here; onLongClick does the same.
            msg.arg1 = 9;
            messageHandler.sendMessage(msg);
        } else {
            // NONE mode falls to the secondary language here.
            String language = (mode == Mode.PRIMARY) ? primaryLanguage.get() : secondaryLanguage.get();

            // With tap-to-toggle on, a tap records when this language's input mode is 1, and a
            // long press records otherwise. With it off, both gestures send a text translation.
            // BOTH mode skips this and only notifies messageHandler.
            if (tapToToggle && SayHiPreferences.getInputMode(language) == 1) {
                beginListening(true);
            } else {
                sendTextTranslation();
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        Log.d(TAG, "InputButton long pressed: " + mode.toString() + " - " + System.currentTimeMillis());

        if (mode == Mode.BOTH) {
            Message msg = new Message();
            msg.arg1 = 9;
            messageHandler.sendMessage(msg);
        } else {
            String language = (mode == Mode.PRIMARY) ? primaryLanguage.get() : secondaryLanguage.get();

            // The condition is the inverse of onClick's, so with tap-to-toggle on, exactly one of
            // tap and long press starts recording for a given language.
            if (tapToToggle && SayHiPreferences.getInputMode(language) != 1) {
                beginListening(true);
            } else {
                sendTextTranslation();
            }
        }

        // Returning true consumes the long press, so the view doesn't also deliver a click for the
        // same press.
        return true;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        Message msg = new Message();
        msg.arg1 = 7;
        messageHandler.sendMessage(msg);

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // Scales the button to 1.162 over 100 ms on press and back to 1 on release, cancel
                // or button events.
                v.animate().scaleX(1.162f).scaleY(1.162f).setDuration(100);
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_BUTTON_PRESS:
            case MotionEvent.ACTION_BUTTON_RELEASE: {
                v.animate().scaleX(1).scaleY(1).setDuration(100);

                break;
            }
        }

        // Returning false leaves the event unconsumed, so click and long-click still fire.
        // messageHandler is notified on every touch event, moves included.
        return false;

    }

    /**
     * Static, so one callback receives updates from the flows of every listener instance.
     */
    public static void setTranslationCallback(TranslationCallback c) {
        responseHandler.setCallback(c);
    }

    public void clearDurations() {
        durations.clear();

    }

    /**
     * Translates given text without ASR. The message is marked PRIMARY and the shared secondary
     * language is the target whatever this listener's mode, then requestTranslation sends it.
     */
    public void translateClipboardText(final String text, final String language) {
        controller.setInlineFeedbackEnabled(false);

        responseHandler.clearMessage();

        AudioComponentFactory.enable();

        responseHandler.resetMessage();
        final TranslationMessage msg = responseHandler.getMessage();
        lastAsrResponse = null;

        if (msg != null) {
            //create the translation message
            currentMode.set(mode);
            msg.addStateBits();

            msg.setInputText(text);
            msg.setMessageType(MessageType.PRIMARY);

            String translationLanguage = secondaryLanguage.get();
            msg.setInputLanguageCode(language);
            msg.setTranslateLanguageCode(translationLanguage);
            // State 24 is the same value onTextEntryResponse sets just before it requests a
            // translation.
            msg.setMessageState(24);

            Map<String, String> map = new HashMap<>();
            map.put("targetLanguage", translationLanguage);
            // Only the target language and text length go to metrics, not the text.
            map.put("textLength", String.valueOf(text.length()));

            MetricsLogger.logEventWithAttributes("Clipboard.translate", map);

            requestTranslation(msg, text, language, translationLanguage);
        }
    }

    /**
     * Posting to a Handler on the main looper means messageHandler gets the notice from the main
     * thread whatever thread calls this method.
     */
    @Override
    public void onRecordingReady() {
        // notify the UI on the main thread
        Handler mainHandler = new Handler(context.getMainLooper());
        // Posting to the main looper makes messageHandler receive the notice on the main thread,
        // whichever thread calls this. arg2 carries this button's accent colour.
        Runnable myRunnable = new Runnable() {
            @Override
            public void run() {
                Message m = new Message();
                m.arg1 = 2;
                m.arg2 = accentColor;

                messageHandler.sendMessage(m);
            }
        };
        mainHandler.post(myRunnable);
    }

    /**
     * Resends an existing message. Its own reference id and input language fill the synthetic ASR
     * result, and responseHandler adopts the message so later results update it; the inline flag
     * is passed on in the PendingMessage.
     */
    public void sendMessageForRecord(TranslationMessage msg, boolean inline) {
        AudioComponentFactory.enable();
        lastAsrResponse = new AsrResult();
        lastAsrResponse.setRequestId(msg.getTransactionRefId());
        lastAsrResponse.setLanguage(msg.getInputLanguageCode());

        responseHandler.setMessage(msg);

        Message sendMsg = new Message();

        sendMsg.arg1 = 4;
        sendMsg.replyTo = responseHandler.messenger;
        sendMsg.obj = new PendingMessage(msg, lastAsrResponse, inline);

        messageHandler.sendMessage(sendMsg);
    }

    /**
     * Static helper used by the clipboard flow and by onTextEntryResponse. Voice output is chosen
     * from the target language, so responseHandler gets TTS results only when that language is
     * played automatically.
     */
    static public void requestTranslation(final TranslationMessage msg, String text, String language, String translationLanguage) {
        //create translate request
        final InputMode inputMode = getRequestType(translationLanguage);

        final TranslateRequest translateRequest = new TranslateRequest();
        translateRequest.setText(text);
        translateRequest.setSourceLanguage(language);
        translateRequest.setTargetLanguage(translationLanguage);
        // The translate result handler compares the returned reference id with the message's and
        // adopts the returned one when they differ.
        translateRequest.setReferenceId(msg.getTransactionRefId());

        translateRequest.setMessageType(inputMode);
        translateRequest.setTranslation(msg);

        ResponseHandler localTtsHandler = null;

        if(inputMode == InputMode.VOICE) {
            localTtsHandler = responseHandler;
        }

        ServiceRequestHandler requestHandler = new ServiceRequestHandler();
        requestHandler.setTranslateListener(responseHandler);
        requestHandler.setTtsListener(localTtsHandler);
        requestHandler.handleTranslateRequest(translateRequest);
    }

    /**
     * Voice output is chosen only when automatic playback is enabled and the language is found and
     * has speech synthesis. An unknown language gives TEXT.
     */
    public static InputMode getRequestType(String language) {
        LanguageCatalogEntry lang = LanguageManager.findLanguage(language);

        InputMode inputMode = InputMode.TEXT;
        if (SayHiPreferences.isAutomaticTtsPlayback() && (lang != null && lang.isTtsAvailable())) {
            inputMode = InputMode.VOICE;
        } else {
            inputMode = InputMode.TEXT;
        }

        return inputMode;
    }

    /**
     * Records the duration, optionally plays the stop tone and tells messageHandler that recording
     * ended.
     */
    @Override
    public void onRecordingStopped(boolean inline) {
        long endTime = System.currentTimeMillis();

        // Milliseconds to seconds: a start at 10000 ms and a stop at 12500 ms adds 2.5.
        double elapsed = (double) (endTime - recordStartMillis) / 1000;
        durations.add(elapsed);

        try {
            // With recording sounds on, the stop tone plays after every PRIMARY, SECONDARY or NONE
            // stop, but in BOTH mode only for an inline stop.
            if (SayHiPreferences.isRecordingSounds() && (Mode.BOTH != mode || inline)) {
                playTone(stopTone);
            }

            Message m = new Message();
            // messageHandler tells BOTH-mode stops apart from single-side stops by arg1. arg2 of -1
            // is sent only for single-side stops.
            if (mode == Mode.BOTH) {
                m.arg1 = 8;
            } else {
                m.arg1 = 1;
                m.arg2 = -1;
            }

            messageHandler.sendMessage(m);
        } catch (IllegalStateException e) {
            CrashLogger.log(Log.ERROR, TAG, "Error playing back start of recording tone.");
            CrashLogger.logException(e);
        }
    }

    /**
     * Sets bit 2 on the shared message and reports it; a state of 24 becomes 26. Unlike
     * ResponseHandler.clearMessage, the message itself stays current.
     */
    @Override
    public void clearMessage() {
        final TranslationMessage msg = responseHandler.getMessage();

        if (msg != null) {
            msg.setMessageState(msg.getMessageState() | 2);

            if (responseHandler.getCallback() != null) {
                responseHandler.getCallback().onMessageUpdated(msg);
            }
        }
    }

    /**
     * Rewinds only when the player isn't already at the start, then plays; an
     * IllegalStateException from a player in the wrong state is logged instead of thrown.
     */
    private void playTone(MediaPlayer player) {
        try {
            if (player.getCurrentPosition() != 0) {
                player.seekTo(0);
            }

            player.start();
        } catch (IllegalStateException e) {
            CrashLogger.log(Log.ERROR, TAG, "Error playing back recording tone.");
            CrashLogger.logException(e);
        }
    }

    /**
     * Receives every result for the current flow and applies it to its one message: each result
     * type sets its own state bits and then reports through callback. ShareListener reuses all of
     * this except TTS handling.
     */
    public static class ResponseHandler implements TranslateService.TranslateListener, TtsDispatcher.TtsCallback,
            AudioRequestFactory.ProgressCallback, FeedbackListener {
        protected TranslationCallback callback = null;
        protected TranslationMessage message = null;

        /**
         * The no-argument Handler binds to the looper of the thread that builds this object; for
         * the static responseHandler that is the thread that first initialises
         * TranslateClickListener.
         */
        protected Handler handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                Object obj = msg.obj;

                // Messages without a PendingMessage object are ignored.
                if(obj != null && obj instanceof PendingMessage) {
                    PendingMessage m = (PendingMessage)obj;

                    onTextEntryResponse(m);
                }
            }
        };
        /**
         * Requests sent to messageHandler carry this Messenger as replyTo. Any PendingMessage
         * delivered back through it is routed to onTextEntryResponse.
         */
        protected Messenger messenger = new Messenger(handler);

        public void setCallback(TranslationCallback c) {
            callback = c;
        }

        /**
         * Replaces the current message with an empty one that callers then fill in through
         * getMessage.
         */
        protected void resetMessage() {
            message = new TranslationMessage();
        }

        public TranslationMessage getMessage() {
            return message;
        }

        public TranslationCallback getCallback() {
            return callback;
        }

        public void setMessage(TranslationMessage msg) {
            message = msg;
        }

        public void onTextEntryResponse(PendingMessage m) {
            Log.d("ListenerImpl", "onTextEntryResponse handler");
            // Entered input text carries an ASR result and restarts translation from it. Any other
            // pending message only requests speech for its existing translation.
            if(m.isEditingInputText()) {
                AsrResult asrResponse = m.getAsrResult();
                String inputLanguage = m.getAsrResult().getLanguage();
                String translationLanguage = "";

                //change back the input and translation language.
                if(m.isEditingMessage()) {
                    // An edited message keeps its own input and translation languages.
                    inputLanguage = m.getMessage().getInputLanguageCode();
                    translationLanguage = m.getMessage().getTranslateLanguageCode();
                } else {
                    // Codes match case-insensitively and are replaced by the stored spelling; with
                    // primary "en" and secondary "es", an input of "EN" gives input "en" and
                    // target "es". An input matching neither stored language empties both codes.
                    if(inputLanguage.equalsIgnoreCase(primaryLanguage.get())) {
                        inputLanguage = primaryLanguage.get();
                        translationLanguage = secondaryLanguage.get();
                    } else if(inputLanguage.equalsIgnoreCase(secondaryLanguage.get())) {
                        inputLanguage = secondaryLanguage.get();
                        translationLanguage = primaryLanguage.get();
                    } else {
                        inputLanguage = "";
                        translationLanguage = "";
                    }

                    if(currentMode.get() == Mode.PRIMARY) {
                        m.getMessage().setMessageType(MessageType.PRIMARY);
                    } else if(currentMode.get() == Mode.SECONDARY) {
                        m.getMessage().setMessageType(MessageType.SECONDARY);
                    }
                }
                // The mode resets to NONE after the message type is resolved, so later results in
                // this cycle no longer take the type from the mode.
                currentMode.set(Mode.NONE);

                m.getMessage().setInputLanguageCode(inputLanguage);
                m.getMessage().setInputText(asrResponse.getRecognizedText());
                m.getMessage().setTranslateLanguageCode(translationLanguage);

                // The reference id changes only when the message already has one that differs from
                // the request id; a null id stays null.
                if ( m.getMessage().getTransactionRefId() != null &&
                        !m.getMessage().getTransactionRefId().equals(asrResponse.getRequestId())) {
                    m.getMessage().setTransactionRefId(asrResponse.getRequestId());
                }

                // State 24 is set before the callback, so the callback sees it together with the
                // new input text.
                m.getMessage().setMessageState(24);

                callback.onMessageUpdated(m.getMessage());

                // Set after the update is reported, so that callback still sees the previous
                // starred value.
                m.getMessage().setStarred(true);

                // The translation uses the languages resolved above, so an edited message keeps
                // its own target.
                requestTranslation(m.getMessage(), asrResponse.getRecognizedText(), inputLanguage, translationLanguage);
            } else {
                // Asks for speech of the stored translation; voice and speed come from the
                // preferences for the target language.
                TtsRequest request = new TtsRequest();
                request.setLocale(m.getMessage().getTransactionRefId());
                request.setLanguage(m.getMessage().getTranslateLanguageCode());
                request.setText(m.getMessage().getTranslatedText());
                boolean aFemale = SayHiPreferences.isUseFemaleVoice(m.getMessage().getTranslateLanguageCode());
                request.setFemaleVoice(aFemale);

                //set speed.
                final float aSpeed = SayHiPreferences.getVoiceSpeed(m.getMessage().getTranslateLanguageCode(), aFemale);

                // A speed of zero or below is not set on the request.
                if (aSpeed > 0) {
                    request.setSpeed(aSpeed);
                }

                if (m.getMessage() != null) {
                    request.setTranslation(m.getMessage());
                }

                ServiceRequestHandler requestHandler = new ServiceRequestHandler();
                // TTS results go to the static responseHandler, even when this method runs on a
                // ShareListener.
                requestHandler.setTtsListener(responseHandler);
                requestHandler.handleTtsRequest(request);
            }
        }

        /**
         * Applies a recognition result to the current message: maps the detected language onto the
         * stored pair, sets the text, reference id and state bits, then reports it.
         */
        @Override
        public void onResult(AsrResult result, int status) {
            Log.d("ListenerImpl","ASRResponse handler");

            // Stored even when the result is null or failed.
            lastAsrResponse = result;
            boolean clear = true;

            // Only a 200 with a result is applied; with primary "en" and secondary "es", a
            // detected "ES" gives input "es" and target "en". A language matching neither gives an
            // empty input and an empty target.
            if (status == HttpURLConnection.HTTP_OK && result != null) {
                if(result != null) {
                    String inputLanguage = result.getLanguage();
                    String translationLanguage = "";

                    if(inputLanguage.equalsIgnoreCase(primaryLanguage.get())) {
                        inputLanguage = primaryLanguage.get();
                        translationLanguage = secondaryLanguage.get();
                    } else if(inputLanguage.equalsIgnoreCase(secondaryLanguage.get())) {
                        inputLanguage = secondaryLanguage.get();
                        translationLanguage = primaryLanguage.get();
                    } else {
                        inputLanguage = "";
                    }

                    if (message != null) {
                        if(currentMode.get() == Mode.PRIMARY) {
                            message.setMessageType(MessageType.PRIMARY);
                        } else if(currentMode.get() == Mode.SECONDARY) {
                            message.setMessageType(MessageType.SECONDARY);
                        } else if(currentMode.get() == Mode.BOTH) {
                            String languageReceived = result.getLanguage();
                            if(languageReceived.equalsIgnoreCase(primaryLanguage.get())) {
                                message.setMessageType(MessageType.PRIMARY);
                            } else if(languageReceived.equalsIgnoreCase(secondaryLanguage.get())) {
                                message.setMessageType(MessageType.SECONDARY);
                            }
                        }

                        message.setInputLanguageCode(inputLanguage);
                        message.setInputText(result.getRecognizedText());
                        message.setTranslateLanguageCode(translationLanguage);
                        //update the metadata

                        if (!message.getTransactionRefId().equals(result.getRequestId())) {
                            Log.d("ListenerImpl", "Updating translationMessage transactionRefId from: " + message.getTransactionRefId() + " to: " + result.getRequestId());
                            message.setTransactionRefId(result.getRequestId());
                        }

                        // Clears bit 2 and sets 0x18: a state of 0x02 becomes 0x18, and 0x03
                        // becomes 0x19.
                        int state = message.getMessageState();

                        state = state & ~2;

                        int statusBits = 0x18;
                        state = state | statusBits;

                        message.setMessageState(state);
                    }
                }
                // A successful result keeps the message current; only a failed one is cleared
                // after it is reported.
                clear = false;
            } else {
                Log.e("ListenerImpl", "Received response code: " + status);

                if (message != null) {
                    // A failure sets bit 4, and archived is true only for status 1623.
                    message.setMessageState(message.getMessageState() | 4);
                    message.setArchived(status == 1623);
                }
            }

            // The clear depends on a callback being set, so with no callback a failed message
            // stays current.
            if(callback != null) {
                callback.onMessageUpdated(message);

                if(clear) {
                    clearMessage();
                }
            }
        }


        @Override
        public void onFeedbackResult(FeedbackRequest request, int status) {
            Log.d("ListenerImpl", "FeedbackRequest handler");
            if (status == HttpURLConnection.HTTP_OK) {
                callback.onFeedbackRequested(request.getTxRefId(), request.getFeedbackType());
            } else {
                Log.d("ListenerImpl", "FeedbackRequest failed");
            }
        }
        /**
         * Plays the returned audio, updates the message's state and reference id, reports it and
         * always ends the flow.
         */
        @Override
        public void onResult(TtsResult result, int status) {
            Log.d("ListenerImpl", "TTSResponse handler");
            if(status == HttpURLConnection.HTTP_OK && result != null) {
                AudioComponentFactory.AudioClip data = new AudioComponentFactory.AudioClip();
                data.withData(result.getAudio());

                // When play reports that playback did not start, completion is broadcast at once.
                boolean started = AudioComponentFactory.play(data);

                if (!started) {
                    TtsDispatcher.broadcastCompleted();
                }

                if(message != null) {
                    //check the transaction ID's if they don't match then set the translation message transactionID
                    if(!message.getTransactionRefId().equals(result.getTxRefId())) {
                        Log.w("ListenerImpl", "Transaction Ref ID changed in TTS response!! EXPECTED: " + message.getTransactionRefId() + " but GOT:" + result.getTxRefId());

                        // The reference id is replaced only when the message still holds the
                        // placeholder id; any other mismatch is only logged.
                        if (message.getTransactionRefId().equals(TranslationMessage.createPlaceholderRefId())) {
                            message.setTransactionRefId(result.getTxRefId());
                        }
                    }

                    // Clears 0x80 and sets 0x200: a state of 0xD8 becomes 0x258.
                    int state = message.getMessageState();
                    state = state & ~0x80;
                    int statusBits = 0x200;

                    state = state | statusBits;

                    message.setMessageState(state);

                    if (message.getTransactionRefId() != null) {
                        callback.onMessageUpdated(message);
                    }
                }
            } else {
                Log.e("ListenerImpl", "Received response code: " + status);

                if (message != null) {
                    message.setMessageState(message.getMessageState());
                }

                TtsDispatcher.broadcastCompleted();
            }

            // Every TTS result, successful or not, ends the flow by dropping the current message.
            clearMessage();
        }

        /**
         * Applies a translation to the current message, sets its state bits and reports it
         * whatever the status; the message stays current for a later TTS result.
         */
        @Override
        public void onTranslateResult(TranslateResult result, int status, String txRefId) {
            Log.d("ListenerImpl", "TranslateResponse handler");
            if(status == HttpURLConnection.HTTP_OK && result != null) {
                if(result != null) {
                    if(message != null) {
                        // The input language reported by the service overwrites the message's own
                        // code.
                        message.setInputLanguageCode(result.getInputLanguage());
                        message.setTranslatedText(result.getText());

                        if(!message.getTransactionRefId().equals(result.getReferenceId())) {
                            Log.d("ListenerImpl", "Transaction Ref ID changed in translate response!! EXPECTED: " + message.getTransactionRefId() + " but GOT:" + result.getReferenceId());
                            message.setTransactionRefId(result.getReferenceId());
                        }

                        // Clears 0x10 and sets 0xC0: a state of 0x18 becomes 0xC8.
                        int state = message.getMessageState();
                        state = state & ~0x10;

                        int statusBits = 0xc0;

                        state = state | statusBits;

                        message.setMessageState(state);
                    }
                } else {
                    Log.e("ListenerImpl", "Received HTTP response code: " + status + ". Not sending a TTS request.");
                }
            } else {
                Log.e("ListenerImpl", "Received response code: " + status);

                if(message != null) {
                    // A failure sets 0x20 and keeps the message current; nothing in this method
                    // clears it.
                    message.setMessageState(message.getMessageState() | 0x20);
                }
            }

            if(callback != null) {
                callback.onMessageUpdated(message);
            }
        }

        /**
         * Only drops the reference; callers that already hold the message keep it.
         */
        protected void clearMessage() {
            message = null;
        }
    }

    /**
     * Handles the same results as ResponseHandler, except that TTS audio goes to ttsCallback
     * instead of being played, and no state bits or callback updates follow a TTS result.
     */
    public static class ShareListener extends ResponseHandler {
        /**
         * Must be set through setTtsCallback before a successful TTS result arrives, as onResult
         * calls it directly.
         */
        TranslationMessageListener ttsCallback;

        public void setTtsCallback(TranslationMessageListener c) {
            ttsCallback = c;
        }

        @Override
        public void onResult(TtsResult result, int status) {
            Log.d(TAG, "TTSResponse Share handler");
            if(status == HttpURLConnection.HTTP_OK && result != null) {
                // The raw audio bytes are passed on unchanged to the share callback.
                byte[] audio = result.getAudio();
                ttsCallback.shareAudio(audio);
                // The audio is shared, not played, so no playback completion will follow.
                TtsDispatcher.broadcastCompleted();
            } else {
                Log.e(TAG, "Received response code: " + status);

                if (message != null) {
                    message.setMessageState(message.getMessageState());
                }

                TtsDispatcher.broadcastCompleted();
            }

            // As in ResponseHandler, every TTS result ends the flow by dropping this handler's
            // message.
            clearMessage();
        }
    }
}
