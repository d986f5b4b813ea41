/*
 * Runs voice requests one at a time on a single worker thread, which the first enqueue starts. For
 * each request the worker sends the voice command to get a messageId, then starts a recording
 * whose audio chunks are streamed under that id. When the recording ends, the stream is closed and
 * the RecordingListener is told. The listener, the inline flag and the worker are static, so every
 * caller shares them.
 */
package app.service.request.asr;

import android.util.Log;

import app.network.ApiWebSocketClient;
import app.network.PendingRequest;

import com.renlevik.android.audio.AudioComponentFactory;
import com.renlevik.android.audio.SpeechEndpointer;
import com.renlevik.android.audio.SpeechEndpointerFactory;
import com.renlevik.android.sayhitranslate.SayHiPreferences;

import java.util.Arrays;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The voice path on AudioComponentFactory's recorder: each queued AsrRequest is sent as a voice
 * command, then recorded (16 kHz, 16-bit mono PCM) and streamed under that command's messageId
 * until stopRecording or, with voice detection on, the end of speech. Results reach the request's
 * listener through ApiWebSocketClient; the recording's progress reaches the RecordingListener.
 */
public class AudioRequestFactory extends AudioComponentFactory {

    public interface RecordingListener {
        void onRecordingReady();

        /**
         * Called when a recording has ended; inline is the value given to stopRecording, false
         * when the end of speech ended it.
         */
        void onRecordingStopped(boolean inline);

        void clearMessage();
    }

    public interface ProgressCallback {
        void onResult(AsrResult result, int status);
    }

    /**
     * Read once per request when its recording starts, so a listener set later only applies to the
     * next request.
     */
    protected static RecordingListener listener;
    /**
     * Written by stopRecording and reset by the worker before each recording; onClip reports
     * whatever it holds when the recording ends.
     */
    protected static boolean inline;
    /**
     * Created lazily inside the synchronized enqueue, so concurrent first calls still start only
     * one thread.
     */
    protected static AsrWorker worker;

    public static void setListener(RecordingListener recordingListener) {
        listener = recordingListener;
    }

    public static synchronized void enqueue(PendingRequest pending) {
        if (worker == null) {
            worker = new AsrWorker();
            new Thread(worker).start();
        }
        // The queue is unbounded, so offer never blocks or refuses; the request waits until the
        // worker takes it.
        worker.queue.offer(pending);
    }

    public static void stopRecording(boolean inline) {
        // Set before interruptRecording so the stop callback reads this value instead of the false
        // the worker reset.
        AudioRequestFactory.inline = inline;
        interruptRecording();
    }

    /**
     * Sends each request's voice command and starts its recording, one request at a time in FIFO
     * order; the recorder's thread streams the audio and ends the stream.
     */
    protected static class AsrWorker implements Runnable {
        protected BlockingQueue<PendingRequest> queue = new LinkedBlockingQueue<>();

        @Override
        public void run() {
            // The loop never exits. A failure for one request, including an interrupted take, is
            // logged and the next request is taken.
            while (true) {
                try {
                    PendingRequest pending = queue.take();
                    // The cast expects every queued request to be an AsrRequest; a failing cast
                    // lands in the outer catch and no recording starts.
                    final String messageId = ApiWebSocketClient.getInstance().translateAudio((AsrRequest) pending.getRequest(), pending.getListener());
                    // A fresh endpointer for each request when voice detection is on; null means
                    // only stopRecording ends the recording.
                    final SpeechEndpointer endpointer = SayHiPreferences.isVadEnabled() ? new SpeechEndpointerFactory().create() : null;
                    final RecordingListener recordingListener = listener;

                    // Cleared so a stop flag left from the previous recording is not reported for
                    // this one.
                    inline = false;
                    record(new AudioClip().withListener(new AudioDataListener() {
                        @Override
                        public void onAudioData(byte[] audioData, int offset, int length) {
                            // Copies just length bytes from offset, so the packet and the
                            // endpointer see only this chunk.
                            byte[] packet = Arrays.copyOfRange(audioData, offset, offset + length);
                            try {
                                ApiWebSocketClient.getInstance().sendAudioPacket(packet, messageId);
                                // The packet is sent before it is classified, so the chunk in
                                // which speech ends is still streamed.
                                if (endpointer != null && endpointer.classify(packet, length) == SpeechEndpointer.EndpointState.ENDPOINTED) {
                                    Log.d("AudioRequestFactory", "End of speech");
                                    interruptRecording();
                                }
                            } catch (Exception e) {
                                Log.e("AudioRequestFactory", "Could not stream audio", e);
                            }
                        }
                    }), new AudioClipListener() {
                        @Override
                        public void onClip(AudioClip audioClip, boolean endOfSpeech) {
                            try {
                                // Ends the stream under this request's messageId; the endpointer
                                // is released here because each recording creates its own.
                                ApiWebSocketClient.getInstance().endAudioStream(messageId, false);
                                if (endpointer != null) {
                                    endpointer.destroy();
                                }
                            } catch (Exception e) {
                                Log.e("AudioRequestFactory", "Could not end the audio stream", e);
                            }

                            if (recordingListener != null) {
                                // onRecordingStopped comes before clearMessage; both go to the
                                // listener captured when this recording began.
                                recordingListener.onRecordingStopped(inline);
                                recordingListener.clearMessage();
                            }
                        }
                    });

                    if (recordingListener != null) {
                        recordingListener.onRecordingReady();
                    }
                } catch (Exception e) {
                    Log.e("AudioRequestFactory", "Could not start the voice request", e);
                }
            }
        }
    }
}
