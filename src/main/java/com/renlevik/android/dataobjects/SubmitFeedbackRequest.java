/*
 * Request body that submits a user's feedback for a transaction, with its reference id, the
 * feedback type and response data of any type. Each with-method sets a field and returns the same
 * object, so a request can be built in one chained expression. NON_EMPTY inclusion leaves out null
 * values and empty strings or collections when written.
 */
package com.renlevik.android.dataobjects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_EMPTY)
@JsonIgnoreProperties(ignoreUnknown = true)
public class SubmitFeedbackRequest implements Marker, Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * String values and a key for building response data; this class stores feedbackResponseData
     * as a plain Object and does not use these constants itself.
     */
    public static final String OK_VALUE = "ok";
    public static final String NOT_OK_VALUE = "not_ok";
    public static final String TIMED_OUT_VALUE = "timed_out";
    public static final String USER_RESPONSE_KEY = "userResponse";

    private String txRefId;
    private String feedbackType;
    private Object feedbackResponseData;

    public Object getFeedbackResponseData() {
        return feedbackResponseData;
    }

    public String getFeedbackType() {
        return feedbackType;
    }

    public String getTxRefId() {
        return txRefId;
    }

    public void setFeedbackResponseData(Object feedbackResponseData) {
        this.feedbackResponseData = feedbackResponseData;
    }

    public void setFeedbackType(String feedbackType) {
        this.feedbackType = feedbackType;
    }

    public void setTxRefId(String txRefId) {
        this.txRefId = txRefId;
    }

    public SubmitFeedbackRequest withFeedbackResponseData(Object feedbackResponseData) {
        this.feedbackResponseData = feedbackResponseData;
        return this;
    }

    public SubmitFeedbackRequest withFeedbackType(String feedbackType) {
        this.feedbackType = feedbackType;
        return this;
    }

    public SubmitFeedbackRequest withTxRefId(String txRefId) {
        this.txRefId = txRefId;
        return this;
    }
}
