/*
 * Robolectric tests of ServiceRequestHandler and ApiWebSocketClient: text translation, text to
 * speech, speech recognition followed by translation, failure replies, and the client's handling
 * of dropped or truncated replies. handler() installs a RecordingListener plus ASR and translate
 * listeners that write into the fields. Each test starts a request, waits with TestBackend.await
 * until a status appears, then asserts on the fields. Microphone.say queues speech for the
 * recorder. The VAD preference set before the request decides whether recording ends by itself or
 * by stopRecording. tearDown stops any recording still running so the next test starts clean.
 */
package app.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import androidx.preference.PreferenceManager;

import org.json.JSONException;
import org.robolectric.RuntimeEnvironment;

import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketFactory;

import app.service.request.asr.AsrRequest;
import app.service.request.asr.AsrResult;
import app.service.request.asr.AudioRequestFactory;
import app.service.request.translate.TranslateRequest;
import app.service.request.translate.TranslateResult;
import app.service.request.tts.TtsRequest;
import app.service.request.tts.TtsResult;

import com.renlevik.android.dataobjects.TranslationMessage;
import com.renlevik.android.sayhitranslate.Microphone;
import com.renlevik.android.sayhitranslate.TestBackend;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Constructor;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

/** Translation, speech and voice requests over the WebSocket, against the stand-in back end. */
@RunWith(RobolectricTestRunner.class)
public class StreamingTest {

    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Events come from other threads, hence the copy-on-write list; their order is asserted.
     */
    private final List<String> recordingEvents = new CopyOnWriteArrayList<>();
    private final AtomicReference<AsrResult> asrResult = new AtomicReference<>();
    /**
     * A list, not a single value, so tests can assert that exactly one ASR status arrived.
     */
    private final List<Integer> asrStatus = new CopyOnWriteArrayList<>();
    private final AtomicReference<TranslateResult> translateResult = new AtomicReference<>();
    /**
     * 0 means no translate reply yet; tests wait for it to become non-zero.
     */
    private final AtomicInteger translateStatus = new AtomicInteger();

    @Before
    public void setUp() {
        TestBackend.freshProcess();
        TestBackend.get();
    }

    @After
    public void tearDown() {
        // A test that fails mid-recording would otherwise leave AudioRequestFactory recording into
        // the next one. The guard skips the stop when nothing is recording.
        if (AudioRequestFactory.isRecording()) {
            AudioRequestFactory.stopRecording(false);
        }
    }

    @Test
    public void textIsTranslated() {
        handler().handleTranslateRequest(translateRequest("spa-esp"));
        TestBackend.await(() -> translateStatus.get() != 0, 30);

        assertEquals(200, translateStatus.get());
        assertEquals("hola Mundo", translateResult.get().getText());
        assertEquals("eng-usa", translateResult.get().getInputLanguage());
        assertEquals("spa-esp", translateResult.get().getOutputLanguage());
        // UUID.fromString throws on any text that is not a UUID, which fails the test.
        UUID.fromString(translateResult.get().getReferenceId()); // the back end's txRefId
    }

    @Test
    public void textIsSpoken() {
        TtsRequest request = new TtsRequest();
        request.setLanguage("eng-usa");
        request.setText("hello world");
        request.setFemaleVoice(true);
        AtomicReference<TtsResult> result = new AtomicReference<>();
        AtomicInteger status = new AtomicInteger();
        new ServiceRequestHandler().setTtsListener((r, code) -> {
            result.set(r);
            status.set(code);
        }).handleTtsRequest(request);
        TestBackend.await(() -> status.get() != 0, 30);

        assertEquals(200, status.get());
        assertEquals("eng-usa", result.get().getLanguage());
        byte[] audio = result.get().getAudio();
        assertTrue(audio.length > 1000);
        // an MP3 frame header
        assertEquals(0xff, audio[0] & 0xff);
        assertEquals(0xe0, audio[1] & 0xe0);
    }

    @Test
    public void utteranceIsRecognizedAndTranslated() throws Exception {
        // VAD is off, so the recording runs until stopRecording(true) below. The wait on
        // Microphone.heard makes sure the speech was taken in before stopping.
        setVoiceDetection(false);
        Microphone.say("hello world");
        handler().handleAsrRequest(asrRequest("eng-usa"));
        TestBackend.await(Microphone::heard, 30);
        AudioRequestFactory.stopRecording(true);
        // Translation follows recognition, so this longer wait covers both steps.
        TestBackend.await(() -> translateStatus.get() != 0, 60);

        // Exactly one ASR status, 200; a repeated callback would add a second entry.
        assertEquals(Arrays.asList(200), asrStatus);
        assertEquals("hello world", asrResult.get().getRecognizedText());
        assertEquals("eng-usa", asrResult.get().getLanguage());
        assertEquals(200, translateStatus.get());
        assertEquals("hola Mundo", translateResult.get().getText());
        // true was the inline stop, recorded as stopped inline=true between ready and cleared.
        assertEquals(Arrays.asList("ready", "stopped inline=true", "cleared"), recordingEvents);
    }

    @Test
    public void unsupportedPairGetsTheFailureReply() {
        // deu-deu is a target the back end does not pair with eng-usa. The listener gets status
        // 415 and no text.
        handler().handleTranslateRequest(translateRequest("deu-deu"));
        TestBackend.await(() -> translateStatus.get() != 0, 30);

        assertEquals(415, translateStatus.get());
    }

    @Test
    public void unreachableBackEndFailsTheCommand() throws Exception {
        // Keeps the running back end's HTTP URL but points the WebSocket at port 1 on loopback,
        // which the test expects not to open.
        TestBackend.pointAt(TestBackend.get().getHttpBaseUrl(), "ws://127.0.0.1:1");
        // a client whose socket has not been opened yet, as in a new process
        Constructor<ApiWebSocketClient> fresh = ApiWebSocketClient.class.getDeclaredConstructor();
        fresh.setAccessible(true);
        try {
            // translateText must throw a RuntimeException when the socket fails to open; returning
            // normally reaches fail().
            fresh.newInstance().translateText(translateRequest("spa-esp"), handler());
            fail("the command was sent on a socket that did not open");
        } catch (RuntimeException expected) {
            // the sender is told, and logs it
        }
    }

    @Test
    public void repliesForADroppedRequestAreDropped() throws Exception {
        ServiceRequestHandler handler = handler();
        ApiWebSocketClient client = ApiWebSocketClient.getInstance();
        // translateAudio returns the message id that later audio packets and end calls must carry.
        String messageId = client.translateAudio(asrRequest("eng-usa"), handler);
        // Microphone.speech supplies the phrase's audio bytes, which are sent straight through the
        // client with no recording.
        client.sendAudioPacket(Microphone.speech("hello world"), messageId);
        client.endAudioStream(messageId, false);
        // The client gives up on the request: it reports 1623 itself and forgets the id, while
        // the back end still answers the first endAudioData.
        client.endAudioStream(messageId, true);
        // the asrResult and the translationResult that followed, each logged as unknown
        String dropped = "Error retrieving callback for message id: " + messageId;
        // Waits until the client has logged the unknown-id message at least twice, once per late
        // reply. The filter matches the exact message text.
        TestBackend.await(() -> ShadowLog.getLogsForTag("WebSocketClient").stream().filter(l -> dropped.equals(l.msg)).count() >= 2, 60);

        // Only the client's own 1623 reached the ASR listener, and no translate status arrived,
        // because neither reply found a callback.
        assertEquals(Arrays.asList(1623), asrStatus);
        assertEquals(0, translateStatus.get());
    }

    @Test
    public void replyCutShortBeforeItsPartEndsIsDropped() throws Exception {
        // A framed reply whose part opens after its boundary line, but the stream ends before any
        // closing boundary.
        String reply = "====START\r\nmessageId: m1\r\nmessageType: translationResult\r\nmessagePayloadFormat: json\r\n"
                + "boundary: --b\r\n\r\n--b\r\n{\"messageType\":\"translationResult\"}\r\n";
        // The socket is created but never connected; processMessage only receives it as the socket
        // the reply came on.
        WebSocket socket = new WebSocketFactory().createSocket("ws://127.0.0.1:1");
        // Parsing runs on a daemon thread, so a parser left waiting for the rest of the part
        // cannot keep the JVM alive. The test allows it 10 seconds through join(10000).
        Thread reader = new Thread(() -> {
            try {
                ApiWebSocketClient.getInstance().processMessage(new ByteArrayInputStream(reply.getBytes()), socket);
            } catch (JSONException e) {
                throw new AssertionError(e);
            }
        });
        reader.setDaemon(true);
        reader.start();
        reader.join(10000);
        // The reader must have finished, dropping the cut-short reply instead of blocking on it.
        assertFalse(reader.isAlive());
    }

    @Test
    public void endOfSpeechEndsTheRecording() throws Exception {
        // VAD is on and no stopRecording call is made. The recording has to end when the speech
        // ends, which shows as stopped inline=false.
        setVoiceDetection(true);
        Microphone.say("hello world");
        handler().handleAsrRequest(asrRequest("eng-usa"));
        TestBackend.await(() -> !asrStatus.isEmpty(), 60);

        assertEquals(Arrays.asList(200), asrStatus);
        assertEquals("hello world", asrResult.get().getRecognizedText());
        assertEquals(Arrays.asList("ready", "stopped inline=false", "cleared"), recordingEvents);
    }

    /** A handler as the app sets one up, recording what reaches its listeners. */
    private ServiceRequestHandler handler() {
        // The recording listener is set through a static method of AudioRequestFactory, not on the
        // handler returned below.
        AudioRequestFactory.setListener(new AudioRequestFactory.RecordingListener() {
            @Override
            public void onRecordingReady() {
                recordingEvents.add("ready");
            }

            @Override
            public void onRecordingStopped(boolean inline) {
                recordingEvents.add("stopped inline=" + inline);
            }

            @Override
            public void clearMessage() {
                recordingEvents.add("cleared");
            }
        });
        // The setters return the handler, so the listeners chain onto one new instance.
        return new ServiceRequestHandler().setAsrListener((result, status) -> {
            asrResult.set(result);
            asrStatus.add(status);
        }).setTranslateListener((result, status, tag) -> {
            translateResult.set(result);
            translateStatus.set(status);
        });
    }

    /** "hello world" from English into the given language, as the app fills the request. */
    private static TranslateRequest translateRequest(String to) {
        TranslateRequest request = new TranslateRequest();
        request.setSourceLanguage("eng-usa");
        request.setText("hello world");
        request.setTargetLanguage(to);
        request.setMessageType(InputMode.TEXT);
        // An empty TranslationMessage is attached as the app attaches one; its contents are not
        // checked.
        request.setTranslation(new TranslationMessage());
        return request;
    }

    /** Speech in the given language to be translated into Spanish, as the app fills the request. */
    private static AsrRequest asrRequest(String language) {
        // Tap-to-talk with a Spanish target, so a recognized phrase goes on to translation.
        AsrRequest request = new AsrRequest().withLanguage(language).withTargetLanguage("spa-esp")
                .withMessageType(InputMode.TEXT).withTalkMode(ModeHolder.TalkMode.tapToTalk);
        request.setTranslation(new TranslationMessage());
        return request;
    }

    private void setVoiceDetection(boolean on) {
        // commit, unlike apply, writes the preference before returning, so the value is saved
        // before the request starts.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("VAD", on).commit();
    }
}
