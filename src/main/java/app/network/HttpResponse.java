/*
 * Result holder filled by BaseRequestTask.sendRequest with the status code, message, parsed object
 * and any exception. Callers check isOk before reading the object.
 */
package app.network;

import java.net.HttpURLConnection;

public class HttpResponse<R> {
    /**
     * Set to -1 when no status was received.
     */
    private int _statusCode;

    public Exception getConnectionException() {
        return _connectionException;
    }

    public R getRepsonseObject() {
        return _repsonseObject;
    }

    public int getResponseCode() {

        return _statusCode;
    }

    public String getResponseMessage() {
        return _responseMessage;
    }

    /**
     * Only exactly 200 with a parsed body counts as OK; for example, 201, 204 or a 200 whose
     * body is not JSON return false.
     */
    public boolean isOk() {
        return HttpURLConnection.HTTP_OK == getResponseCode() && _connectionException == null;
    }

    private String _responseMessage;
    /**
     * Null whenever the body was not parsed.
     */
    private R _repsonseObject;
    /**
     * Non-null whenever any step failed, including a 200 whose body could not be read or parsed.
     */
    private Exception _connectionException;

    public void setConnectionException(Exception exc) {
        _connectionException = exc;
    }

    public void setRepsonseObject(R object) {
        _repsonseObject = object;
    }

    public void setResponseCode(int code) {
        _statusCode = code;
    }

    public void setResponseMessage(String message) {
        _responseMessage = message;
    }
}
