/*
 * Feeds a RecyclerView with conversation rows: one row per TranslationMessage in the shared
 * messages list, plus at most one trailing feedback row at index messages.size(). Binding turns
 * each message's state bits and speaker type into bubble texts, alignment, dot animations and tap
 * handlers that play speech through buildTtsRequest and a ServiceRequestHandler. A feedback row is
 * added by addTranscriptionVerification or addInlineDiscreteRangeFeedback. It sends answers with
 * ApiEndpoints.postFeedback and goes away through removeInlineFeedback when a button is pressed or
 * a CountDownTimer ends. Alongside, the adapter keeps a most-recent-first list of message audio
 * whose summed size is capped, clearing evicted audio from its message.
 */
package app.conversation.chat;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.CountDownTimer;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import app.language.LanguageManager;
import app.metrics.MetricsLogger;
import app.network.ApiEndpoints;
import app.network.HttpCallback;
import app.network.HttpResponse;
import app.network.ServiceRequestHandler;
import app.service.request.asr.AudioRequestFactory;
import app.service.request.tts.TtsRequest;
import app.translate.listener.TranslateClickListener;
import app.ui.Toaster;

import com.renlevik.android.audio.AudioComponentFactory;
import com.renlevik.android.dataobjects.AudioReference;
import com.renlevik.android.dataobjects.FeedbackSubmissionData;
import com.renlevik.android.dataobjects.RangeType;
import com.renlevik.android.dataobjects.SubmitFeedbackRequest;
import com.renlevik.android.dataobjects.SubmitFeedbackResponse;
import com.renlevik.android.dataobjects.TranslationMessage;
import com.renlevik.android.sayhitranslate.R;
import com.renlevik.android.sayhitranslate.SayHiPreferences;
import com.renlevik.android.sayhitranslate.conversation.ConversationFragment;
import com.renlevik.android.sayhitranslate.messages.TranslationMessageListener;
import com.renlevik.android.utils.LanguageCatalogEntry;
import com.renlevik.android.utils.InlineFeedback;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class MessageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final String TAG = "Transl..nMessageAdapter";
    /**
     * Compared with the stored feedback type to choose view type 1. The value comes in as the
     * feedbackType argument of addTranscriptionVerification, so a row added with any other string
     * binds as neither kind.
     */
    private static final String TRANSCRIPTION = "TranscriptionVerification";
    /**
     * View type 2. addInlineDiscreteRangeFeedback always stores this type itself.
     */
    private static final String DISCRETE = "InlineDiscreteRange";
    /**
     * Byte cap for the summed lengths of cached audio arrays: 31457280 = 30 × 1024 × 1024, that is
     * 30 MiB.
     */
    private static final long CACHE_SIZE_LIMIT = 31457280L;

    private Context context;
    /**
     * The caller's list is kept, not copied. Clear, add, set and remove act on it directly, so the
     * caller sees every change and each change needs a matching notify call.
     */
    private List<TranslationMessage> messages;
    /**
     * Non-null exactly while the trailing feedback row exists. Its feedback type picks the row
     * type (TRANSCRIPTION or DISCRETE), filled in by addTranscriptionVerification or
     * addInlineDiscreteRangeFeedback.
     */
    private InlineFeedback feedback;
    /**
     * Holds the long timeout timer of the current feedback row, so a newer row or a confirm press
     * can cancel it. The short timers started after an answer are not kept here.
     */
    private CountDownTimer feedbackTimer;
    /**
     * Front holds the entry added or touched last; eviction takes from the back, so the least
     * recently used audio goes first.
     */
    private LinkedList<AudioReference> audioCache;
    /**
     * Sum in bytes of the audio arrays listed in audioCache. addToCache, deleteFromCache and clear
     * keep it in step, and setCacheSize overwrites it.
     */
    private long cacheSize;
    /**
     * When false, addTranscriptionVerification shows nothing and addMessage removes any current
     * feedback row before appending. Discrete range rows do not check it.
     */
    private boolean inlineFeedbackEnabled = false;

    /**
     * Views of the type 2 row. bindInlineDiscreteRange resets their visibility on every bind,
     * because a reused holder may still show the thank-you state.
     */
    public static class DiscreteRangeViewHolder extends RecyclerView.ViewHolder {
        private Button okButton;
        private Button cancelButton;
        private TextView questionText;
        private View questionContainer;
        private View thankYouContainer;
        private TextView answerLabel1;
        private TextView answerLabel2;
        private SeekBar seekBar;
        private View buttonContainer;
        private View inlineButtonContainer;

        public DiscreteRangeViewHolder(View itemView) {
            super(itemView);
            okButton = itemView.findViewById(R.id.inline_discrete_feedback_ok_button);
            cancelButton = itemView.findViewById(R.id.inline_discrete_feedback_cancel_button);
            questionText = itemView.findViewById(R.id.discret_feedback_question_textView);
            questionContainer = itemView.findViewById(R.id.discret_question_container);
            thankYouContainer = itemView.findViewById(R.id.discret_thankyou_container);
            answerLabel1 = itemView.findViewById(R.id.answer_label1_textView);
            answerLabel2 = itemView.findViewById(R.id.answer_label2_textView);
            seekBar = itemView.findViewById(R.id.discrete_feedback_seekBar);
            buttonContainer = itemView.findViewById(R.id.button_container);
            inlineButtonContainer = itemView.findViewById(R.id.inline_button_container);
        }
    }

    /**
     * Views of the type 1 row: confirm and retry buttons, a progress holder shown while the ok
     * answer is sent, and a thank-you holder shown once the server replies.
     */
    public static class VerificationViewHolder extends RecyclerView.ViewHolder {
        Button yesButton;
        Button tryAgainButton;
        LinearLayout progressHolder;
        LinearLayout thankYouHolder;
        ProgressBar spinner;

        public VerificationViewHolder(View itemView) {
            super(itemView);
            yesButton = itemView.findViewById(R.id.transcription_verification_yes);
            tryAgainButton = itemView.findViewById(R.id.transcription_verification_try_again);
            progressHolder = itemView.findViewById(R.id.progressBarHolder);
            thankYouHolder = itemView.findViewById(R.id.thankYouHolder);
            spinner = itemView.findViewById(R.id.transcription_verification_spinner);

        }
    }

    /**
     * The audio cache starts empty with size 0 until setAudioCache and setCacheSize replace them.
     * The listener is used later for highlighting during TTS, popup actions and restarting input.
     */
    public MessageAdapter(Context context, List<TranslationMessage> messages, TranslationMessageListener listener) {
        this.context = context;
        this.messages = messages;
        conversationListener = listener;
        this.audioCache = new LinkedList<>();
    }

    /**
     * The txRefId is set in transcription feedback. Discrete feedback never sets it, so
     * this is null for that row and also when there is no row.
     */
    private String getFeedbackTxRefId() {
        return (this.feedback == null) ? null : this.feedback.getTxRefId();
    }

    public LinkedList<AudioReference> getAudioCache() {
        return audioCache;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Messages and the feedback row go in one full refresh; then the cache list is emptied and its
     * size zeroed. The audio arrays stay on the messages.
     */
    public void clear() {
        messages.clear();
        feedback = null;
        notifyDataSetChanged();
        audioCache.clear();
        cacheSize = 0;
    }
    /**
     * When feedback is non-null, getItemCount() is messages.size() + 1, so the second check holds
     * whenever a row exists. With no row the call does nothing, so timers and buttons may each
     * call it without order.
     */
    public void removeInlineFeedback(){
        Log.d(TAG, "Remove Inline Feedback Called");
        if (this.feedback != null && messages.size() == this.getItemCount() - 1){
            Log.d(TAG, "Remove Inline Feedback Executed");
            this.feedback = null;
            // Feedback is cleared first, so getItemCount() already equals messages.size(), the
            // index the row occupied. Example: 5 messages, row at 5; after clearing,
            // getItemCount() is 5 and notifyItemRemoved(5) removes that row.
            notifyItemRemoved(this.getItemCount());

        }
    }

    /**
     * Timer tied to the txRefId of the transcription row it was started for. Kind 1 is the long
     * timeout from addTranscriptionVerification: it reports a timed_out answer, then removes the
     * row. Kind 2 follows a confirmed answer and only removes the row.
     */
    private class FeedbackTimer extends CountDownTimer {
        private String txRefId;
        private int feedbackKind;

        private FeedbackTimer(long millisInFuture, long countDownInterval, String txRefId, int feedbackKind) {
            super(millisInFuture, countDownInterval);
            this.txRefId = txRefId;
            this.feedbackKind = feedbackKind;
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            // Stops if the row is gone or now belongs to another transcription, so a leftover
            // timer neither reports nor removes a newer row. Example: a timer for "a" ends after
            // row "b" replaced it; getFeedbackTxRefId() returns "b" and nothing happens.
            if (!Objects.equals(this.txRefId, getFeedbackTxRefId()) || feedback == null) {
                return;
            }

            if (feedbackKind == 1) {
                Map<String, String> metricsMap = new HashMap<>();
                metricsMap.put("language", feedback.getLanguage());
                metricsMap.put("inputPosition", feedback.getInputPosition());
                MetricsLogger.logEventWithAttributes("Conversation.Message Validation.Timeout", metricsMap);

                // buildFeedbackRequest reads feedback, which the check above has shown to be
                // non-null.
                final SubmitFeedbackRequest  feedbackRequest = buildFeedbackRequest("timed_out");
                ApiEndpoints.postFeedback(feedbackRequest, new HttpCallback<SubmitFeedbackResponse>() {
                    @Override
                    public void onResponse(HttpResponse<SubmitFeedbackResponse> httpResponse) {
                        // Reading the reply may throw, for instance on a missing response object.
                        // Any exception is caught and only logged, since nothing here depends on
                        // the outcome.
                        try{
                            if(httpResponse.getRepsonseObject().getOk()){
                                Log.d(TAG, "Successfully sent timed out feedback for txRefId: " + feedbackRequest.getTxRefId());
                            }
                        }
                        catch (Exception e){
                            Log.e(TAG, "Error sending timed out feedback: " + e.toString());
                        }
                    }
                });
            }

            // Runs right after the request is posted, without waiting for the reply.
            removeInlineFeedback();
        }
    }

    public long getCacheSize() {
        return cacheSize;
    }

    /**
     * Removes the message at a list index; an index outside the list makes List.remove throw. When
     * it is the last message, a transcription row is taken out first, while it still sits at
     * messages.size() and its notify index is right. A discrete range row stays.
     */
    public void deleteMessage(int position) {
        if (position == messages.size() - 1) {
            if (feedback != null && Objects.equals(feedback.getFeedbackType(), TRANSCRIPTION)) {
                removeInlineFeedback();
            }
        }

        TranslationMessage messageToRemove = messages.remove(position);
        // Both cached audio entries of the message are dropped and their arrays cleared, so
        // cacheSize shrinks by what they held.
        deleteFromCache(new AudioReference(true, messageToRemove));
        deleteFromCache(new AudioReference(false, messageToRemove));
        notifyItemRemoved(position);
        // Rebinds the rows from the removed index on. Each row's language bar depends on the row
        // above it, and the row now at this index has a new neighbour.
        notifyItemRangeChanged(position, getItemCount());
        MetricsLogger.logEvent("Conversation.Delete Message");

    }

    @Override
    public int getItemViewType(int position) {
        // The feedback row exists only at index messages.size(). An unknown feedback type falls
        // back to type 0.
        if (position == messages.size() && feedback != null) {
            if (Objects.equals(feedback.getFeedbackType(), TRANSCRIPTION)) {
                return 1;
            } else if (Objects.equals(feedback.getFeedbackType(), DISCRETE)){
                return 2;
            }
        }
        return 0;
    }

    @Override
    public int getItemCount() {
        // The extra row is counted only while feedback is non-null, which keeps it at index
        // messages.size().
        if (feedback != null) {
            return messages.size() + 1;
        }
        return messages.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        // View types come from getItemViewType: 1 builds a verification row, 2 a discrete range
        // row, and any other value a message row.
        if (viewType == 1) {
            View view = inflater.inflate(R.layout.transcription_verification_in_list, parent, false);
            return new VerificationViewHolder(view);
        } else if (viewType == 2) {
            View view = inflater.inflate(R.layout.dialog_discrete_range_feedback, parent, false);
            return new DiscreteRangeViewHolder(view);
        } else {
            final MessageViewHolder holder;
            View v = inflater.inflate(R.layout.message_in_list, parent, false);

            holder = new MessageViewHolder(v);

            // Every message holder listens for "tts-completed" and clears the playing highlight on
            // all three of its bubbles. It listens while its row is in the window, so a row that is
            // gone is not kept by the receiver.
            final BroadcastReceiver ttsReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Log.d(TAG, "TTS completed");
                    holder.inputBubble.setActivated(false);
                    holder.primaryBubble.setActivated(false);
                    holder.secondaryBubble.setActivated(false);
                }
            };
            v.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override
                public void onViewAttachedToWindow(View view) {
                    LocalBroadcastManager.getInstance(getContext()).registerReceiver(ttsReceiver, new IntentFilter("tts-completed"));
                }

                @Override
                public void onViewDetachedFromWindow(View view) {
                    LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(ttsReceiver);
                }
            });

            return holder;
        }

    }

    /**
     * One message row with an input bubble and two output bubbles, of which binding shows one,
     * each with a three-dot progress indicator. The output bubbles' highlight is toggled by TTS
     * playback.
     */
    public static class MessageViewHolder extends RecyclerView.ViewHolder {
        /**
         * Static, so it is shared by every holder: removeCallbacksAndMessages(null) in either
         * setter cancels the pending fade steps of all rows, not only this one.
         */
        private static final Handler uiHandler = new Handler();
        RelativeLayout inputBubble;
        View inputProgress;
        ArrayList<View> inputProgressBalls;
        TextView inputText;
        ViewGroup languageChangeBar;
        TextView languageChangePrimaryLabel;
        TextView languageChangeSecondaryLabel;
        RelativeLayout primaryBubble;
        View primaryProgress;
        ArrayList<View> primaryProgressBalls;
        TextView primaryText;
        RelativeLayout secondaryBubble;
        View secondaryProgress;
        ArrayList<View> secondaryProgressBalls;
        TextView secondaryText;
        LinearLayout chatBubblesContainer;
        LinearLayout chatBubblesInnerContainer;

        public MessageViewHolder(View view) {
            super(view);
            inputProgressBalls = new ArrayList<>();
            primaryProgressBalls = new ArrayList<>();
            secondaryProgressBalls = new ArrayList<>();
            inputBubble = view.findViewById(R.id.input_bubble);
            inputProgress = view.findViewById(R.id.input_progress);
            inputProgressBalls.add(view.findViewById(R.id.input_progress_ball_1));
            inputProgressBalls.add(view.findViewById(R.id.input_progress_ball_2));
            inputProgressBalls.add(view.findViewById(R.id.input_progress_ball_3));

            inputText = view.findViewById(R.id.input_text);
            primaryBubble = view.findViewById(R.id.output_primary_bubble);
            primaryProgress = view.findViewById(R.id.primary_output_progress);
            primaryProgressBalls.add(view.findViewById(R.id.primary_output_progress_ball_1));
            primaryProgressBalls.add(view.findViewById(R.id.primary_output_progress_ball_2));
            primaryProgressBalls.add(view.findViewById(R.id.primary_output_progress_ball_3));

            primaryText = view.findViewById(R.id.primary_text);
            secondaryBubble = view.findViewById(R.id.output_secondary_bubble);
            secondaryProgress = view.findViewById(R.id.secondary_output_progress);
            secondaryProgressBalls.add(view.findViewById(R.id.secondary_output_progress_ball_1));
            secondaryProgressBalls.add(view.findViewById(R.id.secondary_output_progress_ball_2));
            secondaryProgressBalls.add(view.findViewById(R.id.secondary_output_progress_ball_3));
            secondaryText = view.findViewById(R.id.secondary_text);
            languageChangeBar = view.findViewById(R.id.language_change_bar);
            languageChangePrimaryLabel = view.findViewById(R.id.language_change_primary_label);
            languageChangeSecondaryLabel = view.findViewById(R.id.language_change_secondary_label);
            chatBubblesContainer = view.findViewById(R.id.chat_bubbles_container);
            chatBubblesInnerContainer = view.findViewById(R.id.chat_bubbles_inner_container);
            // A new holder starts with placeholder texts, both output bubbles hidden and all
            // progress hidden; onBindViewHolder then applies the message state.
            inputText.setText(R.string.generic_empty_placeholder);
            primaryText.setText(R.string.generic_empty_placeholder);
            primaryBubble.setVisibility(View.GONE);
            secondaryText.setText(R.string.generic_empty_placeholder);
            secondaryBubble.setVisibility(View.GONE);
            setInputProgressVisible(false);
            setOutputProgressVisible(false);
        }

        /**
         * Makes each ball fully opaque, so a new cycle starts from the same alpha whatever an
         * interrupted animation left behind.
         */
        private void resetBalls(ArrayList<View> balls) {
            for (View ball : balls) {
                ball.setAlpha(1.0f);
            }
        }

        /**
         * Showing input progress animates only the input dots. The output indicators become
         * visible but stay still at full alpha. Hiding hides only the input indicator.
         */
        public void setInputProgressVisible(boolean visible) {
            if (visible) {
                inputProgress.setVisibility(View.VISIBLE);
                startBallAnimation(inputProgressBalls);

                primaryProgress.setVisibility(View.VISIBLE);
                resetBalls(primaryProgressBalls);

                secondaryProgress.setVisibility(View.VISIBLE);
                resetBalls(secondaryProgressBalls);
            } else{
                uiHandler.removeCallbacksAndMessages(null);
                inputProgress.setVisibility(View.GONE);
            }
        }

        /**
         * Animates both output indicators. Hiding hides both, leaving the input indicator as it
         * was.
         */
        public void setOutputProgressVisible(boolean visible) {
            if (visible) {
                primaryProgress.setVisibility(View.VISIBLE);
                startBallAnimation(primaryProgressBalls);

                secondaryProgress.setVisibility(View.VISIBLE);
                startBallAnimation(secondaryProgressBalls);
            } else{
                uiHandler.removeCallbacksAndMessages(null);
                primaryProgress.setVisibility(View.GONE);
                secondaryProgress.setVisibility(View.GONE);
            }
        }

        private void startBallAnimation(ArrayList<View> balls) {
            resetBalls(balls);
            fadeBallsOut(balls);
        }

        /**
         * With three balls the fades start at 0, 250 and 500 ms and each lasts 650 ms. The fade-in
         * phase is posted at 975 ms and posts this method again the same way, so the cycle repeats
         * until the shared handler is cleared.
         */
        private void fadeBallsOut(final ArrayList<View> balls) {
            // fade out each ball
            long startDelay = 0L;
            for (int i = 0; i < balls.size(); i++) {
                View ball = balls.get(i);
                ball.animate().alpha(0.3f).setDuration(650).setStartDelay(startDelay);
                startDelay += 250;
            }

            // then fade balls back in
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    fadeBallsIn(balls);
                }
            }, 975L);
        }

        /**
         * Mirror of fadeBallsOut, back to full alpha with the same delays and the same 975 ms
         * hand-back.
         */
        private void fadeBallsIn(final ArrayList<View> balls) {
            // fade in each ball
            long startDelay = 0L;
            for (int i = 0; i < balls.size(); i++) {
                View ball = balls.get(i);
                ball.animate().alpha(1.0f).setDuration(650).setStartDelay(startDelay);
                startDelay += 250;
            }
            // then fade balls back out
            uiHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    fadeBallsOut(balls);
                }
            }, 975L);
        }
    }

    /**
     * Requires feedback to be non-null. The feedback type and the txRefId come from the
     * stored feedback.
     */
    private SubmitFeedbackRequest buildFeedbackRequest(String userResponse) {
        Map<String, String> feedbackResponse = new HashMap<>();
        feedbackResponse.put("userResponse", userResponse);
        return new SubmitFeedbackRequest().withFeedbackResponseData(feedbackResponse)
                .withFeedbackType(feedback.getFeedbackType()).withTxRefId(feedback.getTxRefId());
    }

    /**
     * Plays the text of a tapped bubble. overrideMute is false, so a muted music stream brings up
     * the reminder toast while the request still goes out. Returns true only when a request was
     * built and handed to a handler; the tap handlers use that as the bubble's highlight.
     */
    protected boolean playMessageTts(LanguageCatalogEntry languageCatalogEntry, String text, boolean isInput, TranslationMessage.MessageType messageType, TranslationMessage message) {
        TtsRequest request = buildTtsRequest(languageCatalogEntry, text, isInput, messageType, false);
        // The adapter becomes the message's callback if it is not already.
        if(message.getCallback() != this){
            message.setCallback(this);
        }
        if (request != null) {
            // Tells the client whether the input or the output audio is asked for.
            request.inputAudio = isInput;
            request.setTranslation(message);
            ServiceRequestHandler handler = new ServiceRequestHandler();
            // A handler of its own, as for sharing: the shared one holds the message under way.
            handler.setTtsListener(new TranslateClickListener.ResponseHandler());
            handler.handleTtsRequest(request);
            return true;
        }
        return false;
    }

    /**
     * Feedback row first, then message rows. Any feedback type other than the two known ones
     * binds nothing.
     */
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        if (position == messages.size() && feedback != null){
            if (Objects.equals(feedback.getFeedbackType(), TRANSCRIPTION)){
                bindVerificationHolder(holder, position);
                return;
            }
            else if (Objects.equals(feedback.getFeedbackType(), DISCRETE)){
                bindInlineDiscreteRange(holder, position);
                return;
            }
            return;
        }

        Log.d(TAG, "Updating view holder at position: " + position);
        // Logic for updating progress, transcription, translation, etc.
        if (position >= messages.size()) {
            Log.e(TAG, "TranslationmessageAdapter position: " + position + " is greater than the number of items in the messages list.");
            return;
        }

        final TranslationMessage message = messages.get(position);
        MessageViewHolder messageViewHolder = (MessageViewHolder) holder;
        messageViewHolder.languageChangeBar.setVisibility(View.GONE);
        // The bar shows wherever isSameTranslation reports a difference from the row above. The
        // first row compares against null.
        TranslationMessage prevMessage = position > 0 ? messages.get(position - 1) : null;
        if (!message.isSameTranslation(prevMessage)) {
            messageViewHolder.languageChangeBar.setVisibility(View.VISIBLE);
        }

        LanguageCatalogEntry languageCatalogEntry;
        // Collects the known language short names, in label order, for the bar's accessibility
        // description.
        StringBuffer languageChangeContentDescription = new StringBuffer();

        Configuration config = context.getResources().getConfiguration();
        // PRIMARY rows hug the start edge. The 80-pixel margin goes on the end side of the inner
        // container (right in LTR, left in RTL), leaving the gap opposite the bubbles. The labels
        // read input language, then translation language.
        if (message.getMessageType() == TranslationMessage.MessageType.PRIMARY) {
            messageViewHolder.inputBubble.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            messageViewHolder.inputText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            messageViewHolder.primaryBubble.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            messageViewHolder.primaryText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            messageViewHolder.secondaryBubble.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            messageViewHolder.secondaryText.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            messageViewHolder.chatBubblesContainer.setGravity(Gravity.START | Gravity.CENTER_VERTICAL);
            ((FrameLayout.LayoutParams) messageViewHolder.chatBubblesContainer.getLayoutParams()).gravity = Gravity.START;

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) messageViewHolder.chatBubblesInnerContainer.getLayoutParams();
            if(config.getLayoutDirection() == View.LAYOUT_DIRECTION_LTR){
                layoutParams.setMargins(0,0, 80,0);
            }else{
                layoutParams.setMargins(80,0, 0,0);
            }

            // A missing code or catalog entry shows the processing placeholder and adds nothing to
            // the description. The assignment inside the condition supplies the entry for the else
            // branch.
            if (message.getInputLanguageCode() == null || (languageCatalogEntry = message.getInputLanguage()) == null) {
                messageViewHolder.languageChangePrimaryLabel.setText(context.getString(R.string.translation_message_processing_placeholder));
            } else {
                messageViewHolder.languageChangePrimaryLabel.setText(languageCatalogEntry.getShortName().toUpperCase());
                languageChangeContentDescription.append(messageViewHolder.languageChangePrimaryLabel.getText());
            }
            if (message.getTranslateLanguageCode() == null || (languageCatalogEntry = message.getTranslateLanguage()) == null) {
                messageViewHolder.languageChangeSecondaryLabel.setText(context.getString(R.string.translation_message_processing_placeholder));
            } else {
                messageViewHolder.languageChangeSecondaryLabel.setText(languageCatalogEntry.getShortName().toUpperCase());
                languageChangeContentDescription.append(" ").append(messageViewHolder.languageChangeSecondaryLabel.getText());
            }
        } else if (message.getMessageType() == TranslationMessage.MessageType.SECONDARY) {
            // SECONDARY mirrors PRIMARY: end edge, margin on the start side, and swapped labels,
            // so the translation language is read first and the input language second.
            messageViewHolder.inputBubble.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            messageViewHolder.inputText.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            messageViewHolder.primaryBubble.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            messageViewHolder.primaryText.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            messageViewHolder.secondaryBubble.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            messageViewHolder.secondaryText.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            messageViewHolder.chatBubblesContainer.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
            ((FrameLayout.LayoutParams) messageViewHolder.chatBubblesContainer.getLayoutParams()).gravity = Gravity.END;

            LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) messageViewHolder.chatBubblesInnerContainer.getLayoutParams();
            if(config.getLayoutDirection() == View.LAYOUT_DIRECTION_LTR){
                layoutParams.setMargins(80,0, 0,0);
            }else{
                layoutParams.setMargins(0,0, 80,0);
            }

            if (message.getTranslateLanguageCode() == null || (languageCatalogEntry = message.getTranslateLanguage()) == null) {
                messageViewHolder.languageChangePrimaryLabel.setText(context.getString(R.string.translation_message_processing_placeholder));
            } else {
                messageViewHolder.languageChangePrimaryLabel.setText(languageCatalogEntry.getShortName().toUpperCase());
                languageChangeContentDescription.append(messageViewHolder.languageChangePrimaryLabel.getText());
            }
            if (message.getInputLanguageCode() == null || (languageCatalogEntry = message.getInputLanguage()) == null) {
                messageViewHolder.languageChangeSecondaryLabel.setText(context.getString(R.string.translation_message_processing_placeholder));
            } else {
                messageViewHolder.languageChangeSecondaryLabel.setText(languageCatalogEntry.getShortName().toUpperCase());
                languageChangeContentDescription.append(" ").append(messageViewHolder.languageChangeSecondaryLabel.getText());
            }
        }

        // With neither language known the description is not set, so a reused holder keeps the one
        // from its earlier bind.
        if (languageChangeContentDescription.length() > 0) {
            messageViewHolder.languageChangeBar.setContentDescription(languageChangeContentDescription.toString());
        }

        // Reset all visibility states to the default state
        messageViewHolder.setInputProgressVisible(false);
        messageViewHolder.setOutputProgressVisible(false);

        // Update visibility based on current message state
        if ((message.getMessageState() & 2) != 0) {
            messageViewHolder.inputText.setText(context.getString(R.string.translation_message_processing_placeholder));
            messageViewHolder.setInputProgressVisible(true);

            messageViewHolder.primaryText.setText(context.getString(R.string.generic_empty_placeholder));
            messageViewHolder.secondaryText.setText(context.getString(R.string.generic_empty_placeholder));

            Log.d(TAG, "MessageState is PENDING_ASR or CREATED");
        } else if ((message.getMessageState() & 0x10) != 0) {
            messageViewHolder.primaryText.setText(context.getString(R.string.translation_message_processing_placeholder));
            messageViewHolder.secondaryText.setText(context.getString(R.string.translation_message_processing_placeholder));
            messageViewHolder.primaryText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            messageViewHolder.secondaryText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            messageViewHolder.setOutputProgressVisible(true);
            Log.d(TAG, "MessageState is PENDING_TRANSLATION");
        }
        // Only in this state do the input bubble get tap-to-play and the bubbles get long-press
        // menus. Each listener captures this message, so a rebind replaces them with ones for the
        // new message.
        if ((message.getMessageState() & 8) != 0) {
            Log.d(TAG, "MessageState is ASR_AVAILABLE");
            messageViewHolder.inputText.setText(message.getInputText());
            messageViewHolder.inputText.setVisibility(View.VISIBLE);

            messageViewHolder.inputBubble.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!AudioRequestFactory.isRecording() && !ConversationFragment.isListening()) {
                        LanguageCatalogEntry languageCatalogEntry = LanguageManager.findLanguage(message.getInputLanguageCode());
                        // Playback is skipped while recording or when
                        // ConversationFragment.isListening() is true. The bubble is
                        // highlighted only if a TTS request was actually sent.
                        messageViewHolder.inputBubble.setActivated(playMessageTts(languageCatalogEntry, message.getInputText(), true, message.getMessageType(),message));
                    }
                }
            });

            messageViewHolder.inputBubble.setOnLongClickListener(new InputBubbleLongClickListener(this, message));
            messageViewHolder.primaryBubble.setOnLongClickListener(new PrimaryBubbleLongClickListener(this, message));
            messageViewHolder.secondaryBubble.setOnLongClickListener(new SecondaryBubbleLongClickListener(this, message));

        } else {
            messageViewHolder.inputBubble.setOnClickListener(null);
        }
        // The translated text goes into both output bubbles; the type block below blanks and hides
        // the one this message does not use.
        if ((message.getMessageState() & 0x40) != 0) {
            messageViewHolder.inputText.setText(message.getInputText());
            messageViewHolder.primaryText.setText(message.getTranslatedText());
            messageViewHolder.secondaryText.setText(message.getTranslatedText());
            Log.d(TAG, "MessageState is TRANSLATION_AVAILABLE");
        }

        // PRIMARY shows only the primary bubble with its own background. A tap speaks the
        // translated text in the translation language, unless recording or listening is under way.
        if (message.getMessageType() == TranslationMessage.MessageType.PRIMARY) {
            messageViewHolder.secondaryText.setText(context.getString(R.string.generic_empty_placeholder));
            messageViewHolder.secondaryBubble.setVisibility(View.GONE);
            messageViewHolder.primaryBubble.setBackground(context.getDrawable(R.drawable.chat_bubble_output_primary));
            messageViewHolder.primaryBubble.setVisibility(View.VISIBLE);
            messageViewHolder.primaryBubble.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!AudioRequestFactory.isRecording() && !ConversationFragment.isListening()) {
                        LanguageCatalogEntry languageCatalogEntry = LanguageManager.findLanguage(message.getTranslateLanguageCode());
                        messageViewHolder.primaryBubble.setActivated(playMessageTts(languageCatalogEntry, message.getTranslatedText(), false, message.getMessageType(),message));
                    }
                }
            });
        } else if (message.getMessageType() == TranslationMessage.MessageType.SECONDARY) {
            messageViewHolder.primaryText.setText(context.getString(R.string.generic_empty_placeholder));
            messageViewHolder.primaryBubble.setVisibility(View.GONE);
            messageViewHolder.secondaryBubble.setVisibility(View.VISIBLE);

            messageViewHolder.secondaryBubble.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (!AudioRequestFactory.isRecording() && !ConversationFragment.isListening()) {
                        LanguageCatalogEntry languageCatalogEntry = LanguageManager.findLanguage(message.getTranslateLanguageCode());
                        messageViewHolder.secondaryBubble.setActivated(playMessageTts(languageCatalogEntry, message.getTranslatedText(), false, message.getMessageType(),message));
                    }
                }
            });

        } else if (message.getMessageType() == TranslationMessage.MessageType.UNKNOWN) {
            messageViewHolder.secondaryText.setText(context.getString(R.string.generic_empty_placeholder));
            messageViewHolder.secondaryBubble.setVisibility(View.GONE);
            messageViewHolder.primaryBubble.setBackground(context.getDrawable(R.drawable.chat_bubble_output_unknown));
            messageViewHolder.primaryBubble.setVisibility(View.VISIBLE);

            messageViewHolder.primaryBubble.setOnClickListener(null);
            messageViewHolder.secondaryBubble.setOnClickListener(null);
            messageViewHolder.primaryBubble.setOnLongClickListener(null);
            messageViewHolder.secondaryBubble.setOnLongClickListener(null);

            messageViewHolder.chatBubblesContainer.setGravity(Gravity.CENTER_HORIZONTAL);
        } else {
            messageViewHolder.primaryBubble.setOnClickListener(null);
            messageViewHolder.secondaryBubble.setOnClickListener(null);
            messageViewHolder.primaryBubble.setOnLongClickListener(null);
            messageViewHolder.secondaryBubble.setOnLongClickListener(null);
            Log.e(TAG, "getMessageType() return value is invalid for position: " + position);
        }

        Log.d(TAG, "primary text view is set to: " + messageViewHolder.primaryText.getVisibility());
        Log.d(TAG, "secondary text view is set to: " + messageViewHolder.secondaryText.getVisibility());
    }

    /**
     * Resets the row to its question state on every bind: thank-you hidden, and OK disabled with
     * the disabled drawable until the seek bar reports a change. The inline button container is
     * used instead of buttonContainer. The seek bar position itself is not reset.
     */
    private void bindInlineDiscreteRange(RecyclerView.ViewHolder holder, final int position) {
        final DiscreteRangeViewHolder discreteRangeViewHolder = (DiscreteRangeViewHolder) holder;

        discreteRangeViewHolder.questionText.setText(feedback.getQuestion());
        discreteRangeViewHolder.thankYouContainer.setVisibility(View.INVISIBLE);
        discreteRangeViewHolder.questionContainer.setVisibility(View.VISIBLE);
        discreteRangeViewHolder.okButton.setVisibility(View.VISIBLE);
        discreteRangeViewHolder.okButton.setEnabled(false);
        discreteRangeViewHolder.buttonContainer.setVisibility(View.GONE);
        discreteRangeViewHolder.inlineButtonContainer.setVisibility(View.VISIBLE);
        discreteRangeViewHolder.okButton.setBackgroundResource(R.drawable.transcription_verification_btn_thick_disabled);
        discreteRangeViewHolder.cancelButton.setVisibility(View.VISIBLE);

        discreteRangeViewHolder.answerLabel1.setText(feedback.getAnswer1());
        discreteRangeViewHolder.answerLabel2.setText(feedback.getAnswer2());
        // Any progress change enables OK, whether fromUser is true or not.
        discreteRangeViewHolder.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                discreteRangeViewHolder.okButton.setEnabled(true);
                discreteRangeViewHolder.okButton.setBackgroundResource(R.drawable.transcription_verification_btn_thick);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Submits the seek bar value once, then hides the question and removes the row after
        // InlineFeedback.shortTimeoutMs. The server reply does not change the UI.
        discreteRangeViewHolder.okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                discreteRangeViewHolder.questionContainer.setVisibility(View.INVISIBLE);
                discreteRangeViewHolder.thankYouContainer.setVisibility(View.VISIBLE);
                discreteRangeViewHolder.okButton.setVisibility(View.INVISIBLE);
                discreteRangeViewHolder.cancelButton.setVisibility(View.INVISIBLE);
                discreteRangeViewHolder.thankYouContainer.animate().alpha(1).setDuration(250);

                // The answer carries the device UUID, the question id and metadata from the stored
                // feedback, and the seek bar progress as the chosen value.
                FeedbackSubmissionData feedbackData = new FeedbackSubmissionData();
                feedbackData.setDeviceId(SayHiPreferences.getOrCreateUuid());
                feedbackData.setQuestionId(feedback.getQuestionId());
                feedbackData.setQuestionType(RangeType.DISCRETE_RANGE);
                feedbackData.setDiscreteRangeAnswer(discreteRangeViewHolder.seekBar.getProgress());
                feedbackData.setMetaData(feedback.getMetaData());

                // Sent under the fixed type "ConversationFeedback" rather than the stored DISCRETE
                // type, and with no txRefId.
                final SubmitFeedbackRequest feedbackRequest = new SubmitFeedbackRequest()
                        .withFeedbackType("ConversationFeedback")
                        .withFeedbackResponseData(feedbackData);

                ApiEndpoints.postFeedback(feedbackRequest, new HttpCallback<SubmitFeedbackResponse>() {
                    @Override
                    public void onResponse(HttpResponse<SubmitFeedbackResponse> httpResponse) {
                        try{
                            if(httpResponse.getRepsonseObject().getOk()){
                                Log.d(TAG, "Successfully sent Conversation Feedback");
                            }
                        }
                        catch (Exception e){
                            Log.e(TAG, "Error Submitting Conversation Feedback: " + e.toString());
                        }
                    }
                });

                // Metrics for feedback
                if (feedback != null && feedback.getQuestionId() != null){
                    // The metric event name is the metrics prefix + "Feedback." + the question id,
                    // with the chosen value as an attribute.
                    Map<String, String> metricsMap = new HashMap<>();
                    metricsMap.put("value", Integer.toString(discreteRangeViewHolder.seekBar.getProgress()));
                    MetricsLogger.logEventWithAttributes(feedback.getMetricsPrefix() + "Feedback." + feedback.getQuestionId(), metricsMap);
                }


                // This short timer is not stored in feedbackTimer, so the long timer from
                // addInlineDiscreteRangeFeedback keeps running. Both end in removeInlineFeedback,
                // which does nothing when no row exists.
                CountDownTimer timer = new CountDownTimer(InlineFeedback.shortTimeoutMs, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {
                        removeInlineFeedback();
                    }


                };
                timer.start();

            }
        });

        // Dismisses without sending an answer. The long timer keeps running, and its
        // removeInlineFeedback call finds no row.
        discreteRangeViewHolder.cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                removeInlineFeedback();
            }
        });

    }


    /**
     * Both status holders start hidden on every bind. The buttons read feedback when clicked
     * rather than at bind time, so they act on whichever transcription row is current then.
     */
    private void bindVerificationHolder(RecyclerView.ViewHolder holder, final int position) {

        final VerificationViewHolder verificationViewHolder = (VerificationViewHolder) holder;
        verificationViewHolder.spinner.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(context, R.color.sayHiBlue), PorterDuff.Mode.SRC_IN);
        verificationViewHolder.progressHolder.setVisibility(View.INVISIBLE);
        verificationViewHolder.thankYouHolder.setVisibility(View.INVISIBLE);
        verificationViewHolder.yesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Metrics for feedback
                Map<String, String> metricsMap = new HashMap<>();
                metricsMap.put("language", feedback.getLanguage());
                metricsMap.put("inputPosition", feedback.getInputPosition());
                MetricsLogger.logEventWithAttributes("Conversation.Message Validation.Confirm", metricsMap);

                // Cancelling the long timer means no timed_out answer is sent after the user has
                // confirmed.
                if (feedbackTimer != null) {
                    feedbackTimer.cancel();
                }

                verificationViewHolder.progressHolder.setVisibility(View.VISIBLE);
                // Captured now because feedback may be replaced before the reply arrives. The kind
                // 2 timer started in the reply then removes the row only if it still belongs to
                // this txRefId.
                final String txRefId = feedback.getTxRefId();
                final SubmitFeedbackRequest feedbackRequest = buildFeedbackRequest("ok");

                ApiEndpoints.postFeedback(feedbackRequest, new HttpCallback<SubmitFeedbackResponse>() {
                    @Override
                    public void onResponse(HttpResponse<SubmitFeedbackResponse> httpResponse) {
                        try{
                            if(httpResponse.getRepsonseObject().getOk()){
                                Log.d(TAG, "Successfully sent ok feedback for txRefId: " + feedbackRequest.getTxRefId());
                            }
                        }
                        catch (Exception e){
                            Log.e(TAG, "Error sending ok feedback: " + e.toString());
                        }

                        // Runs after every reply, read or not, since it follows the try/catch. The
                        // thank-you shows and the row goes after InlineFeedback.shortTimeoutMs.
                        verificationViewHolder.thankYouHolder.setVisibility(View.VISIBLE);
                        new FeedbackTimer(InlineFeedback.shortTimeoutMs, 1000, txRefId, 2).start();
                    }
                });
            }
        });

        verificationViewHolder.tryAgainButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Metrics for feedback
                Map<String, String> metricsMap = new HashMap<>();
                metricsMap.put("language", feedback.getLanguage());
                metricsMap.put("inputPosition", feedback.getInputPosition());
                MetricsLogger.logEventWithAttributes("Conversation.Message Validation.Retry", metricsMap);

                final SubmitFeedbackRequest feedbackRequest = buildFeedbackRequest("not_ok");
                ApiEndpoints.postFeedback(feedbackRequest, new HttpCallback<SubmitFeedbackResponse>() {
                    @Override
                    public void onResponse(HttpResponse<SubmitFeedbackResponse> httpResponse) {
                        try{
                            if(httpResponse.getRepsonseObject().getOk()){
                                Log.d(TAG, "Successfully sent not ok feedback for txRefId: " + feedbackRequest.getTxRefId());
                            }
                        }
                        catch (Exception e){
                            Log.e(TAG, "Error sending not ok feedback: " + e.toString());
                        }
                    }
                });
                // The verification row sits at messages.size(), so position - 1 is the last
                // message, the one rejected. removeMessage drops this transcription row before
                // taking that message out.
                TranslationMessage message = messages.get(position - 1);
                removeMessage(message);
                // After a rejected SECONDARY message the secondary speaker's input starts again;
                // any other type starts the primary input. The pending timeout timer is not
                // cancelled, but its onFinish returns once feedback is gone.
                if (message.getMessageType() == TranslationMessage.MessageType.SECONDARY) {

                    conversationListener.startSecondaryInput();

                } else {

                    conversationListener.startPrimaryInput();
                }
            }
        });
    }

    /**
     * Used by the share-audio menu items. overrideMute is true, so no mute reminder shows. The
     * shared share handler gets the conversation listener as its TTS callback, then a fresh
     * ServiceRequestHandler reports to it. Returns whether a request was sent; the menu callers
     * ignore the result.
     */
    protected boolean playTts(LanguageCatalogEntry languageCatalogEntry, String text, boolean isInput, TranslationMessage.MessageType messageType) {
        TtsRequest request = buildTtsRequest(languageCatalogEntry, text, isInput, messageType, true);
        if (request != null) {
            TranslateClickListener.getShareHandler().setTtsCallback(this.conversationListener);
            ServiceRequestHandler handler = new ServiceRequestHandler();
            handler.setTtsListener(TranslateClickListener.getShareHandler());
            handler.handleTtsRequest(request);
            return true;
        }
        return false;
    }



    /**
     * Returns null when the language is null or has no speech synthesis; those cases only log or toast. A
     * muted stream only shows a reminder, and the request is still built.
     */
    private TtsRequest buildTtsRequest(LanguageCatalogEntry languageCatalogEntry, String text, boolean isInput, TranslationMessage.MessageType messageType, boolean overrideMute ) {
        if (languageCatalogEntry != null) {
            if (languageCatalogEntry.isTtsAvailable()) {
                AudioComponentFactory.enable();
                AudioManager audioManager = (AudioManager) (this.getContext().getSystemService(Context.AUDIO_SERVICE));
                if (audioManager.getStreamVolume(AudioManager.STREAM_MUSIC) == 0 && !overrideMute) {
                    Toaster.showToast(this.getContext(), R.string.tts_playback_mute_reminder);
                    MetricsLogger.logEvent("Service.PlayTTS.Muted");
                }

                // Voice and speed come from preferences keyed by the catalog identifier, and the
                // speed lookup also depends on the chosen voice. A negative speed leaves the
                // request's speed unset.
                boolean female = SayHiPreferences.isUseFemaleVoice(languageCatalogEntry.getIdentifier());
                float speed = SayHiPreferences.getVoiceSpeed(languageCatalogEntry.getIdentifier(), female);

                TtsRequest request = new TtsRequest();
                request.withLanguage(languageCatalogEntry.getIdentifier());
                request.withLocale("replay");
                request.withFemaleVoice(female);
                request.withText(text);
                if( speed >= 0) {
                    request.setSpeed(speed);
                }
                // Clears the highlight on every message row attached to the conversation's
                // RecyclerView. After the tap handler applies the return value, only the tapped
                // bubble stays lit, and share audio leaves none lit. Detached rows are not
                // visited.
                for(int i = 0; i < this.conversationListener.getMessagesView().getChildCount(); i++){
                    View bubble = this.conversationListener.getMessagesView().getChildAt(i);
                    if(this.conversationListener.getMessagesView().getChildViewHolder(bubble) instanceof MessageViewHolder){
                        MessageViewHolder bubbleViewHolder = (MessageViewHolder) this.conversationListener.getMessagesView().getChildViewHolder(bubble);
                        bubbleViewHolder.inputBubble.setActivated(false);
                        bubbleViewHolder.primaryBubble.setActivated(false);
                        bubbleViewHolder.secondaryBubble.setActivated(false);
                    }
                }

                // Metrics record whether the input or the output text was spoken and in which
                // language.
                Map<String, String> metricsMap = new HashMap<>();
                metricsMap.put("source", isInput ? "input" : "output");
                metricsMap.put("language", languageCatalogEntry.getIdentifier());
                MetricsLogger.logEventWithAttributes("Message.Action.TTS", metricsMap);
                return request;
            } else {
                Toaster.showToast(this.getContext(), getContext().getString(R.string.float_message_tts_unsupported_for_language, languageCatalogEntry.getName()));
            }
        } else {
            Log.e(TAG, "Null language trying to play TTS");
        }
        return null;

    }


    /**
     * Target for copy, share and edit actions and for restarting input after a rejected
     * transcription. It is also the source of the RecyclerView used in buildTtsRequest.
     */
    TranslationMessageListener conversationListener;


    /**
     * A null list is ignored, so audioCache is never null. cacheSize is not recomputed from the
     * new list. setCacheSize has to supply the summed lengths of its audio, because the eviction
     * math in addToCache relies on that sum.
     */
    public void setAudioCache(LinkedList<AudioReference> audioCache) {
        if (audioCache != null) {
            this.audioCache = audioCache;
        }
    }

    public void setCacheSize(long cacheSize) {
        this.cacheSize = cacheSize;
    }

    /**
     * Moves a listed entry to the front, so it is evicted last; an entry not in the list is
     * ignored. Lookup and removal go through the list's contains and remove, so they depend on how
     * AudioReference defines equals.
     */
    public void touchCacheEntry(AudioReference toBeTouched) {
        Log.d(TAG, "### Cache Access");
        if (toBeTouched == null) {
            Log.d(TAG, "Error during cache access: cache entry passed in null");
        } else if (audioCache.contains(toBeTouched)) {
            audioCache.remove(toBeTouched);
            audioCache.addFirst(toBeTouched);
            toBeTouched.message.setStarred(true);
        }
    }

    /**
     * Four outcomes. With no audio, nothing happens. If it fits, an entry goes to the front. If it
     * alone exceeds the cap, its audio is cleared from the message and nothing is cached.
     * Otherwise back entries are evicted until it fits. Example: cacheSize 29 MiB plus a 2 MiB
     * file gives 31 MiB, over the 30 MiB cap, so eviction runs.
     */
    public void addToCache(boolean isInput, TranslationMessage message) {
        Log.d(TAG, "### Cache Add");
        byte[] file;
        if (isInput) {
            file = message.getInputAudio();
        } else {
            file = message.getOutputAudio();
        }

        if (file == null) { // The audio does not exist...
            Log.d(TAG, "Audio to cache does not exist");
        } else if (file.length + cacheSize <= CACHE_SIZE_LIMIT) { // The file can fit inside the cache...
            AudioReference toBeAdded = new AudioReference(isInput, message);
            audioCache.addFirst(toBeAdded);
            cacheSize += file.length;
            message.setStarred(true);
        } else if (file.length > CACHE_SIZE_LIMIT) { // The file is larger than the total cache space...
            Log.d(TAG, "We will never be able to cache this - audio file larger than max cache size");
            // The reference comparison tells which of the message's arrays the file came from, so
            // the matching audio is cleared.
            if (file == message.getOutputAudio()) { // Turn off caching for this entry
                message.clearOutputAudio();
            } else if (file == message.getInputAudio()) {
                message.clearInputAudio();
            }
        } else { // The file needs to be inserted somewhere but there is no room...
            // The size check ends the loop once the list is empty. An evicted entry whose audio is
            // already null frees no bytes but still leaves the list.
            while (file.length + cacheSize > CACHE_SIZE_LIMIT && audioCache.size() > 0) {
                Log.d(TAG, "Evicting something. Cur size: " + cacheSize);
                AudioReference toRemove = audioCache.removeLast();
                if (toRemove.input && toRemove.message.getInputAudio() != null) {
                    cacheSize -= toRemove.message.getInputAudio().length;
                    toRemove.message.clearInputAudio();
                } else if (!toRemove.input && toRemove.message.getOutputAudio() != null) {
                    cacheSize -= toRemove.message.getOutputAudio().length;
                    toRemove.message.clearOutputAudio();
                }
                toRemove.message.setStarred(true);
            }
            AudioReference toBeAdded = new AudioReference(isInput, message);
            audioCache.addFirst(toBeAdded);
            cacheSize += file.length;
            message.setStarred(true);
        }
    }

    /**
     * Adds a translation message to the list.
     */
    public void addMessage(TranslationMessage message) {
        // The adapter becomes the callback even for a stale message that is then not added. The
        // append itself sends no notify call; addOrUpdateMessage does that.
        message.setCallback(this);
        Log.d(TAG, "Add Message");

        if (messages.size() > 0) {
            TranslationMessage lastMessage = messages.get(messages.size() - 1);
            // Only the current last message is checked, so at most one stale message goes per
            // call. removeMessage sends its notify calls.
            if (lastMessage.isStale()) {
                // Remove the last message if it is a stale one
                removeMessage(lastMessage);
            }
        }

        if (!message.isStale()) {
            // With inline feedback disabled, a current row is removed before the append, while it
            // still sits at messages.size(). With it enabled the row stays and shifts down one
            // index.
            if (feedback != null && !inlineFeedbackEnabled){
                removeInlineFeedback();
            }
            messages.add(message);
        }
    }


    /**
     * An index at or past the end is ignored. A negative index reaches List.set, which throws.
     */
    public void replaceMessage(TranslationMessage message, int index) {
        if (index < messages.size()) {
            messages.set(index, message);
            notifyItemChanged(index);
        }
    }

    /**
     * Shows the verification row only if inline feedback is enabled and txRefId matches the last
     * message. The feedback type becomes the row type.
     */
    public void addTranscriptionVerification(String txRefId, String feedbackType) {
        Log.d(TAG, "Add Transcription Verification Called");
        TranslationMessage lastMessage = null;

        boolean equal = false;
        // An empty list makes get(-1) throw. The empty catch leaves equal false, so nothing shows.
        try {
            lastMessage = messages.get(messages.size()-1);
            equal = Objects.equals(lastMessage.getTransactionRefId(), txRefId);
        } catch (Exception e) {
        }
        // Stored values are read back later: the language and the input position for metrics,
        // the txRefId for the feedback request.
        if (equal && lastMessage != null && inlineFeedbackEnabled){
            Log.d(TAG, "Add Transcription Verification Executed");
            boolean replacing = this.feedback != null;
            this.feedback = new InlineFeedback();
            this.feedback.setLanguage(lastMessage.getInputLanguage().getIdentifier());
            this.feedback.setTxRefId(txRefId);
            this.feedback.setFeedbackType(feedbackType);

            // Only PRIMARY ("0") and SECONDARY ("1") set an input position. Other types leave
            // it unset.
            if (lastMessage.getMessageType() == TranslationMessage.MessageType.PRIMARY) {
                this.feedback.setInputPosition("0");
            } else if (lastMessage.getMessageType() == TranslationMessage.MessageType.SECONDARY) {
                this.feedback.setInputPosition("1");
            }

            // The row sits after the messages; it takes the place of any earlier feedback row.
            if (replacing) {
                notifyItemChanged(messages.size());
            } else {
                notifyItemInserted(messages.size());
            }

            // The previous row's long timer is cancelled, so it can neither report on nor remove
            // this row. The new kind 1 timer sends timed_out if nobody answers within
            // InlineFeedback.longTimeoutMs. Its tick interval equals its duration, and onTick does
            // nothing either way.
            if (this.feedbackTimer != null) {
                this.feedbackTimer.cancel();
            }

            this.feedbackTimer = new FeedbackTimer(InlineFeedback.longTimeoutMs, InlineFeedback.longTimeoutMs, txRefId, 1);
            this.feedbackTimer.start();
        }

    }

    /**
     * Shows the question row whatever inlineFeedbackEnabled is and whichever message is last,
     * replacing a transcription row if one is present.
     */
    public void addInlineDiscreteRangeFeedback(String questionId, String question, String answer1, String answer2, String metricsPrefix, Map<String, String> metaData){
        Log.d(TAG, "Add Inline Discrete Range Feedback Called");

        boolean replacing = this.feedback != null;
        this.feedback = new InlineFeedback();
        this.feedback.setQuestionId(questionId);
        this.feedback.setQuestion(question);
        this.feedback.setAnswer1(answer1);
        this.feedback.setAnswer2(answer2);
        this.feedback.setFeedbackType(DISCRETE);
        this.feedback.setMetricsPrefix(metricsPrefix);
        this.feedback.setMetaData(metaData);

        // The row sits after the messages; it takes the place of any earlier feedback row.
        if (replacing) {
            notifyItemChanged(messages.size());
        } else {
            notifyItemInserted(messages.size());
        }

        if (this.feedbackTimer != null) {
            this.feedbackTimer.cancel();
        }

        // On timeout this row is only removed; nothing is sent to the server.
        this.feedbackTimer = new CountDownTimer(InlineFeedback.longTimeoutMs, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                removeInlineFeedback();
            }


        }.start();

    }

    /**
     * A message already in the list, by equals, is replaced in place and rebound. Otherwise it
     * goes through addMessage, and an insert is notified at the new last index. Metrics record the
     * input language, and for new messages whether input text existed ("text") or not ("audio").
     */
    public void addOrUpdateMessage(TranslationMessage message) {
        message.setCallback(this);
        Log.d(TAG, "In addOrUpdateMessage()...");
        Log.d(TAG, "Message ID: " + message.getSequenceNumber());
        Log.d(TAG, "Message State: " + message.getMessageState());
        Log.d(TAG, "Message input txt: " + message.getInputText());
        Log.d(TAG, "Message output txt: " + message.getTranslatedText());
        if (messages.contains(message)) {
            Log.d(TAG, "Updating existing message at position: " + messages.indexOf(message));
            int position = messages.indexOf(message);
            replaceMessage(message, position);
            Map<String, String> metricsMap = new HashMap<>();
            metricsMap.put("language", message.getInputLanguageCode());
            MetricsLogger.logEventWithAttributes("Conversation.Update Message", metricsMap);
            if (position >= 0) {
                notifyItemChanged(position);
            }
        } else {
            Log.d(TAG, "Adding message to end.");
            this.addMessage(message);
            Map<String, String> metricsMap = new HashMap<>();
            metricsMap.put("language", message.getInputLanguageCode());
            if (message.getInputText() == null) {
                metricsMap.put("source", "audio");
            } else {
                metricsMap.put("source", "text");
            }
            MetricsLogger.logEventWithAttributes("Conversation.Add Message", metricsMap);
            // A stale message is not appended, so only a message that joined the list is notified.
            int count = messages.size();
            if (count > 0 && !message.isStale()) {
                notifyItemInserted(count - 1);
            }
        }
    }



    /**
     * Removes every occurrence, one at a time with its own notify calls, so duplicates go too. A
     * transcription row is dropped before the last message leaves, while it still sits at
     * messages.size(). The metric is logged once, even when the message was not in the list.
     */
    public void removeMessage(TranslationMessage message) {
        while (messages.contains(message)) {
            int position = messages.indexOf(message);
            if (position == -1) break;
            if (position == messages.size() - 1) {
                if (feedback != null && Objects.equals(feedback.getFeedbackType(), TRANSCRIPTION)) {
                    removeInlineFeedback();
                }
            }
            messages.remove(position);
            deleteFromCache(new AudioReference(true, message));
            deleteFromCache(new AudioReference(false, message));
            notifyItemRemoved(position);
            notifyItemRangeChanged(position, getItemCount());
        }
        MetricsLogger.logEvent("Conversation.Delete Message");
    }



    /**
     * For a listed entry, subtracts the length of the matching audio if it is still present and
     * clears it from the message. An unlisted entry changes nothing, not even the message's audio.
     */
    public void deleteFromCache(AudioReference toBeDeleted) {
        Log.d(TAG, "### Deleting from cache");
        if (!audioCache.contains(toBeDeleted)) {
            Log.d(TAG, "Cache Deletion: The audio file does not exist in the cache");
        } else {
            audioCache.remove(toBeDeleted);
            if (toBeDeleted.input) { //toBeDeleted is inputAudio
                if (toBeDeleted.message.getInputAudio() != null) {
                    cacheSize -= toBeDeleted.message.getInputAudio().length;
                    toBeDeleted.message.clearInputAudio();
                }

            } else { //toBeDeleted is outputAudio
                if (toBeDeleted.message.getOutputAudio() != null) {
                    cacheSize -= toBeDeleted.message.getOutputAudio().length;
                    toBeDeleted.message.clearOutputAudio();
                }
            }
            toBeDeleted.message.setStarred(true);
        }
    }

    public void setInlineFeedbackEnabled(boolean enabled){
        this.inlineFeedbackEnabled = enabled;
    }
}
