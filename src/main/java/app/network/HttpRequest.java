/*
 * Holds one call's body, relative endpoint, response class, method and callback. It has no
 * setters, and BaseRequestTask reads it.
 */
package app.network;

import com.renlevik.android.dataobjects.HttpMethod;
import com.renlevik.android.dataobjects.Marker;

public class HttpRequest<R> {
    /**
     * Null when built with the constructor that takes no body, in which case sendRequest writes
     * nothing.
     */
    private Marker body;
    private String endpoint;
    /**
     * The class Jackson parses the response JSON into.
     */
    private Class<R> responseClass;
    /**
     * Called by BaseRequestTask.onPostExecute with the finished response; it may be null.
     */
    private HttpCallback callback;
    private HttpMethod httpMethod;

    public HttpRequest(Marker body, Class<R> responseClass, String endpoint, HttpMethod httpMethod, HttpCallback cb) {
        this.body = body;
        this.endpoint = endpoint;
        this.responseClass = responseClass;
        this.callback = cb;
        this.httpMethod = httpMethod;
    }

    public HttpRequest(Class<R> responseClass, String endpoint, HttpMethod httpMethod, HttpCallback cb) {
        this.endpoint = endpoint;
        this.responseClass = responseClass;
        this.callback = cb;
        this.httpMethod = httpMethod;
    }

    public HttpCallback getCallback() {
        return callback;
    }

    public HttpMethod getHttpMethod() {
        return httpMethod;
    }

    public Marker getBody() {
        return body;
    }

    public Class<R> getResponseClass() {
        return responseClass;
    }

    public String getEndpoint() {
        return endpoint;
    }
}
