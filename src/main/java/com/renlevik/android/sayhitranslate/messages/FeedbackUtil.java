/*
 * Presents a FeedbackEvent question, with its labels translated through the UI catalog. A
 * discrete-range question goes inline into the MessageAdapter when one is given, and otherwise
 * into a DiscreteFeedbackDialog. An open-ended question goes into an OpenEndedFeedbackDialog. A
 * dialog is shown after the event's delay by a CountDownTimer, and the method returns true only in
 * the inline case.
 */
package com.renlevik.android.sayhitranslate.messages;

import android.os.CountDownTimer;
import android.util.Log;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import app.feedback.DiscreteFeedbackDialog;
import app.feedback.OpenEndedFeedbackDialog;
import app.conversation.chat.MessageAdapter;
import app.metrics.MetricsLogger;

import com.renlevik.android.dataobjects.FeedbackEvent;
import com.renlevik.android.dataobjects.RangeType;
import com.renlevik.android.utils.LanguageCatalogEntry;

import java.util.Map;

public class FeedbackUtil {
    public static boolean showFeedbackPrompt(FeedbackEvent feedback, String feedbackType,
                                             String eventPrefix, LanguageCatalogEntry uiCatalog,
                                             FragmentManager fm, MessageAdapter messageAdapter,
                                             Map<String, String> metricsMetaData) {

        // Returns before the request metric is logged, so a null catalog leaves no metrics event.
        if (uiCatalog == null)
            return false;

        MetricsLogger.logEvent(eventPrefix + "Feedback.Request");
        String question = uiCatalog.getTranslation(feedback.getQuestionLabel());
        DialogFragment feedbackdialog = null;
        if (feedback.getQuestionType() == RangeType.DISCRETE_RANGE) {
            String answer1 = uiCatalog.getTranslation(feedback.getAnswerLabel1());
            String answer2 = uiCatalog.getTranslation(feedback.getAnswerLabel2());
            // If any of the three translations is missing, no prompt is built and the method
            // returns false, although the request was already logged.
            if (question != null && answer1 != null && answer2 != null) {
                if (messageAdapter != null) { // Show the feedback inline when a message adapter is available
                    messageAdapter.addInlineDiscreteRangeFeedback(feedback.getQuestionId(), question, answer1, answer2, eventPrefix, metricsMetaData);
                    return true;
                }
                feedbackdialog = new DiscreteFeedbackDialog(feedback.getQuestionId(), question, answer1, answer2, eventPrefix, metricsMetaData);
            }
        } else if (feedback.getQuestionType() == RangeType.OPEN_ENDED) {
            if (question != null) {
                feedbackdialog = new OpenEndedFeedbackDialog(feedback.getQuestionId(), question, feedbackType, eventPrefix, metricsMetaData);
            }
        }
        if (feedbackdialog != null) {
            final DialogFragment finalFeedback = feedbackdialog;
            // The delay is given in seconds, so 3 becomes 3000 ms. The 1000 ms tick interval is
            // ignored and only onFinish does any work.
            new CountDownTimer(feedback.getFeedbackPromptDelaySeconds() * 1000, 1000) {

                public void onTick(long millisUntilFinished) {
                    // not used since we aren't using the interval.
                }

                public void onFinish() {
                    // Showing can throw, for example once the FragmentManager has saved its state.
                    // The failure is only logged and the prompt is dropped.
                    try {
                        finalFeedback.show(fm, "feedback");
                    } catch (Exception e) {
                        Log.e("FeedbackUtil", "Error attempting to show feedback dialog");
                    }
                }
            }.start();
        }
        // Also returns false when a dialog was scheduled, since that dialog has not been shown
        // yet.
        return false;
    }
}
