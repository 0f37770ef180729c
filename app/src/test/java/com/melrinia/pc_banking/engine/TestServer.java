/*
 * Runs the program's server inside the test JVM and gives tests one way to reach it. url() starts
 * the server on first use and returns its address, and every other helper goes through url(), so
 * whichever call comes first starts it. send adds the Offline-TID header and a fresh, process-wide
 * increasing Offline-RID to each request, and service and installFirmware build on it.
 * installFirmware reads the firmware index and files through webFile, which sends no Offline
 * headers and undoes any Content-Encoding, then posts them all in one service call.
 */
package com.melrinia.pc_banking.engine;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Starts PcBankingServer once per test run, as the program does, in the install folder that the
 * build laid out (target/it-root), and sends requests the way the page does: Offline-TID and
 * Offline-RID headers, JSON bodies.
 */
public final class TestServer {

    /**
     * The tab id that every service call sends as Offline-TID; the first request made in url()
     * binds the server to it.
     */
    public static final String TAB = "test-tab";

    /**
     * Shared counter for Offline-RID values; incrementAndGet makes the first request 1 and each
     * later one higher, across all threads and tests in the run.
     */
    private static final AtomicLong RID = new AtomicLong();
    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    /**
     * Guarded by the class lock taken in url(), so main runs at most once per JVM.
     */
    private static boolean started;

    private TestServer() {
    }

    /**
     * Synchronized so concurrent first callers cannot start the server twice. started is set
     * before the binding request because send calls url() again; with the flag still false, that
     * call would start the server a second time.
     */
    public static synchronized String url() throws Exception {
        if (!started) {
            PcBankingServer.main(new String[0]);
            started = true;
            // the first request with RID 1 binds the server to this tab
            send("GET", "/index.html", null, TAB);
        }
        // The address is rebuilt from the server's getters on every call, so callers get the host
        // and port it actually holds.
        return PcBankingServer.getHost() + ":" + PcBankingServer.getPort();
    }

    /** A service call: POST to /protected/services/&lt;path&gt; with a JSON body. */
    public static HttpResponse<String> service(String path, String json) throws Exception {
        // path must start with a slash; for example "/budget/list" goes to
        // /protected/services/budget/list. The tab headers are always added.
        return send("POST", "/protected/services" + path, json, TAB);
    }

    /**
     * Installs the web app's firmware as the page does: firmware/index.json lists the files of each module,
     * each file is fetched, then all go to /sinkerTransportBridge/installFirmwareResources.
     */
    public static void installFirmware() throws Exception {
        // The index carries a version string and a modules object that maps each module name to an
        // array of file names.
        JsonObject index = JsonParser.parseString(webFile("/firmware/index.json")).getAsJsonObject();
        JsonObject resources = new JsonObject();
        // The index version goes into the request body under the key User-Agent, next to the
        // modules.
        resources.addProperty("User-Agent", index.get("version").getAsString());
        for (Map.Entry<String, JsonElement> module : index.getAsJsonObject("modules").entrySet()) {
            JsonObject files = new JsonObject();
            for (JsonElement file : module.getValue().getAsJsonArray()) {
                files.add(file.getAsString(), JsonParser.parseString(webFile("/firmware/" + module.getKey() + "/" + file.getAsString() + ".json")));
            }
            resources.add(module.getKey(), files);
        }
        HttpResponse<String> r = service("/sinkerTransportBridge/installFirmwareResources", resources.toString());
        // Any status other than 200 fails the setup with that status and the body, so tests don't
        // run on a half-installed firmware.
        if (r.statusCode() != 200) {
            throw new IllegalStateException("installFirmwareResources: " + r.statusCode() + " " + r.body());
        }
    }

    /** A file of the web app, its Content-Encoding (deflate, gzip) undone as the page's browser does. */
    private static String webFile(String path) throws Exception {
        // Sent without the Offline headers, so it uses no RID; url() still makes sure the server
        // is up.
        HttpResponse<byte[]> r = CLIENT.send(HttpRequest.newBuilder(URI.create(url() + path)).build(), HttpResponse.BodyHandlers.ofByteArray());
        if (r.statusCode() != 200) {
            throw new IllegalStateException(path + ": " + r.statusCode());
        }
        // A missing Content-Encoding header gives "", which matches neither branch below, so the
        // body is read as it is.
        String encoding = r.headers().firstValue("Content-Encoding").orElse("");
        InputStream in = new ByteArrayInputStream(r.body());
        in = "deflate".equals(encoding) ? new InflaterInputStream(in) : "gzip".equals(encoding) ? new GZIPInputStream(in) : in;
        // The bytes are decoded as UTF-8 only after inflating; decoding the compressed bytes would
        // garble the text.
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    /**
     * A request as the page sends it. A null tab leaves out both Offline headers, and a null body
     * sends no body at all.
     */
    public static HttpResponse<String> send(String method, String path, String body, String tab) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create(url() + path))
                .header("Content-Type", "application/json; charset=UTF-8")
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
        if (tab != null) {
            // Each request takes the next RID, so the RIDs of one tab grow in the order requests
            // are sent by all callers.
            request.header("Offline-TID", tab).header("Offline-RID", Long.toString(RID.incrementAndGet()));
        }
        // A transport IOException is rethrown unchecked with the path as its message. HTTP error
        // statuses are returned, not thrown.
        try {
            return CLIENT.send(request.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(path, e);
        }
    }
}
