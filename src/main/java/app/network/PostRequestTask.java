/*
 * AsyncTask for POST requests; it runs only the first request, and the POST handling comes from
 * the request's HttpMethod.
 */
package app.network;

import com.renlevik.android.dataobjects.Marker;

public class PostRequestTask<T extends Marker, R extends Marker> extends BaseRequestTask<R> {
    @Override
    protected HttpResponse<R> doInBackground(HttpRequest<R>... params) {

        if(params.length <= 0) {
            throw new RuntimeException("No request parameters passed in");
        }

        return executeRequest(params[0]);
    }
}
