/*
 * Helpers the bridge tests share. call and error send a body to a TestServer service path and
 * assert status 200 or 400. A String body goes as is, null as an empty body and anything else as
 * Gson JSON. newClient builds on RemoteIT and BankServerFixture to leave a synced client with
 * nothing open, so a test can mount it itself.
 */
package com.melrinia.sinker.services.impl.bridge;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.melrinia.pc_banking.engine.TestServer;
import com.melrinia.sinker.services.impl.remote.BankServerFixture;
import com.melrinia.sinker.services.impl.remote.RemoteIT;

import java.net.http.HttpResponse;

/** Shared setup of the bridge tests: service calls as the page sends them, registered clients. */
final class BridgeTestSupport {

    static final Gson GSON = new Gson();

    private BridgeTestSupport() {
    }

    /** A service call that must succeed; its JSON answer (JsonNull for an empty body). */
    static JsonElement call(String path, Object body) throws Exception {
        // An empty string for null, so the service gets no body rather than the JSON text null.
        HttpResponse<String> r = TestServer.service(path, body == null ? "" : body instanceof String ? (String) body : GSON.toJson(body));
        assertEquals(200, r.statusCode(), path + ": " + r.body());
        // An empty body is parsed as the literal null, which gives JsonNull instead of a parse
        // error.
        return JsonParser.parseString(r.body().isEmpty() ? "null" : r.body());
    }

    /** The error message of a call that must fail. */
    static String error(String path, Object body) throws Exception {
        HttpResponse<String> r = TestServer.service(path, body == null ? "" : body instanceof String ? (String) body : GSON.toJson(body));
        assertEquals(400, r.statusCode(), path + ": " + r.body());
        // A failing call answers with a JSON object whose message field holds the text the tests
        // check.
        return JsonParser.parseString(r.body()).getAsJsonObject().get("message").getAsString();
    }

    /**
     * A new client "Клиент n" registered as the registration page does (INN and account end in n) and synced,
     * its signer session closed and its database unmounted; its id.
     */
    static String newClient(String n) throws Exception {
        // login[0] keys the signer session closed below, and login[1] is the client id handed back
        // to the caller.
        String[] login = RemoteIT.login("Клиент " + n, n, "Мостов", "Марк");
        BankServerFixture.sync();
        // Closing the session and unmounting leave the client as a later mount would find it.
        TestServer.service("/signerSession/close/" + login[0], "");
        call("/sinkerTransportBridge/unmountClientDB", null);
        return login[1];
    }
}
