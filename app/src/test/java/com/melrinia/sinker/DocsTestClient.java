/*
 * Test helper that registers a client through RemoteIT.login, derives its account from the suffix
 * n, syncs the bank data and mounts the client database through the bridge. It also wraps the
 * Handler keys (request, data) and the /protected/services calls (service) as JSON over
 * TestServer. The static mounted field is the client that savePayment pays from, so helper calls
 * act on whichever client mount() or the constructor set last. A test creates the client, calls
 * mount() before its calls, and ends with close(). withDao bypasses the bridge and opens the
 * client's .odb file through DatabaseManager.
 */
package com.melrinia.sinker;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.net.http.HttpResponse;
import java.util.LinkedHashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melrinia.pc_banking.engine.TestServer;
import com.melrinia.sinker.dao.DaoFactory;
import com.melrinia.sinker.dao.DatabaseManager;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.services.impl.remote.BankServerFixture;
import com.melrinia.sinker.services.impl.remote.RemoteIT;

import __.pw;

/**
 * The documents' ITs: a client registered with the bank stand-in as the registration page does, its
 * accounts, signing rights (DocSignNum), keys (KeyInfo) and employees synced (SYNCHRONIZER), mounted as
 * the page mounts it, the firmware installed as the page installs it, and calls of Handler keys and /docs
 * services as the page sends them.
 */
public final class DocsTestClient {

    public static final String BIC = "044525225"; // the bank of the accounts the registration gives
    private static final Gson GSON = new Gson();
    /**
     * Created lazily and only once, under the method's lock; later calls reuse it.
     */
    private static DocsTestClient shared;
    /** The client last mounted: the payer of savePayment. */
    private static DocsTestClient mounted;

    /** {signer session, client id, key id} of the registration. */
    public final String[] login;
    public final String clientId;
    public final String account;

    /** A new client (INN and account end in n), registered and synced; mounted, its signer session open. */
    public DocsTestClient(String n) throws Exception {
        TestServer.installFirmware();
        login = RemoteIT.login("ООО Ромашка", n, "Ромашкин", "Роман");
        clientId = login[1];
        // The account is "40702810" plus n zero-padded to 12 digits, e.g. "771" gives
        // 40702810000000000771, 20 digits in all; an n longer than 12 characters makes repeat
        // throw.
        account = "40702810" + "0".repeat(12 - n.length()) + n;
        // The sync runs after login, so the client's accounts, keys and rights exist before
        // anything is mounted.
        BankServerFixture.sync();
        mounted = this;
    }

    /** One client for the tests that need no database of their own, mounted. */
    public static synchronized DocsTestClient shared() throws Exception {
        if (shared == null) {
            // The new client is closed straight away and then mounted through the return
            // statement, so every call, the first included, ends with a mount.
            shared = new DocsTestClient("771");
            shared.close();
        }
        return shared.mount();
    }

    /** Firmware and mount, as the page does after its start and the choice of the client. */
    public DocsTestClient mount() throws Exception {
        TestServer.installFirmware();
        // Mounted with the empty password; ok fails the test on any status other than 200.
        ok(TestServer.service("/sinkerTransportBridge/mountClientDB/" + clientId, ""));
        mounted = this;
        return this;
    }

    /** The signer session of the registration closed and the database unmounted, as at the page's logout. */
    public void close() throws Exception {
        // login[0] is the signer session opened by the registration.
        TestServer.service("/signerSession/close/" + login[0], "");
        TestServer.service("/sinkerTransportBridge/unmountClientDB", "");
    }

    /** The client database, as the program opens it. */
    public <T> T withDao(DaoCall<T> call) throws Exception {
        // The file is opened by name, independent of what the bridge has mounted; db.c() runs in
        // the finally even if the call throws.
        pw db = DatabaseManager.getDatabase(clientId + ".odb");
        db.b();
        try {
            return call.run(dao(db));
        } finally {
            db.c();
        }
    }

    public interface DaoCall<T> {
        T run(IVelnovioDao dao) throws Exception;
    }

    private static IVelnovioDao dao(pw db) throws Exception {
        return (IVelnovioDao) DaoFactory.createDao(IVelnovioDao.class, db);
    }

    /** A Handler key through /sinkerTransportBridge/doRequest; the whole response object. */
    public static JsonObject request(String uid, Map<String, String> param, Object data) throws Exception {
        // A LinkedHashMap keeps uid, param and data in that order in the JSON.
        Map<String, Object> rq = new LinkedHashMap<>();
        rq.put("uid", uid);
        rq.put("param", param);
        rq.put("data", data);
        // Only the HTTP status is asserted here; a failed key still returns 200, with "type"
        // "error" in the body.
        return JsonParser.parseString(ok(TestServer.service("/sinkerTransportBridge/doRequest", GSON.toJson(rq)))).getAsJsonObject();
    }

    /** A Handler key that must succeed; its data. */
    public static JsonElement data(String uid, Map<String, String> param, Object data) throws Exception {
        JsonObject r = request(uid, param, data);
        // A failed key becomes an AssertionError naming the key and its message.
        if ("error".equals(r.get("type").getAsString())) {
            throw new AssertionError(uid + ": " + r.get("data"));
        }
        return r.get("data");
    }

    public static Map<String, String> params(String... pairs) {
        Map<String, String> m = new LinkedHashMap<>();
        // The arguments are read as name, value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException on the last name.
        for (int i = 0; i < pairs.length; i += 2) {
            m.put(pairs[i], pairs[i + 1]);
        }
        return m;
    }

    /** A service of /protected/services with the method the page uses. */
    public static HttpResponse<String> service(String method, String path, Object body) throws Exception {
        // A null body sends none, a String is sent as it is, and anything else is serialized to
        // JSON.
        return TestServer.send(method, "/protected/services" + path,
                body == null ? null : body instanceof String ? (String) body : GSON.toJson(body), TestServer.TAB);
    }

    public static String ok(HttpResponse<String> r) {
        assertEquals(200, r.statusCode(), r.body());
        return r.body();
    }

    /** A new payment order from its template, filled and saved; its id. */
    public static long savePayment(String amount, String recipient) throws Exception {
        // The template is made for the mounted client's account, and the required fields are
        // filled on the returned object before it is saved.
        JsonObject doc = data("CREATE_DOCUMENT", params("Content-Type", "doc/payment", "acc", mounted.account, "bic", BIC), null).getAsJsonObject();
        doc.addProperty("AMOUNT", amount);
        doc.addProperty("RCPT_NAME", recipient);
        doc.addProperty("RCPT_ACCOUNT", "40702810900000000002");
        doc.addProperty("RCPT_BANK_BIC", BIC);
        doc.addProperty("QUEUE", "5");
        doc.addProperty("PAYMENT_DETAILS", "Оплата по счету");
        // SAVE_DOC without an ID creates a document and returns its id.
        return data("SAVE_DOC", params("Content-Type", "doc/payment"), doc).getAsLong();
    }

    public static JsonObject load(long id) throws Exception {
        // The response carries the document's metadata (status, version, flags) beside its
        // content.
        return data("LOAD_DOC", params("Content-Type", "doc/payment", "ID", String.valueOf(id)), null).getAsJsonObject();
    }
}
