/*
 * Robolectric tests of the DownPathFile interface. JS sends a JSON map from relative path to
 * version; native downloads the files into the preload folder and reports patchDownProgress and
 * patchDownComplete on sentToJs. A local HttpServer answers every request, and each test drives
 * the runtime through the helpers in MainActivityTest. The server's reply body is the request URI
 * itself, so a written file shows which URL produced it.
 */
package com.fenrono.wgzz;

import static com.fenrono.wgzz.MainActivityTest.runtime;
import static com.fenrono.wgzz.MainActivityTest.sent;
import static com.fenrono.wgzz.MainActivityTest.start;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.egret.egretnativeandroid.EgretNativeAndroid;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PatchHandlerTest {
    private HttpServer server;
    /**
     * The list is synchronized because the handler adds to it on server threads while the test
     * thread reads it.
     */
    private final List<String> requested = Collections.synchronizedList(new ArrayList<String>());

    //资源服务器：GameConfig.ResUrl 经代理到本机，回答所请求的地址，missing 回答404
    @Before
    public void startResourceServer() throws Exception {
        // Port 0 lets the system pick a free port, which is then passed on as the proxy port.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws java.io.IOException {
                String url = exchange.getRequestURI().toString();
                requested.add(url);
                if (url.contains("broken")) {
                    // Closing without sending headers makes the client see a network error rather
                    // than an HTTP status.
                    exchange.close();
                    return;
                }
                byte[] body = url.getBytes(StandardCharsets.UTF_8);
                exchange.sendResponseHeaders(url.contains("missing") ? 404 : 200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
        // These JVM-wide properties are honoured by Java's built-in HTTP client, so plain-http
        // requests reach this server; they are cleared in stopResourceServer.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + server.getAddress().getPort());
    }

    @After
    public void stopResourceServer() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        server.stop(0);
        PatchHandler.getInstance().deleteFile(new File(GameConfig.PreloadPath));
    }

    @Test
    public void downloadsPatchFilesIntoPreloadFolder() throws Exception {
        EgretNativeAndroid runtime = runtime(start().get());
        // Worked example: of the four entries, "../x.json" is never requested and missing.json
        // gets a 404. That leaves three requests, progress reports with current 1, 3 and 4 out of
        // total 4, then completion.
        runtime.callFromJs("DownPathFile",
                "{\"resource/a.json\":3,\"../x.json\":1,\"resource/missing.json\":2,\"resource/patchCfg.json\":4}");

        List<Integer> progress = new ArrayList<Integer>();
        String[] message;
        // Progress messages are read until the first other message, which must be
        // patchDownComplete.
        while ((message = sent(runtime))[0].equals("patchDownProgress")) {
            JSONObject json = new JSONObject(message[1]);
            assertEquals(4, json.getInt("total"));
            progress.add(json.getInt("current"));
        }
        assertEquals("patchDownComplete", message[0]);
        assertEquals(List.of(1, 3, 4), progress);

        String preloadDir = PatchHandler.getInstance().getPreloadDir();
        // The body shows that the version goes into the URL as the query v, here v=3.
        assertEquals(GameConfig.ResUrl + "resource/a.json?v=3",
                new String(Files.readAllBytes(new File(preloadDir + "resource/a.json").toPath()), StandardCharsets.UTF_8));
        assertTrue(new File(preloadDir + "resource/patchCfg.json").exists());
        assertFalse(new File(preloadDir + "resource/missing.json").exists());
        // No temp folder may remain after completion.
        assertFalse(new File(preloadDir + "temp").exists());
        assertEquals(3, requested.size());
    }

    @Test
    public void networkErrorCompletesWithoutApplyingThePatch() throws Exception {
        EgretNativeAndroid runtime = runtime(start().get());
        runtime.callFromJs("DownPathFile", "{\"resource/broken.json\":1,\"resource/patchCfg.json\":4}");
        assertEquals("patchDownComplete", sent(runtime)[0]);
        assertFalse(new File(PatchHandler.getInstance().getPreloadDir() + "resource/patchCfg.json").exists());
    }

    @Test
    public void nothingToDownloadCompletesAtOnce() throws Exception {
        EgretNativeAndroid runtime = runtime(start().get());
        for (String list : new String[]{"{}", "not json"}) {
            runtime.callFromJs("DownPathFile", list);
            // poll() does not wait, so the completion must already be queued when callFromJs
            // returns, for both an empty map and text that is not JSON.
            assertEquals("patchDownComplete", runtime.sentToJs.poll()[0]);
        }
        assertTrue(requested.isEmpty());
    }
}
