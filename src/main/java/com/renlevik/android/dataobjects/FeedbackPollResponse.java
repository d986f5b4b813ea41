/*
 * Server reply to a feedback poll, holding a flag for whether feedback is requested and a
 * FeedbackEvent.
 */
package com.renlevik.android.dataobjects;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;

@JsonInclude(JsonInclude.Include.NON_NULL)
@JsonIgnoreProperties(ignoreUnknown = true)
public class FeedbackPollResponse implements Marker, Serializable{

    private static final long serialVersionUID = 1L;
	
	private FeedbackEvent feedbackEvent;
	private boolean isRequestingFeedback;

	public FeedbackEvent getFeedbackEvent()
	{
		return feedbackEvent;
	}

	/**
	 * Under Jackson's naming this is-prefixed getter and setRequestingFeedback both map to the
	 * property requestingFeedback, not isRequestingFeedback.
	 */
	public boolean isRequestingFeedback() {
		return isRequestingFeedback;
	}

	public void setFeedbackEvent(FeedbackEvent feedbackEvent) {
		this.feedbackEvent = feedbackEvent;
	}

	public void setRequestingFeedback(boolean requestingFeedback) {
		isRequestingFeedback = requestingFeedback;
	}
}
