package com.melrinia.pc_banking.engine;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Starts PcBankingServer once per test run, as the program does, in the install folder that the
 * build laid out (target/it-root), and sends requests the way the page does: Offline-TID and
 * Offline-RID headers, JSON bodies.
 */
public final class TestServer {

    public static final String TAB = "test-tab";

    private static final AtomicLong RID = new AtomicLong();
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    private static boolean started;

    private TestServer() {
    }

    public static synchronized String url() throws Exception {
        if (!started) {
            PcBankingServer.main(new String[0]);
            started = true;
            // the first request with RID 1 binds the server to this tab
            send("GET", "/index.html", null, TAB);
        }
        return PcBankingServer.getHost() + ":" + PcBankingServer.getPort();
    }

    /** A service call: POST to /protected/services/&lt;path&gt; with a JSON body. */
    public static HttpResponse<String> service(String path, String json) throws Exception {
        return send("POST", "/protected/services" + path, json, TAB);
    }

    public static HttpResponse<String> send(String method, String path, String body, String tab) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url() + path))
                .header("Content-Type", "application/json; charset=UTF-8")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
        if (tab != null) {
            request.header("Offline-TID", tab).header("Offline-RID", Long.toString(RID.incrementAndGet()));
        }
        try {
            return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(path, e);
        }
    }
}
