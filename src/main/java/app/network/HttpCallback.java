/*
 * Receives the HttpResponse once a request task finishes, on the main thread.
 */
package app.network;

public interface HttpCallback<R> {


    public abstract void onResponse(HttpResponse<R> result);
}
