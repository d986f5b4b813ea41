/*
 * Holds the transaction reference and feedback type taken from a feedback message; both stay null
 * when ServiceRequestHandler rejects the message with 400.
 */
package app.service.request.feedback;

public class FeedbackRequest {

    private String txRefId;

    private String feedbackType;


    public String getFeedbackType() {
        return feedbackType;
    }

    public String getTxRefId() {
        return txRefId;
    }

    public void setFeedbackType(String feedbackType){
        this.feedbackType= feedbackType;
    }
    public void setTxRefId(String txRefId){
        this.txRefId=txRefId;
    }
}
