/*
 * Receives a parsed feedback request with a status code: 200 or 400 from ServiceRequestHandler.
 */
package app.service.request.feedback;

public interface FeedbackListener {

    void onFeedbackResult(FeedbackRequest request, int code);

}
