// Stand-in for the app's back end (for tests and local runs): the HTTP JSON API under /service
// and the WebSocket streaming channel, both bound to 127.0.0.1 only.
package backend;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public final class StandInBackend {
    private static final Logger LOG = Logger.getLogger("backend.http");
    private static final String HOST = "127.0.0.1";

    private final Data data;
    private final HttpServer http;
    private final ExecutorService httpThreads;
    private final Streaming streaming;
    private final List<JsonNode> feedback = new CopyOnWriteArrayList<>();
    private final Map<String, Integer> polls = new ConcurrentHashMap<>();
    private final Set<String> answered = ConcurrentHashMap.newKeySet(); // deviceId/questionId
    // Set by tests in place of the data's versions and the mode status's date; null: as at start.
    private volatile String minimumVersion, latestVersion, deprecationDate;

    private StandInBackend(int httpPort, int wsPort) throws IOException {
        data = new Data();
        InetAddress loopback = InetAddress.getByName(HOST);
        streaming = new Streaming(new InetSocketAddress(loopback, wsPort), data, new Tools(data));
        streaming.start();
        try {
            if (!streaming.started.await(10, TimeUnit.SECONDS) || streaming.startError != null) {
                throw new IOException("WebSocket server did not start", streaming.startError);
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException("interrupted while starting", e);
        }
        try {
            http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 0);
        } catch (IOException e) {
            stopQuietly(streaming);
            throw e;
        }
        httpThreads = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "backend-http");
            t.setDaemon(true);
            return t;
        });
        http.setExecutor(httpThreads);
        http.createContext("/", this::handle);
        http.start();
    }

    public static StandInBackend start() throws IOException {
        return start(0, 0);
    }

    public static StandInBackend start(int httpPort, int wsPort) throws IOException {
        return new StandInBackend(httpPort, wsPort);
    }

    public String getHttpBaseUrl() {
        return "http://" + HOST + ":" + http.getAddress().getPort() + "/service";
    }

    public String getWebSocketUrl() {
        return "ws://" + HOST + ":" + streaming.getPort() + Streaming.PATH;
    }

    /**
     * Makes the version check compare with these versions and the mode status give this date
     * (yyyy-MM-dd); a null keeps the data's version or the date a year ahead.
     */
    public void setAnswers(String minimumVersion, String latestVersion, String deprecationDate) {
        this.minimumVersion = minimumVersion;
        this.latestVersion = latestVersion;
        this.deprecationDate = deprecationDate;
    }

    /** Bodies posted to /v2/feedback, in arrival order. */
    public List<JsonNode> getReceivedFeedback() {
        return new ArrayList<>(feedback);
    }

    public void stop() {
        http.stop(0);
        httpThreads.shutdownNow();
        stopQuietly(streaming);
    }

    private static void stopQuietly(Streaming s) {
        try {
            s.shutdown();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void main(String[] args) throws Exception {
        int httpPort = args.length > 0 ? Integer.parseInt(args[0]) : 0;
        int wsPort = args.length > 1 ? Integer.parseInt(args[1]) : 0;
        StandInBackend backend = start(httpPort, wsPort);
        System.out.println(backend.getHttpBaseUrl());
        System.out.println(backend.getWebSocketUrl());
        System.out.flush();
        Runtime.getRuntime().addShutdownHook(new Thread(backend::stop));
        new CountDownLatch(1).await();
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            String endpoint = path.startsWith("/service/") ? path.substring("/service".length()) : "";
            String method = ex.getRequestMethod();
            byte[] body = ex.getRequestBody().readAllBytes();
            String expected = switch (endpoint) {
                case "/v2/languages", "/v2/banners", "/v2/modeStatus" -> "GET";
                case "/v2/clientVersionCheck", "/v2/feedbackPoll", "/v2/feedback" -> "POST";
                default -> null;
            };
            if (expected == null) {
                reply(ex, 404, error("no such endpoint: " + path));
            } else if (!expected.equals(method)) {
                ex.getResponseHeaders().set("Allow", expected);
                reply(ex, 405, error(method + " not allowed on " + endpoint));
            } else {
                JsonNode req = body.length == 0 ? null : parse(body);
                switch (endpoint) {
                    case "/v2/languages" -> reply(ex, 200, data.catalog);
                    case "/v2/banners" -> reply(ex, 200, data.banners);
                    case "/v2/modeStatus" -> reply(ex, 200, Data.JSON.createObjectNode()
                            .put("deprecationDate", deprecationDate())
                            .put("imageModeEnabled", true).put("conversationModeEnabled", true));
                    case "/v2/clientVersionCheck" -> versionCheck(ex, req);
                    case "/v2/feedbackPoll" -> feedbackPoll(ex, req);
                    default -> submitFeedback(ex, req);
                }
            }
        } catch (Exception e) {
            LOG.log(Level.WARNING, "HTTP handler failed", e);
            if (ex.getResponseCode() == -1) reply(ex, 500, error(String.valueOf(e.getMessage())));
        } finally {
            ex.close();
        }
    }

    private void versionCheck(HttpExchange ex, JsonNode req) throws IOException {
        if (req == null) {
            reply(ex, 400, error("body must be a JSON object"));
            return;
        }
        String app = req.path("appVersion").asText("").trim();
        boolean known = !app.isEmpty();
        String minimum = minimumVersion != null ? minimumVersion : data.versions.path("minimum").asText("0");
        String latest = latestVersion != null ? latestVersion : data.versions.path("latest").asText("0");
        ObjectNode r = Data.JSON.createObjectNode()
                .put("isDeprecated", known && Data.compareVersions(app, minimum) < 0)
                .put("isUpdateAvailable", known && Data.compareVersions(app, latest) < 0)
                .put("isLocalyticsDataLoggingEnabled", false)
                .put("clientIPAddress", ex.getRemoteAddress().getAddress().getHostAddress())
                .put("languageVersion", data.catalogVersion())
                .put("deprecationDate", deprecationDate());
        reply(ex, 200, r);
    }

    private void feedbackPoll(HttpExchange ex, JsonNode req) throws IOException {
        String device = req == null ? "" : req.path("deviceId").asText("").trim();
        if (device.isEmpty()) {
            reply(ex, 400, Data.JSON.createObjectNode().put("requestingFeedback", false).put("error", "deviceId missing"));
            return;
        }
        int count = polls.merge(device, 1, Integer::sum);
        JsonNode question = null;
        for (JsonNode q : data.feedback.path("questions").path(req.path("eventType").asText())) {
            if (question == null && !answered.contains(device + "/" + q.path("questionId").asText())) question = q;
        }
        boolean ask = count >= data.feedback.path("minPolls").asInt(2) && question != null;
        ObjectNode r = Data.JSON.createObjectNode().put("requestingFeedback", ask);
        if (ask) {
            ObjectNode event = r.putObject("feedbackEvent");
            event.setAll((ObjectNode) question);
            event.put("transactionRefId", UUID.randomUUID().toString())
                    .put("feedbackPromptDelaySeconds", data.feedback.path("feedbackPromptDelaySeconds").asInt(0));
        }
        reply(ex, 200, r);
    }

    private void submitFeedback(HttpExchange ex, JsonNode req) throws IOException {
        if (req == null || req.path("feedbackType").asText("").isEmpty()) {
            reply(ex, 400, Data.JSON.createObjectNode().put("ok", false));
            return;
        }
        feedback.add(req);
        JsonNode answer = req.path("feedbackResponseData");
        if (!answer.path("deviceId").asText("").isEmpty()) answered.add(answer.path("deviceId").asText() + "/" + answer.path("questionId").asText());
        reply(ex, 200, Data.JSON.createObjectNode().put("ok", true));
    }

    private String deprecationDate() {
        String date = deprecationDate;
        return date != null ? date : LocalDate.now().plusYears(1).toString(); // yyyy-MM-dd
    }

    /** The body as a JSON object, or null when it is not one. */
    private static JsonNode parse(byte[] body) {
        try {
            JsonNode n = Data.JSON.readTree(new String(body, StandardCharsets.UTF_8));
            return n != null && n.isObject() ? n : null;
        } catch (IOException e) {
            return null;
        }
    }

    private static JsonNode error(String message) {
        return Data.JSON.createObjectNode().put("error", message);
    }

    private static void reply(HttpExchange ex, int status, JsonNode body) throws IOException {
        byte[] bytes = Data.JSON.writeValueAsBytes(body);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
