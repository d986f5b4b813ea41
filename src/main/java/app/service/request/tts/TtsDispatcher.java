/*
 * Runs text-to-speech requests one at a time on a single background thread. enqueue creates the
 * worker on its first call, starts its thread and puts the PendingRequest on the worker's queue.
 * The worker loop takes each request in arrival order and passes it, with its listener, to the
 * shared ApiWebSocketClient's synthesizeSpeech. Failures are only logged, so any result has to
 * come back through the listener.
 */
package app.service.request.tts;

import android.util.Log;

import app.broadcast.BroadcastFactory;
import app.network.ApiWebSocketClient;
import app.network.PendingRequest;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

public class TtsDispatcher {
    public interface TtsCallback
    {
        void onResult(TtsResult result, int statusCode);
    }

    public static synchronized void broadcastCompleted() {
        BroadcastFactory.sendAction("tts-completed");
    }

    /**
     * Single shared worker; it stays null until the first getWorker call creates it.
     */
    protected static TtsRequestRunnable worker;

    protected static class TtsRequestRunnable implements Runnable
    {
        protected Thread thread = null;
        protected BlockingQueue<PendingRequest> queue = new LinkedBlockingQueue<>();

        protected void submit(PendingRequest pendingRequest)
        {
            // The default LinkedBlockingQueue capacity is Integer.MAX_VALUE, so offer returns
            // false only when the queue is full, and then the request is dropped with only a log
            // line.
            if (!this.queue.offer(pendingRequest)) {
                Log.e("TtsRequestRunnable", "could not add TTS request to queue");
            }
        }

        /**
         * Each call starts a new thread on this runnable; getWorker calls it only once, right
         * after creating the worker.
         */
        protected void start() {
            this.thread = new Thread(this);
            this.thread.start();
        }

        public void run()
        {
            while (true)
            {
                PendingRequest pendingRequest;
                try {
                    // Blocks until a request arrives, so an idle worker uses no CPU.
                    pendingRequest = this.queue.take();
                } catch (InterruptedException e) {
                    Log.e("TtsRequestRunnable", "Exception occurred while waiting on request queue:\n" + e.toString());
                    // After an interrupt the loop waits on the queue again, so the thread keeps
                    // running.
                    continue;
                }
                // Every queued request is expected to wrap a TtsRequest.
                TtsRequest request = (TtsRequest)pendingRequest.getRequest();
                ApiWebSocketClient.Callback callback = pendingRequest.getListener();

                try {
                    ApiWebSocketClient.getInstance().synthesizeSpeech(request, callback);
                }
                catch (IOException ioEx)
                {
                    Log.e("TtsRequestRunnable", "URL Connection Error:\n" + ioEx.toString());
                }
                catch (Exception e)
                {
                    Log.e("TtsRequestRunnable", "Unknown exception:\n" + e.toString());
                }
            }
        }
    }

    public static synchronized void enqueue(PendingRequest pendingRequest)
    {
        getWorker().submit(pendingRequest);
    }

    /**
     * Synchronized so that two concurrent first callers cannot each create and start a worker.
     */
    protected static synchronized TtsRequestRunnable getWorker()
    {
        if (worker == null) {
            worker = new TtsRequestRunnable();
            worker.start();
        }
        return worker;
    }

}
