package bridge.smallpack;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebResourceResponse;

import bridge.swap.SwapBridge;

import com.sun.net.httpserver.HttpServer;

import demo.xkl.Page;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The small-pack downloads as the page calls them, against a game server on 127.0.0.1. */
@RunWith(RobolectricTestRunner.class)
public class SmallPackTest {
    /**
     * Ends in a space so that a success tag plus a filename, as tags() joins them, compares equal
     * to SUCCESS + path.
     */
    private static final String SUCCESS = "Native.DlownloadGameFileSuccess ";
    private static final String ALL_DONE = "Native.SpackDownloadAllSuccess";
    /**
     * Maps a request path to a response body; a path not in the map gets a 404 with no body.
     */
    private final Map<String, String> served = new HashMap<>();
    /**
     * Synchronized because the server's handler thread appends to it while the test thread reads
     * it.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    private HttpServer server;
    private String base;
    private Page page;
    private String root;
    private String cache;

    @Before
    public void startServerAndApp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            requests.add(path);
            String body = served.get(path);
            byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
            // A length of -1 tells HttpServer there is no body, which the 404 case needs since it
            // writes none.
            exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Starting the app sets SwapBridge.fileChecker and SpackBridge.component, so the two lines
        // below must follow it.
        page = new Page();
        root = SwapBridge.fileChecker.getRootDir();
        // Used like root as a prefix for game paths, so the tests count on it ending in a
        // separator.
        cache = SpackBridge.component.downloadDir;
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void downloadsAFileOnDemand() throws Exception {
        served.put("/game/a.png", "picture a");
        // The name is taken under game/, so the server sees /game/a.png and the reports name
        // game/a.png.
        page.call("SpackDownloadComponent", "addDownload", base, "a.png");
        waitFor(() -> page.tags().contains(ALL_DONE));
        assertEquals(Arrays.asList(SUCCESS + "game/a.png", ALL_DONE), page.tags());
        assertEquals("picture a", read(root + "game/a.png"));
    }

    @Test
    public void reportsAFailedDownload() throws Exception {
        // The 404 still ends the queue, so the fail report is followed by the all-done message.
        page.call("SpackDownloadComponent", "addDownload", base, "missing.png");
        waitFor(() -> page.tags().contains(ALL_DONE));
        assertEquals(Arrays.asList("Native.DlownloadGameFileFail game/missing.png", ALL_DONE), page.tags());
        assertFalse(new File(root + "game/missing.png").exists());
    }

    @Test
    public void fetchesTheRestOfTheGameAfterThePendingFiles() throws Exception {
        // The server's list has three entries, but only b.png is fetched later: c.png already sits
        // in the root and index.html is never requested.
        served.put("/game/manifest.json", "{\"game/index.html\": 1, \"game/b.png\": 1, \"game/c.png\": 1}");
        served.put("/game/d.png", "picture d");
        served.put("/cdn/game/b.png", "picture b");
        write(root + "game/c.png", "picture c");
        assertEquals("true", page.call("SpackDownloadComponent", "isWaitListEmpty"));
        // This lands at root + game/manifest.json, the path from which FileChecker.getManifest
        // reads the server's list.
        page.call("SpackDownloadComponent", "addDownload", base, "manifest.json");
        waitFor(() -> page.tags().contains(ALL_DONE));

        page.call("SpackDownloadComponent", "buildWaitList");
        assertEquals("false", page.call("SpackDownloadComponent", "isWaitListEmpty"));
        // With waiting off, resumeDownload does not start the wait list, so only d.png is
        // requested, as the check on requests shows.
        page.call("SpackDownloadComponent", "setWaitEnabled", false);
        page.call("SpackDownloadComponent", "resumeDownload");
        page.call("SpackDownloadComponent", "addDownload", base, "d.png");
        waitFor(() -> page.tags().contains(SUCCESS + "game/d.png"));
        assertEquals(Arrays.asList("/game/manifest.json", "/game/d.png"), requests);

        page.call("SpackDownloadComponent", "setWaitEnabled", true);
        // Wait-list files come from this base URL, not the one given to addDownload, hence the
        // /cdn/game/b.png request.
        page.call("SpackDownloadComponent", "setBaseUrl", base + "/cdn");
        page.call("SpackDownloadComponent", "resumeDownload");
        waitFor(() -> page.tags().size() == 5);
        // No all-done follows d.png while b.png is still waiting; it comes once b.png is done too.
        assertEquals(Arrays.asList(SUCCESS + "game/manifest.json", ALL_DONE, SUCCESS + "game/d.png",
                SUCCESS + "game/b.png", ALL_DONE), page.tags());
        assertEquals(Arrays.asList("/game/manifest.json", "/game/d.png", "/cdn/game/b.png"), requests);
        assertEquals("picture b", read(root + "game/b.png"));
    }

    @Test
    public void triesAFileTheServerLacksOncePerPass() throws Exception {
        // The server's list is written straight into the root, so no manifest download happens
        // first.
        write(root + "game/manifest.json", "{\"game/index.html\": 1, \"game/gone.png\": 1}");
        served.put("/game/d.png", "picture d");
        page.call("SpackDownloadComponent", "buildWaitList");
        page.call("SpackDownloadComponent", "setBaseUrl", base);
        page.call("SpackDownloadComponent", "resumeDownload");
        waitFor(() -> page.tags().contains("Native.DlownloadGameFileFail game/gone.png"));
        page.call("SpackDownloadComponent", "addDownload", base, "d.png");
        waitFor(() -> page.tags().contains(SUCCESS + "game/d.png"));
        // Request 0 is the failed gone.png; d.png being request 1 shows that the missing file was
        // not asked for again in this pass.
        assertEquals("/game/d.png", requests.get(1));
    }

    @Test
    public void goesOnWithTheQueueWhenACopyFails() throws Exception {
        served.put("/game/sub/a.png", "picture a");
        served.put("/game/b.png", "picture b");
        // A plain file named sub blocks the game/sub folder, so placing sub/a.png in the root
        // fails, and b.png must still arrive.
        write(root + "game/sub", "a file where the folder should be");
        page.call("SpackDownloadComponent", "addDownload", base, "sub/a.png");
        page.call("SpackDownloadComponent", "addDownload", base, "b.png");
        waitFor(() -> page.tags().contains(SUCCESS + "game/b.png"));
        assertEquals("picture b", read(root + "game/b.png"));
    }

    @Test
    public void clearDownloadsEmptiesTheCacheAndReplaysTheLists() throws Exception {
        served.put("/game/a.png", "picture a");
        page.call("SpackDownloadComponent", "addDownload", base, "a.png");
        waitFor(() -> page.tags().contains(ALL_DONE));
        assertTrue(new File(cache + "game/a.png").exists());

        page.call("SpackDownloadComponent", "clearDownloads");
        assertFalse(new File(cache + "game").exists());
        // a.png is still in the root, so resuming reports it again, with all-done, without a
        // second request to the server.
        page.call("SpackDownloadComponent", "resumeDownload");
        assertEquals(Arrays.asList(SUCCESS + "game/a.png", ALL_DONE, SUCCESS + "game/a.png", ALL_DONE), page.tags());
        assertEquals(1, requests.size());
    }

    @Test
    public void cancelKeepsARunningDownloadFromReporting() throws Exception {
        served.put("/game/a.png", "picture a");
        page.call("SpackDownloadComponent", "addDownload", base, "a.png");
        page.call("SpackDownloadComponent", "cancel");
        // The download goes on; its result reaches the main thread and is dropped there.
        waitFor(() -> requests.size() == 1);
        // The pause lets the finished download post its result; tags() then runs that work, so an
        // empty list means the result was dropped, not still pending.
        Thread.sleep(1000);
        assertTrue(page.tags().isEmpty());
        assertFalse(new File(root + "game/a.png").exists());
    }

    @Test
    public void answersAssetRequestsWithDownloadedFiles() throws Exception {
        write(root + "game/a.js", "var a = 1;");
        WebResourceResponse response = shadowOf(page.webView).getWebViewClient()
                .shouldInterceptRequest(page.webView, "file:///android_asset/game/a.js");
        assertEquals("var a = 1;", new String(response.getData().readAllBytes(), StandardCharsets.UTF_8));
        // The root holds no index.html, so the client returns null and the WebView loads the
        // packaged asset as usual.
        assertNull(shadowOf(page.webView).getWebViewClient()
                .shouldInterceptRequest(page.webView, "file:///android_asset/game/index.html"));
    }

    @Test
    public void reportsFilesInTheRootOrTheCacheWithoutDownloading() throws Exception {
        write(root + "game/r.png", "in root");
        write(cache + "game/c.png", "in cache");
        page.call("SpackDownloadComponent", "addDownload", base, "r.png");
        page.call("SpackDownloadComponent", "addDownload", base, "c.png");
        // No waitFor is needed here: both files are found locally, and tags() runs the queued
        // main-thread work that reports them.
        assertEquals(Arrays.asList(SUCCESS + "game/r.png", ALL_DONE, SUCCESS + "game/c.png", ALL_DONE), page.tags());
        assertEquals("in cache", read(root + "game/c.png"));
        assertTrue(requests.isEmpty());
    }

    @Test
    public void ignoresEmptyNamesAndRefusesNamesThatLeaveTheFolders() throws Exception {
        page.call("SpackDownloadComponent", "addDownload", "", "a.png");
        page.call("SpackDownloadComponent", "addDownload", base, "");
        assertTrue(page.tags().isEmpty());
        // A name that climbs out of game/ is refused, with no request and no file, but the queue
        // still ends with all-done.
        page.call("SpackDownloadComponent", "addDownload", base, "../../secret");
        assertEquals(Arrays.asList(ALL_DONE), page.tags());
        assertTrue(requests.isEmpty());
        assertFalse(new File(root + "../secret").exists());
        assertFalse(new File(cache + "../secret").exists());
    }

    @Test
    public void fetchesQueuedFilesInOrderPastAnEmptyEntry() throws Exception {
        for (String name : new String[] {"a", "b", "c"}) {
            served.put("/game/" + name + ".png", "picture " + name);
        }
        page.call("SpackDownloadComponent", "addDownload", base, "a.png");
        // JSONObject.NULL becomes a JSON null, which invoke passes as a Java null name; it must
        // not stall the files queued after it.
        page.call("SpackDownloadComponent", "addDownload", base, JSONObject.NULL);
        page.call("SpackDownloadComponent", "addDownload", base, "b.png");
        page.call("SpackDownloadComponent", "addDownload", base, "c.png");
        waitFor(() -> page.tags().contains(ALL_DONE));
        assertEquals(Arrays.asList("/game/a.png", "/game/b.png", "/game/c.png"), requests);
        assertEquals("picture c", read(root + "game/c.png"));
    }

    /** Runs the main thread's work until the condition holds, as download threads report to it. */
    private static void waitFor(Callable<Boolean> condition) throws Exception {
        // Ten seconds, polled every 20 ms; the assert fails the test with "timed out" once the
        // deadline passes.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(20);
        }
    }

    private static void write(String path, String text) throws Exception {
        // Parent folders are made first, so tests can write into game/ before the app has created
        // it.
        Files.createDirectories(Paths.get(path).getParent());
        Files.write(Paths.get(path), text.getBytes(StandardCharsets.UTF_8));
    }

    private static String read(String path) throws Exception {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }
}
