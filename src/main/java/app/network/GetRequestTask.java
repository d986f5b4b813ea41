/*
 * AsyncTask for GET requests; only the first request passed to execute is run.
 */
package app.network;

import com.renlevik.android.dataobjects.Marker;

public class GetRequestTask<R extends Marker> extends BaseRequestTask<R> {

    @Override
    protected HttpResponse<R> doInBackground(HttpRequest<R>... params) {

        if(params.length <= 0) {
            throw new RuntimeException("No request parameters passed in");
        }

        return executeRequest(params[0]);
    }
}
