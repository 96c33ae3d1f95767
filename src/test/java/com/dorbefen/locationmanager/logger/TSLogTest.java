/*
 * Exercises TSLog's upload path against a local HTTP server that records the posted body and
 * answers with a status the test can change. Each test writes entries through TSLog.logger.
 * upload() then posts them with TSLog.uploadLog and waits for the outcome that the shared recorder
 * callback puts on the queue. setUp wipes stored records with destroyLog before each test, and
 * tearDown restores level 5 so a level change does not carry into the next test.
 */
package com.dorbefen.locationmanager.logger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.dorbefen.locationmanager.adapter.BackgroundGeolocation;
import com.dorbefen.locationmanager.adapter.callback.TSCallback;
import com.dorbefen.locationmanager.data.SQLQuery;
import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TSLogTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Bounded to ten entries; add throws once the queue is full, so each test has to consume the
     * results it triggers.
     */
    private final BlockingQueue<String> results = new ArrayBlockingQueue<>(10);
    private final TSCallback recorder = new TSCallback() {
        @Override public void onSuccess() {
            results.add("success");
        }
        @Override public void onFailure(String error) {
            results.add("failure " + error);
        }
    };
    private HttpServer server;
    /**
     * Volatile because the server's handler thread reads status and writes body while the test
     * thread writes status and reads body.
     */
    private volatile int status = 200;
    private volatile String body;

    @Before
    public void setUp() throws Exception {
        // Port 0 lets the system choose a free port, which upload() reads back from getAddress()
        // to build the URL.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/log", exchange -> {
            body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            // A response length of -1 sends headers only, with no response body.
            exchange.sendResponseHeaders(status, -1);
            exchange.close();
        });
        server.start();
        // destroyLog also reports its outcome to recorder, so the queue is cleared right after to
        // leave it empty for the test.
        BackgroundGeolocation.getInstance(app).destroyLog(recorder);
        results.clear();
    }

    @After
    public void tearDown() {
        server.stop(0);
        TSLog.setLogLevel(5);
    }

    private String upload() throws InterruptedException {
        // Reset so a body left over from an earlier upload cannot satisfy a later assertion.
        body = null;
        TSLog.uploadLog(app, "http://127.0.0.1:" + server.getAddress().getPort() + "/log", SQLQuery.create(), recorder);
        // poll returns null if no callback arrives within ten seconds, which then fails the
        // equality checks.
        return results.poll(10, TimeUnit.SECONDS);
    }

    @Test
    public void uploadPostsTheRecordsOldestFirst() throws Exception {
        TSLog.logger.info("first record");
        TSLog.logger.error(TSLog.error("second record"));
        assertEquals("success", upload());
        String[] lines = body.split("\n");
        assertEquals(2, lines.length);
        assertTrue(lines[0].endsWith(" INFO first record"));
        assertTrue(lines[1].endsWith(" ERROR [ERROR] second record"));

        // After the stored records are destroyed, a new upload still reports success but posts an
        // empty body.
        BackgroundGeolocation.getInstance(app).destroyLog(recorder);
        assertEquals("success", results.take());
        assertEquals("success", upload());
        assertEquals("", body);
    }

    @Test
    public void anUploadThatIsNotAcceptedFails() throws Exception {
        status = 500;
        assertEquals("failure HTTP 500", upload());
        server.stop(0);
        // With the server stopped the connection is refused, and the failure text begins with the
        // exception's class name.
        assertTrue(upload().startsWith("failure java.net.ConnectException"));
    }

    @Test
    public void levelAndHistoryRulesKeepRecords() throws Exception {
        TSLog.setLogLevel(TSLog.LOG_LEVEL_ERROR);
        TSLog.logger.warn("dropped warning");
        TSLog.logger.error("kept error");
        TSLog.setLogLevel(5);
        Thread.sleep(5);
        // With a history of 1, the error written just before still appears in the upload, while
        // the warning was never stored because the level was ERROR.
        TSLog.setMaxHistory(1);
        upload();
        assertFalse(body.contains("dropped warning"));
        assertTrue(body.contains("kept error"));

        // With a history of 0, the older error is gone but the record written after this call is
        // uploaded.
        TSLog.setMaxHistory(0);
        TSLog.logger.debug("newer record", null);
        upload();
        assertFalse(body.contains("kept error"));
        assertTrue(body.contains("newer record"));
    }
}
