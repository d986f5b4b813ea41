/*
 * Runs translation requests one at a time on a single background thread. enqueue creates the
 * worker and starts its thread on first use, under the class lock, and then adds the envelope to
 * an unbounded LinkedBlockingQueue. The worker blocks on take, unwraps each envelope, and calls
 * the shared web-socket client's translateText with the request and its listener.
 */
package app.service.request.translate;

import android.util.Log;

import app.network.ApiWebSocketClient;
import app.network.PendingRequest;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class TranslateService {

    protected static TranslateWorker instance;


    protected static synchronized TranslateWorker getInstance(){
        if(instance==null){
            instance=new TranslateWorker();
            instance.startThread();
        }

        return instance;



    }

    public static synchronized void enqueue(PendingRequest pending){
        getInstance().addRequest(pending);
    }

    public interface TranslateListener {
        void onTranslateResult(TranslateResult result, int responseCode, String txRefId);

    }



    protected static class TranslateWorker implements Runnable {

        protected Thread thread=null;
        protected BlockingQueue<PendingRequest> requestQueue=null;

        protected TranslateWorker(){
            requestQueue=new LinkedBlockingQueue<>();

        }


        protected void addRequest(PendingRequest req){

            boolean success=requestQueue.offer(req);
            // offer on this unbounded queue fails only at its Integer.MAX_VALUE capacity; a
            // request dropped that way is only logged.
            if(!success) Log.e("TranslateReq...Runnable","could not add TTS request to queue");
        }

        protected void startThread(){
            thread = new Thread(this);
            thread.start();
        }

        @Override
        public void run() {
            while (true) {
                try {
                    PendingRequest envelope = requestQueue.take();

                    // Every queued request must be a TranslateRequest. This cast sits outside the
                    // inner try, so any other type would end the loop and this thread.
                    TranslateRequest request=(TranslateRequest)envelope.getRequest();
                    ApiWebSocketClient.Callback listener=envelope.getListener();

                    // Errors from sending are logged and the loop moves on; the listener receives
                    // nothing from this worker about that request.
                    try {
                        ApiWebSocketClient.getInstance().translateText(request,listener);
                    }
                    catch (IOException e){
                        Log.e("TranslateReq...Runnable","URL Connection Error:\n"+e.toString());

                    }
                    catch (Exception e){
                        Log.e("TranslateReq...Runnable","Unknown exception:\n"+e.toString());
                    }



                } catch ( InterruptedException e ){
                    // An interrupt is logged and the loop waits again, so interrupting the thread
                    // does not stop it.
                    Log.e("TranslateReq...Runnable","Exception occurred while waiting on request queue:\n"+e.toString());
                }
            }
        }
    }
}
