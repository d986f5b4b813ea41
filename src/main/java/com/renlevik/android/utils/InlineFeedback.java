/*
 * Mutable data holder with no logic: every field starts null, setters store exactly what they get
 * without checks, and getters hand it back. The two timeout constants give 5 and 15 seconds, so an
 * unanswered row lasts three times as long as an answered one.
 */
package com.renlevik.android.utils;

import java.util.Map;

/**
 * Holder for the one feedback row MessageAdapter shows under the last message: a transcription
 * check (transaction ref id, language, input position) or a discrete-range question (question id
 * and text, answer labels, metrics prefix, metadata).
 */
public class InlineFeedback {

    /** How long a row stays after it was answered, in CountDownTimer milliseconds. */
    public static final long shortTimeoutMs = 5000L;
    /** How long an unanswered row stays, in CountDownTimer milliseconds. */
    public static final long longTimeoutMs = 15000L;

    private String txRefId;
    /**
     * Nothing in this class links feedbackType to which other fields are filled, so readers must
     * check for null themselves.
     */
    private String feedbackType;
    private String language;
    /**
     * Kept as a string; it is never parsed into a number here.
     */
    private String inputPosition;
    private String question;
    private String answer1;
    private String answer2;
    /**
     * The question fields and the transcription fields can both be set at once; setting one group
     * never clears the other.
     */
    private String questionId;
    private String metricsPrefix;
    /**
     * Stored and returned as the same map reference, so later changes made by the caller show
     * through the getter.
     */
    private Map<String, String> metaData;

    public String getTxRefId() {
        return txRefId;
    }

    public void setTxRefId(String txRefId) {
        this.txRefId = txRefId;
    }

    public String getFeedbackType() {
        return feedbackType;
    }

    public void setFeedbackType(String feedbackType) {
        this.feedbackType = feedbackType;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public String getInputPosition() {
        return inputPosition;
    }

    public void setInputPosition(String inputPosition) {
        this.inputPosition = inputPosition;
    }

    public String getQuestion() {
        return question;
    }

    public void setQuestion(String question) {
        this.question = question;
    }

    public String getAnswer1() {
        return answer1;
    }

    public void setAnswer1(String answer1) {
        this.answer1 = answer1;
    }

    public String getAnswer2() {
        return answer2;
    }

    public void setAnswer2(String answer2) {
        this.answer2 = answer2;
    }

    public String getQuestionId() {
        return questionId;
    }

    public void setQuestionId(String questionId) {
        this.questionId = questionId;
    }

    public String getMetricsPrefix() {
        return metricsPrefix;
    }

    public void setMetricsPrefix(String metricsPrefix) {
        this.metricsPrefix = metricsPrefix;
    }

    public Map<String, String> getMetaData() {
        return metaData;
    }

    public void setMetaData(Map<String, String> metaData) {
        this.metaData = metaData;
    }
}
