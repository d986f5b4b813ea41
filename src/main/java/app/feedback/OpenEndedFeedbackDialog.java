/*
 * Shows a one-question feedback dialog with a free-text answer, then sends the text to the
 * feedback endpoint under a caller-chosen feedback type and records a metrics event. The public
 * constructor packs the inputs into the fragment arguments, and onCreateDialog unpacks them into
 * fields before building the views, so a recreated dialog behaves the same. A text watcher keeps
 * OK enabled only while the answer has non-blank text. OK runs submitFeedback, which swaps to the
 * thank-you view, posts asynchronously, hides the keyboard and starts a one-second timer that
 * cancels the dialog, a timer that onDestroyView stops if the view goes first.
 */
package app.feedback;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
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
import com.renlevik.android.utils.SpanTextUtils;

import java.util.HashMap;
import java.util.Map;

public class OpenEndedFeedbackDialog extends DialogFragment {

    private String questionId;
    /**
     * Sent as the request's feedback type and included in both response log messages.
     */
    private String feedbackType;
    private String questionText;

    private View questionContainer;
    private View thankYouContainer;
    private Button okButton;
    private Button cancelButton;
    private TextView questionTextView;

    /**
     * Holds the typed answer, whose text is read both to check it and to build the submission.
     */
    private EditText answerEditText;

    private String eventPrefix;
    private Map<String, String> metaData;
    private CountDownTimer cTimer;

    /** For the framework, which recreates the dialog from its arguments. */
    public OpenEndedFeedbackDialog() {
    }

    /**
     * Inputs go into the arguments Bundle because the framework recreates the fragment with the
     * empty constructor. A null prefix becomes an empty string, and the metadata is copied into a
     * serializable HashMap.
     */
    public OpenEndedFeedbackDialog(String questionId, String questionText, String feedbackType,
                                   String eventPrefix, Map<String, String> metaData){
        Bundle args = new Bundle();
        args.putString("questionId", questionId);
        args.putString("questionText", questionText);
        args.putString("feedbackType", feedbackType);
        args.putString("eventPrefix", eventPrefix != null ? eventPrefix : "");
        args.putSerializable("metaData", metaData != null ? new HashMap<>(metaData) : null);
        setArguments(args);
    }

    private void closeDialog() {
        // Hides the soft keyboard first so it does not stay on screen after the dialog goes away.
        hideKeyboard();
        requireDialog().cancel();
    }

    private void hideKeyboard(){
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // Any view in the dialog window supplies that window's token; a flags value of 0 requests
        // no special hiding behaviour.
        imm.hideSoftInputFromWindow(questionTextView.getWindowToken(), 0);
    }

    private boolean isAnswerValid(){

        // Checked again at submit time, separately from the button state: the answer is sent only
        // if SpanTextUtils.isNotEmpty accepts the text.
        return SpanTextUtils.isNotEmpty(answerEditText.getText().toString());
    }

    private void submitFeedback() {

        //Hide views
        questionContainer.setVisibility(View.INVISIBLE);
        thankYouContainer.setVisibility(View.VISIBLE);
        okButton.setVisibility(View.GONE);
        cancelButton.setVisibility(View.GONE);
        // Fades the thank-you view to full opacity over 250 ms; it is shown even when the answer
        // is not sent.
        thankYouContainer.animate().alpha(1).setDuration(250);

        if(isAnswerValid()){
            final FeedbackSubmissionData feedbackResponseData = new FeedbackSubmissionData();
            feedbackResponseData.setDeviceId(SayHiPreferences.getOrCreateUuid());
            feedbackResponseData.setQuestionId(questionId);
            feedbackResponseData.setQuestionType(RangeType.OPEN_ENDED);
            // The raw text is sent untrimmed, so leading and trailing spaces stay in the answer.
            feedbackResponseData.setOpenEndedAnswer(answerEditText.getText().toString());
            feedbackResponseData.setMetaData(metaData);

            final SubmitFeedbackRequest submitFeedbackRequest = new SubmitFeedbackRequest()
                    .withFeedbackType(feedbackType)
                    .withFeedbackResponseData(feedbackResponseData);

            // Runs asynchronously. The callback only logs, and it catches any exception from
            // reading the response so the exception stays inside the callback.
            ApiEndpoints.postFeedback(submitFeedbackRequest, new HttpCallback<SubmitFeedbackResponse>(){
                @Override
                public void onResponse(HttpResponse<SubmitFeedbackResponse> response) {
                    try {
                        if (response.getRepsonseObject().getOk()) {
                            Log.d("OpenEndedFeedbackDialog", "Successfully sent " + feedbackType + " Feedback");
                        }
                    } catch (Exception e) {
                        Log.e("OpenEndedFeedbackDialog", "Error with " + feedbackType + " Feedback: " + e.toString());
                    }
                }
            });

            //Log it
            MetricsLogger.logEvent(eventPrefix + "Feedback." + questionId);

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

        // Runs after the timer starts, so the keyboard is hidden at once rather than after the
        // one-second wait.
        hideKeyboard();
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
        // Fields come from the arguments here so they are set even when the framework has
        // recreated the fragment through the empty constructor.
        Bundle args = requireArguments();
        questionId = args.getString("questionId");
        questionText = args.getString("questionText");
        feedbackType = args.getString("feedbackType");
        eventPrefix = args.getString("eventPrefix");
        // An unchecked cast of the HashMap the constructor stored, or null if no metadata was
        // given.
        metaData = (Map<String, String>) args.getSerializable("metaData");

        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = requireActivity().getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialog_open_end_feedback, null);

        //Get Views
        okButton = dialogLayout.findViewById(R.id.openend_feedback_ok_button);
        cancelButton = dialogLayout.findViewById(R.id.openend_feedback_cancel_button);
        questionTextView = dialogLayout.findViewById(R.id.openend_feedback_question_textView);
        questionContainer = dialogLayout.findViewById(R.id.open_end_question_container);
        thankYouContainer = dialogLayout.findViewById(R.id.open_end_thankyou_container);

        questionTextView.setText(questionText);

        //Set state
        thankYouContainer.setVisibility(View.INVISIBLE);
        questionContainer.setVisibility(View.VISIBLE);
        okButton.setVisibility(View.VISIBLE);
        // OK starts disabled and grey; only the text watcher below can enable it.
        okButton.setEnabled(false);
        okButton.setBackgroundResource(R.drawable.feedback_ok_btn_disabled);
        okButton.setTextColor(getResources().getColor(R.color.disabledWhite));
        cancelButton.setVisibility(View.VISIBLE);

        answerEditText = dialogLayout.findViewById(R.id.feedback_response_textView);
        answerEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Trimming makes whitespace-only input count as empty: three spaces leave OK
                // disabled, while a single letter enables it. Each edit re-checks the whole text,
                // so deleting everything disables OK again.
                if(s.toString().trim().length()==0){
                    okButton.setEnabled(false);
                    okButton.setBackgroundResource(R.drawable.feedback_ok_btn_disabled);
                    okButton.setTextColor(OpenEndedFeedbackDialog.this.getResources().getColor(R.color.disabledWhite));

                } else {
                    okButton.setEnabled(true);
                    okButton.setBackgroundResource(R.drawable.feedback_ok_btn);
                    okButton.setTextColor(OpenEndedFeedbackDialog.this.getResources().getColor(R.color.white));
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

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
