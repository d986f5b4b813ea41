package app.network;

/**
 * Wrapper used to link a request object with the listener to be notified of results
 */
public class PendingRequest{


    private ModeHolder request;

    /**
     * Callback that receives the results for this request. The worker reads both fields when it
     * takes the envelope off its queue.
     */
    private ApiWebSocketClient.Callback listener;

    public void setRequest(ModeHolder request){
        this.request=request;
    }

    public ModeHolder getRequest() {
        return request;
    }

    public ApiWebSocketClient.Callback getListener() {
        return listener;
    }

    public PendingRequest withRequest(ModeHolder request ){
        setRequest(request);
        return this;
    }

    public void setListener(ApiWebSocketClient.Callback listener){
        this.listener=listener;
    }

    public PendingRequest withListener(ApiWebSocketClient.Callback callback){
        setListener(callback);
        return this;
    }
}
