package com.melrinia.sinker.services.impl.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import __.pw;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melrinia.pc_banking.engine.TestServer;
import com.melrinia.sinker.core.ClientInfo;
import com.melrinia.sinker.core.ClientSyncInfo;
import com.melrinia.sinker.dao.DatabaseManager;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/** Shared setup of the bridge tests: service calls as the page sends them, firmware, client databases. */
final class BridgeTestSupport {

    static final Gson GSON = new Gson();

    private BridgeTestSupport() {
    }

    /** A service call that must succeed; its JSON answer (JsonNull for an empty body). */
    static JsonElement call(String path, Object body) throws Exception {
        HttpResponse<String> r = TestServer.service(path, body == null ? "" : body instanceof String ? (String) body : GSON.toJson(body));
        assertEquals(200, r.statusCode(), path + ": " + r.body());
        return JsonParser.parseString(r.body().isEmpty() ? "null" : r.body());
    }

    /** The error message of a call that must fail. */
    static String error(String path, Object body) throws Exception {
        HttpResponse<String> r = TestServer.service(path, body == null ? "" : body instanceof String ? (String) body : GSON.toJson(body));
        assertEquals(400, r.statusCode(), path + ": " + r.body());
        return JsonParser.parseString(r.body()).getAsJsonObject().get("message").getAsString();
    }

    /** Installs the web app's firmware resources as application.js does: firmware/index.json lists the files. */
    static void installFirmware() throws Exception {
        JsonObject index = resource("firmware/index.json").getAsJsonObject();
        Map<String, Object> resources = new HashMap<>();
        resources.put("User-Agent", index.get("version").getAsString());
        for (Map.Entry<String, JsonElement> module : index.getAsJsonObject("modules").entrySet()) {
            Map<String, Object> files = new HashMap<>();
            for (JsonElement file : module.getValue().getAsJsonArray()) {
                files.put(file.getAsString(), resource("firmware/" + module.getKey() + "/" + file.getAsString() + ".json"));
            }
            resources.put(module.getKey(), files);
        }
        call("/sinkerTransportBridge/installFirmwareResources", resources);
    }

    private static JsonElement resource(String path) throws Exception {
        HttpResponse<byte[]> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(TestServer.url() + "/" + path))
                .header("Offline-TID", TestServer.TAB).header("Offline-RID", "2").build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, r.statusCode(), path);
        String encoding = r.headers().firstValue("Content-Encoding").orElse("");
        InputStream in = new ByteArrayInputStream(r.body());
        in = "deflate".equals(encoding) ? new InflaterInputStream(in) : "gzip".equals(encoding) ? new GZIPInputStream(in) : in;
        return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
    }

    /** A client database db/&lt;id&gt;.odb with its sync record (no password) and its client record, as registration and sync make them. */
    static String newClientDb() throws Exception {
        TestServer.url();
        String id = String.valueOf(System.nanoTime() % 1_000_000_000L);
        pw db = DatabaseManager.getDatabase(id + ".odb");
        db.b();
        try {
            db.createSchema(ClientSyncInfo.class);
            ClientSyncInfo info = new ClientSyncInfo();
            info.clientId = id;
            info.password = "";
            db.insert(info);
            db.createSchema(ClientInfo.class);
            ClientInfo client = new ClientInfo();
            client.content = "{\"main\":{\"NAME\":\"Клиент " + id + "\"}}";
            db.insert(client);
        } finally {
            db.c();
        }
        return id;
    }
}
