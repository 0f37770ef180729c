package com.melrinia.sinker.services.impl.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import __.pw;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.melrinia.pc_banking.engine.TestServer;
import com.melrinia.sinker.core.ClientInfo;
import com.melrinia.sinker.core.ClientSyncInfo;
import com.melrinia.sinker.dao.DatabaseManager;

import java.net.http.HttpResponse;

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
