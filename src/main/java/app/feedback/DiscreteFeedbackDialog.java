/*
 * Shows a one-question feedback dialog with a slider, then sends the slider position to the
 * feedback endpoint and records a metrics event. The public constructor packs every input into the
 * fragment arguments, and onCreateDialog unpacks them into fields before building the views, so
 * the dialog can be rebuilt from its arguments alone. The OK button stays disabled until the
 * slider moves. Pressing it runs submitFeedback, which swaps to the thank-you view, posts
 * asynchronously and starts a one-second timer that cancels the dialog.
 */
package app.feedback;

import android.app.Dialog;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import app.metrics.MetricsLogger;
import app.network.ApiEndpoints;
import app.network.HttpCallback;
import app.network.HttpResponse;

import com.renlevik.android.dataobjects.FeedbackSubmissionData;
import com.renlevik.android.dataobjects.RangeType;
import com.renlevik.android.dataobjects.SubmitFeedbackRequest;
import com.renlevik.android.dataobjects.SubmitFeedbackResponse;
import com.renlevik.android.sayhitranslate.R;
import com.renlevik.android.sayhitranslate.SayHiPreferences;

import java.util.HashMap;
import java.util.Map;

public class DiscreteFeedbackDialog extends DialogFragment {
    
    /**
     * Filled only by onCreateDialog from the arguments; used as the submitted question id and as
     * the last part of the metrics event name.
     */
    private String questionId;
    private String questionText;
    private View questionContainer;
    private View thankYouContainer;
    private Button okButton;
    private Button cancelButton;
    private TextView questionTextView;
    private SeekBar seekBar;
    private String label1Text;
    private String label2Text;
    private TextView label1View;
    private TextView label2View;
    /**
     * The constructor stores an empty string in place of null, so a null prefix passed in adds
     * nothing to the event name.
     */
    private String eventPrefix;
    /**
     * A copy of the caller's map made by the constructor; it is handed by reference to the
     * submission data and may be null.
     */
    private Map<String, String> metaData;
    /**
     * Set only once submitFeedback has run and null until then, which is why onDestroyView checks
     * it.
     */
    private CountDownTimer cTimer;

    /** For the framework, which recreates the dialog from its arguments. */
    public DiscreteFeedbackDialog() {
    }

    /**
     * Inputs go into a Bundle rather than straight into fields because the framework rebuilds the
     * fragment with the empty constructor and restores only its arguments. The metadata is copied
     * into a HashMap, which is serializable, so later changes to the caller's map do not reach the
     * dialog.
     */
    public DiscreteFeedbackDialog(String questionId, String questionText,
                                  String label1Text, String label2Text, String eventPrefix, Map<String, String> metaData) {
        Bundle args = new Bundle();
        args.putString("questionId", questionId);
        args.putString("questionText", questionText);
        args.putString("label1Text", label1Text);
        args.putString("label2Text", label2Text);
        args.putString("eventPrefix", eventPrefix != null ? eventPrefix : "");
        args.putSerializable("metaData", metaData != null ? new HashMap<>(metaData) : null);
        setArguments(args);
    }
    
    private void closeDialog() {
        // Cancelling rather than dismissing means cancel listeners and the fragment's onCancel are
        // invoked.
        requireDialog().cancel();
    }

    /**
     * Called from the OK button. The thank-you swap and the delayed close always happen, and only
     * the post and the metrics event sit behind canSubmit.
     */
    private void submitFeedback() {

        //Hide views
        questionContainer.setVisibility(View.INVISIBLE);
        thankYouContainer.setVisibility(View.VISIBLE);
        okButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        // Fades the thank-you container to full opacity over 250 ms; the close timer below runs
        // independently of this animation.
        thankYouContainer.animate().alpha(1).setDuration(250);

        // canSubmit returns true, so this branch runs on every submit.
        if(canSubmit()) {
            final FeedbackSubmissionData feedbackResponseData = new FeedbackSubmissionData();
            feedbackResponseData.setDeviceId(SayHiPreferences.getOrCreateUuid());
            feedbackResponseData.setQuestionId(questionId);
            feedbackResponseData.setQuestionType(RangeType.DISCRETE_RANGE);
            feedbackResponseData.setDiscreteRangeAnswer(seekBar.getProgress());
            feedbackResponseData.setMetaData(metaData);

            final SubmitFeedbackRequest submitFeedbackRequest = new SubmitFeedbackRequest()
                    .withFeedbackType("ImageFeedback")
                    .withFeedbackResponseData(feedbackResponseData);

            // The post is asynchronous, so the dialog may already be closed when the response
            // arrives, and the callback only logs. Any exception while reading the response is
            // caught and logged so it stays inside the callback.
            ApiEndpoints.postFeedback(submitFeedbackRequest, new HttpCallback<SubmitFeedbackResponse>(){
                @Override
                public void onResponse(HttpResponse<SubmitFeedbackResponse> response) {
                    try {
                        if (response.getRepsonseObject().getOk()) {
                            Log.d("DiscreteFeedbackDialog", "Successfully sent Image Translation Feedback");
                        }
                    } catch (Exception e) {
                        Log.e("DiscreteFeedbackDialog", "Error Image Translation Feedback: " + e.toString());
                    }
                }
            });

            //Log it
            Map<String, String> attributes = new HashMap<>();
            attributes.put("value", Integer.toString(seekBar.getProgress()));
            // For example, prefix Menu., question q1 and the slider at 3 give the event
            // Menu.Feedback.q1 with value 3.
            MetricsLogger.logEventWithAttributes(eventPrefix + "Feedback." + questionId, attributes);

        }

        //Slight wait before closing
        cTimer = new CountDownTimer(1000L, 1000L) {
            public void onTick(long millisUntilFinished) {

            }
            public void onFinish() {
                requireDialog().cancel();
            }
        };
        cTimer.start();

    }

    private boolean canSubmit() {
        return true;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The dialog is gone, so the timer that would close it must not fire.
        if (cTimer != null) {
            cTimer.cancel();
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Fields are filled here rather than in the constructor so they are also set when the
        // framework recreates the fragment through the empty constructor.
        Bundle args = requireArguments();
        questionId = args.getString("questionId");
        questionText = args.getString("questionText");
        label1Text = args.getString("label1Text");
        label2Text = args.getString("label2Text");
        eventPrefix = args.getString("eventPrefix");
        // The cast is unchecked because the Bundle returns a plain Serializable; it holds the
        // HashMap written by the constructor, or null.
        metaData = (Map<String, String>) args.getSerializable("metaData");

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialog_discrete_range_feedback, null);

        //Get Views
        okButton = dialogLayout.findViewById(R.id.discrete_feedback_ok_button);
        cancelButton = dialogLayout.findViewById(R.id.discrete_feedback_cancel_button);
        questionTextView = dialogLayout.findViewById(R.id.discret_feedback_question_textView);
        questionContainer = dialogLayout.findViewById(R.id.discret_question_container);
        thankYouContainer = dialogLayout.findViewById(R.id.discret_thankyou_container);

        questionTextView.setText(questionText);

        //Set state 
        thankYouContainer.setVisibility(View.INVISIBLE);
        questionContainer.setVisibility(View.VISIBLE);
        okButton.setVisibility(View.VISIBLE);
        // OK starts disabled and greyed out, so nothing can be submitted before the slider is
        // touched.
        okButton.setEnabled(false);
        okButton.setBackgroundResource(R.drawable.feedback_ok_btn_disabled);
        okButton.setTextColor(getResources().getColor(R.color.disabledWhite));
        cancelButton.setVisibility(View.VISIBLE);

        label1View = dialogLayout.findViewById(R.id.answer_label1_textView);
        label2View = dialogLayout.findViewById(R.id.answer_label2_textView);
        label1View.setText(label1Text);
        label2View.setText(label2Text);
        
        //Setup slider
        seekBar = dialogLayout.findViewById(R.id.discrete_feedback_seekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Any progress change, from the user or from code, enables OK, and nothing in this
                // class disables it again.
                okButton.setEnabled(true);
                okButton.setBackgroundResource(R.drawable.feedback_ok_btn);
                okButton.setTextColor(getResources().getColor(R.color.white));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        //Wire up buttons

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitFeedback();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                closeDialog();
            }
        });

        dialogBuilder.setView(dialogLayout);
        return dialogBuilder.create();
    }
}
