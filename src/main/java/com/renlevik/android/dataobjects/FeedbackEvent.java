/*
 * Describes a feedback prompt from the server for one transaction. It gives the prompt type and
 * the delay before prompting, the question with its id, label and RangeType, and two answer
 * labels. It is a data bean with getters and setters only; Jackson reads and writes it, leaving
 * out nulls and skipping unknown properties.
 */
package com.renlevik.android.dataobjects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class FeedbackEvent implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Known values for feedbackType; the field itself is a free string, so other values are not
     * rejected.
     */
    public static final String TranscriptionVerificationFeedbackType = "TranscriptionVerification";
    public static final String ConversationFeedbackType = "ConversationFeedback";
    public static final String ImageFeedbackType = "ImageFeedback";

    /**
     * Stored as txRefId but exposed through getTransactionRefId and setTransactionRefId, so under
     * Jackson's default naming the JSON property is transactionRefId.
     */
    private String txRefId;
    /**
     * A plain int, so it reads 0 when the JSON omits it.
     */
    private int feedbackPromptDelaySeconds;
    private String feedbackType;
    private String questionId;
    private String questionLabel;
    private String answerLabel1;
    private String answerLabel2;
    private RangeType questionType;

    public String getAnswerLabel1() {
        return answerLabel1;
    }

    public String getAnswerLabel2() {
        return answerLabel2;
    }

    public int getFeedbackPromptDelaySeconds() {
        return feedbackPromptDelaySeconds;
    }

    public String getFeedbackType() {
        return feedbackType;
    }

    public String getQuestionId() {
        return questionId;
    }

    public String getQuestionLabel() {
        return questionLabel;
    }

    public RangeType getQuestionType() {
        return questionType;
    }

    public String getTransactionRefId() {
        return txRefId;
    }

    public void setAnswerLabel1(String answerLabel1) {
        this.answerLabel1 = answerLabel1;
    }

    public void setAnswerLabel2(String answerLabel2) {
        this.answerLabel2 = answerLabel2;
    }

    public void setFeedbackPromptDelaySeconds(int feedbackPromptDelaySeconds) {
        this.feedbackPromptDelaySeconds = feedbackPromptDelaySeconds;
    }

    public void setFeedbackType(String feedbackType) {
        this.feedbackType = feedbackType;
    }

    public void setQuestionId(String questionId) {
        this.questionId = questionId;
    }

    public void setQuestionLabel(String questionLabel) {
        this.questionLabel = questionLabel;
    }

    public void setQuestionType(RangeType feedbackQuestionType) {
        this.questionType = feedbackQuestionType;
    }

    public void setTransactionRefId(String transactionRefId) {
        this.txRefId = transactionRefId;
    }
}
