// Stand-in for the app's back end (for tests and local runs): the WebSocket streaming channel.
// Text translation, TTS and voice translation commands are answered in the app's framing, under
// the command's messageId, with the work done by Tools.
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

final class Streaming extends WebSocketServer {
    static final String PATH = "/v1/streaming";
    private static final Logger LOG = Logger.getLogger("backend.streaming");
    private static final int MAX_AUDIO = 16000 * 2 * 120; // two minutes of 16 kHz 16-bit mono

    /** Per connection: the voice commands waiting for audio, and the count of voice translations. */
    private static final class Conn {
        final Map<String, Voice> voices = new ConcurrentHashMap<>();
        final AtomicInteger voiceTranslations = new AtomicInteger();
    }

    private static final class Voice {
        final JsonNode command;
        final ByteArrayOutputStream pcm = new ByteArrayOutputStream();

        Voice(JsonNode command) {
            this.command = command;
        }
    }

    private final Data data;
    private final Tools tools;
    private final ExecutorService work = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "backend-streaming-work");
        t.setDaemon(true);
        return t;
    });
    final CountDownLatch started = new CountDownLatch(1);
    volatile Exception startError;

    Streaming(InetSocketAddress address, Data data, Tools tools) {
        super(address);
        this.data = data;
        this.tools = tools;
        setReuseAddr(true);
    }

    @Override
    public void onStart() {
        started.countDown();
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        String path = handshake.getResourceDescriptor();
        if (!path.split("\\?")[0].equals(PATH)) {
            conn.close(1008, "unknown path " + path);
            return;
        }
        conn.setAttachment(new Conn());
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        LOG.fine("closed " + code + " " + reason);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        if (conn == null) {
            startError = ex;
            started.countDown();
        }
        LOG.log(Level.WARNING, "websocket error", ex);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        LOG.info("ignored a text message; the protocol uses binary messages only");
    }

    /** Java-WebSocket hands over a fragmented message (binary + continuation frames) reassembled. */
    @Override
    public void onMessage(WebSocket conn, ByteBuffer bytes) {
        byte[] raw = new byte[bytes.remaining()];
        bytes.get(raw);
        Frames.Message m;
        try {
            m = Frames.parse(raw);
        } catch (IOException e) {
            LOG.warning("bad framing: " + e.getMessage());
            conn.close(1011, "bad framing");
            return;
        }
        String id = m.header("messageId"), type = m.header("messageType");
        Conn state = conn.getAttachment();
        try {
            switch (type) {
                case "beginCommand" -> command(conn, state, id, Data.JSON.readTree(m.json == null ? "" : m.json));
                case "audioData" -> {
                    Voice v = state.voices.get(id);
                    if (v == null || m.data == null) LOG.info("audioData for no pending voice command: " + id);
                    else if (v.pcm.size() + m.data.length > MAX_AUDIO) LOG.warning("audio over the limit dropped: " + id);
                    else v.pcm.writeBytes(m.data);
                }
                case "endAudioData" -> {
                    Voice v = state.voices.remove(id);
                    JsonNode end = Data.JSON.readTree(m.json == null ? "{}" : m.json);
                    if (v == null) LOG.info("endAudioData for no pending voice command: " + id);
                    else if (end.path("clientReqInvalid").asBoolean(false)) LOG.info("voice command dropped by the client: " + id);
                    else work.execute(() -> guarded(conn, id, () -> voice(conn, state, id, v)));
                }
                default -> LOG.info("ignored messageType " + type);
            }
        } catch (IOException e) {
            send(conn, id, error(400, "unreadable JSON part: " + e.getMessage()));
        }
    }

    private void command(WebSocket conn, Conn state, String id, JsonNode cmd) {
        String commandType = cmd.path("commandType").asText(), input = cmd.path("inputTypeFormat").asText();
        if (commandType.equals("translation") && input.equals("voice")) {
            state.voices.put(id, new Voice(cmd));
        } else if (commandType.equals("translation") && input.equals("text")) {
            work.execute(() -> guarded(conn, id, () -> textTranslation(conn, id, cmd)));
        } else if (commandType.equals("tts")) {
            work.execute(() -> guarded(conn, id, () -> tts(conn, id, cmd.path("inputTypeData").path("text").asText(), cmd.path("outputTypeData"), null)));
        } else {
            LOG.info("ignored command " + commandType + "/" + input);
            send(conn, id, error(400, "unsupported command " + commandType + "/" + input));
        }
    }

    private interface Job {
        void run() throws IOException;
    }

    private void guarded(WebSocket conn, String id, Job job) {
        try {
            job.run();
        } catch (Exception e) {
            LOG.log(Level.WARNING, "command " + id + " failed", e);
            send(conn, id, error(500, String.valueOf(e.getMessage())));
        }
    }

    private void textTranslation(WebSocket conn, String id, JsonNode cmd) throws IOException {
        String from = cmd.path("inputTypeData").path("language").asText();
        String text = cmd.path("inputTypeData").path("text").asText();
        if (from.equals("auto-detect") || from.equals("auto")) from = Objects.requireNonNullElse(tools.detect(text), from); // reported as inputLanguage
        JsonNode out = cmd.path("outputTypeData");
        String translated = translate(conn, id, from, out.path("language").asText(), text, UUID.randomUUID().toString());
        if (translated != null && cmd.path("outputTypeFormat").asText().equals("voice")) tts(conn, id, translated, out, null);
    }

    /** Sends translationResult; returns the translation, or null when the pair is unsupported or apertium failed. */
    private String translate(WebSocket conn, String id, String from, String to, String text, String txRefId) {
        String translated = null;
        int failure = 415;
        try {
            translated = tools.translate(from, to, text);
        } catch (IOException e) {
            LOG.log(Level.WARNING, "translation failed", e);
            failure = 500;
        }
        ObjectNode r = node("translationResult").put("ok", translated != null).put("inputLanguage", from)
                .put("outputLanguage", to).put("txRefId", txRefId).put("text", translated == null ? "" : translated);
        if (translated == null) r.put("responseCode", failure);
        send(conn, id, r);
        return translated;
    }

    /** ttsStart, binary MP3 parts, ttsEnd; only an error message when the language has no TTS. */
    private void tts(WebSocket conn, String id, String text, JsonNode out, String txRefId) throws IOException {
        String language = out.path("language").asText();
        boolean female = !out.path("gender").asText("female").equalsIgnoreCase("male");
        byte[] mp3 = text.isBlank() ? null
                : tools.speak(language, text, female, out.path("playbackRate").asDouble(1.0), out.path("sampleRate").asInt(0));
        if (mp3 == null || mp3.length == 0) {
            // The client has no failure path for TTS: a ttsEnd without audio would fail there.
            send(conn, id, error(415, "no speech synthesis for " + language + (text.isBlank() ? " (empty text)" : "")));
            return;
        }
        String ref = txRefId != null ? txRefId : UUID.randomUUID().toString();
        send(conn, id, node("ttsStart").put("language", language).put("codec", "mp3").put("txRefId", ref));
        for (int off = 0; off < mp3.length; off += 32768) {
            byte[] part = java.util.Arrays.copyOfRange(mp3, off, Math.min(mp3.length, off + 32768));
            conn.send(Frames.binary(id, part));
        }
        send(conn, id, node("ttsEnd").put("language", language).put("txRefId", ref));
    }

    private void voice(WebSocket conn, Conn state, String id, Voice v) throws IOException {
        JsonNode in = v.command.path("inputTypeData"), out = v.command.path("outputTypeData");
        String speaker = in.path("language").asText(), listener = out.path("language").asText();
        String txRefId = UUID.randomUUID().toString();
        // With useLID the speaker may use either language: recognise with the first of the two that has ASR.
        // When that is the listener's language, the direction turns round and the speech output takes the
        // voice settings the client sent for the speaker's language (inputTypeData.gender/playbackRate).
        String language = speaker;
        if (in.path("useLID").asBoolean(false) && !data.supports(speaker, "asr") && data.supports(listener, "asr")) {
            language = listener;
            listener = speaker;
            ObjectNode turned = out.isObject() ? ((ObjectNode) out).deepCopy() : Data.JSON.createObjectNode();
            turned.put("language", listener);
            for (String k : new String[] {"gender", "playbackRate"}) if (in.has(k)) turned.set(k, in.get(k));
            out = turned;
        }
        boolean pcm16k = in.path("codec").asText("pcm").equalsIgnoreCase("pcm") && in.path("bitDepth").asInt(16) == 16;
        String text;
        try {
            text = pcm16k ? tools.recognize(language, v.pcm.toByteArray(), in.path("sampleRate").asInt(16000)) : null;
        } catch (IOException e) {
            LOG.log(Level.WARNING, "speech recognition failed", e);
            send(conn, id, node("asrResult").put("ok", false).put("language", language).put("responseCode", 500).put("message", e.getMessage()));
            return;
        }
        ObjectNode asr = node("asrResult").put("ok", text != null && !text.isEmpty()).put("language", language).put("txRefId", txRefId);
        if (text == null) {
            send(conn, id, asr.put("responseCode", 415).put("message", pcm16k ? "no speech recognition for " + language : "audio must be 16-bit PCM"));
            return;
        }
        if (text.isEmpty()) {
            send(conn, id, asr.put("responseCode", 204).put("message", "no speech recognised"));
            return;
        }
        send(conn, id, asr.put("text", text));
        String translated = translate(conn, id, language, listener, text, txRefId);
        if (translated != null && out.hasNonNull("codec")) tts(conn, id, translated, out, txRefId);
        int every = data.feedback.path("verifyEveryNth").asInt(3);
        if (translated != null && every > 0 && state.voiceTranslations.incrementAndGet() % every == 0) {
            send(conn, id, node("feedbackRequest").put("feedbackType", "TranscriptionVerification").put("txRefId", txRefId));
        }
    }

    private static ObjectNode node(String messageType) {
        return Data.JSON.createObjectNode().put("messageType", messageType);
    }

    private static ObjectNode error(int code, String message) {
        return node("error").put("ok", false).put("responseCode", code).put("message", message);
    }

    private static void send(WebSocket conn, String id, JsonNode body) {
        if (conn.isOpen()) conn.send(Frames.json(id, body));
        LOG.fine(() -> "sent " + id + " " + body);
    }

    void shutdown() throws InterruptedException {
        work.shutdownNow();
        stop(1000);
    }
}
