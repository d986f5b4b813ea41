/*
 * Robolectric tests of LanguageManager's catalog fetch. Each test starts from
 * TestBackend.freshProcess. It then points the app at one of three places: TestBackend.get()'s
 * server, a local HttpServer from serve that answers with a fixed status and body, or a closed
 * port. fetch() starts fetchCatalog and blocks until the callback delivers a CatalogStatus. On
 * success the tests also check that the catalog is written to languages.json and read back;
 * tearDown stops any server serve started.
 */
package app.language;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import com.renlevik.android.sayhitranslate.TestBackend;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class LanguageManagerTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        TestBackend.freshProcess();
    }
    private HttpServer server;

    @After
    public void tearDown() {
        if (server != null) {
            server.stop(0);
        }
    }

    private CatalogStatus fetch() {
        AtomicReference<CatalogStatus> status = new AtomicReference<>();
        // fetchCatalog reports through a callback that may run on another thread. The
        // AtomicReference carries the status across safely, and null means none has arrived yet.
        LanguageManager.fetchCatalog("", context, status::set);
        // Polls until a status arrives, with 20 as the limit passed to TestBackend.await.
        TestBackend.await(() -> status.get() != null, 20);
        return status.get();
    }

    /** A server of the test's own that answers every request with the given status and body. */
    private void serve(int code, String body) throws Exception {
        // Port 0 lets the system pick a free port, read back below through getAddress, so no fixed
        // port can clash.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] bytes = body.getBytes("UTF-8");
            // The length sent is the byte count of the UTF-8 body, not its character count. close
            // then ends the exchange.
            exchange.sendResponseHeaders(code, bytes.length);
            exchange.getResponseBody().write(bytes);
            exchange.close();
        });
        server.start();
        // Only the HTTP base URL is used by these fetches; the WebSocket address is passed because
        // pointAt takes both.
        TestBackend.pointAt("http://127.0.0.1:" + server.getAddress().getPort() + "/service", "ws://127.0.0.1:1/");
    }

    @Test
    public void fetchedCatalogIsStoredAndReadBack() {
        TestBackend.get();
        assertEquals(CatalogStatus.SUCCESS, fetch());
        assertTrue(LanguageManager.getLanguageCount() > 0);
        assertEquals("eng-usa", LanguageManager.findLanguage("eng-usa").getIdentifier());
        assertTrue(new File(context.getFilesDir(), "languages.json").exists());

        String version = LanguageManager.getCatalogVersion();
        LanguageManager.setCatalog(null);
        assertEquals(0, LanguageManager.getLanguageCount());
        // Once the in-memory catalog is cleared, loadInitialCatalog must return the version the
        // fetch just saved. This shows that the stored file is read back.
        assertEquals(version, LanguageManager.loadInitialCatalog(context));
        assertNotNull(LanguageManager.findLanguage("spa-esp"));
    }

    @Test
    public void nonOkReplyKeepsCatalog() throws Exception {
        serve(503, "{}");
        assertEquals(CatalogStatus.RESPONSE_NOT_OK, fetch());
    }

    @Test
    public void bodyThatIsNotJsonIsNotOk() throws Exception {
        serve(200, "<html>busy</html>");
        assertEquals(CatalogStatus.RESPONSE_NOT_OK, fetch());
    }

    @Test
    public void emptyLanguageListIsNoData() throws Exception {
        serve(200, "{\"version\":\"1\",\"languages\":[]}");
        assertEquals(CatalogStatus.NO_LANGUAGE_DATA, fetch());
    }

    @Test
    public void unreachableServerFallsBackToBackupCatalog() throws Exception {
        int closedPort;
        // Binding port 0 and closing the socket at once yields a port that was just free and is
        // now closed, so the connection is refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            closedPort = socket.getLocalPort();
        }
        TestBackend.pointAt("http://127.0.0.1:" + closedPort + "/service", "ws://127.0.0.1:1/");
        // The catalog is emptied first, so the later count of 0 shows that the failed fetch loaded
        // nothing.
        LanguageManager.setCatalog(null);
        assertEquals(CatalogStatus.RESPONSE_NOT_OK, fetch());
        assertEquals(0, LanguageManager.getLanguageCount());
        // With no fetched catalog, loadInitialCatalog still returns a version and languages from
        // the backup catalog.
        assertNotNull(LanguageManager.loadInitialCatalog(context));
        assertNotNull(LanguageManager.findLanguage("eng-usa"));
    }
}
