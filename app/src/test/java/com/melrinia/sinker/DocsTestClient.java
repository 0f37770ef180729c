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
import com.melrinia.sinker.core.ClientInfo;
import com.melrinia.sinker.core.ClientSyncInfo;
import com.melrinia.sinker.core.DocSignNum;
import com.melrinia.sinker.dao.DaoFactory;
import com.melrinia.sinker.dao.DatabaseManager;
import com.melrinia.sinker.dao.IVelnovioDao;

import __.pw;

/**
 * The documents' ITs: a client database of their own (what registration and the first sync would
 * leave in it), mounted as the page mounts it, the firmware installed as the page installs it, and
 * calls of Handler keys and /docs services as the page sends them.
 */
public final class DocsTestClient {

    public static final String ACCOUNT = "40702810000000000001";
    public static final String BIC = "044525225";
    private static final Gson GSON = new Gson();

    public final String clientId;

    public DocsTestClient(String prefix) throws Exception {
        TestServer.url();
        clientId = prefix + System.currentTimeMillis();
        pw db = DatabaseManager.getDatabase(clientId + ".odb");
        db.b();
        try {
            IVelnovioDao dao = dao(db);
            ClientSyncInfo sync = new ClientSyncInfo();
            sync.clientId = clientId;
            sync.password = "";
            dao.insertOrm(sync);
            ClientInfo info = new ClientInfo();
            info.content = "{\"main\":{\"ID\":\"" + clientId + "\",\"NAME\":\"ООО Ромашка\",\"INN\":\"7701234567\",\"KPP\":\"770101001\"}}";
            dao.insertOrm(info);
            DocSignNum signNum = new DocSignNum();
            signNum.account = ACCOUNT;
            signNum.docType = "doc/payment";
            signNum.signNum = 1;
            dao.insertOrm(signNum);
        } finally {
            db.c();
        }
    }

    /** Firmware and mount, as the page does after its start and the choice of the client. */
    public DocsTestClient mount() throws Exception {
        TestServer.installFirmware();
        ok(TestServer.service("/sinkerTransportBridge/mountClientDB/" + clientId, ""));
        return this;
    }

    /** The client database, as the program opens it (for what the bank's sync would write). */
    public <T> T withDao(DaoCall<T> call) throws Exception {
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
        Map<String, Object> rq = new LinkedHashMap<>();
        rq.put("uid", uid);
        rq.put("param", param);
        rq.put("data", data);
        return JsonParser.parseString(ok(TestServer.service("/sinkerTransportBridge/doRequest", GSON.toJson(rq)))).getAsJsonObject();
    }

    /** A Handler key that must succeed; its data. */
    public static JsonElement data(String uid, Map<String, String> param, Object data) throws Exception {
        JsonObject r = request(uid, param, data);
        if ("error".equals(r.get("type").getAsString())) {
            throw new AssertionError(uid + ": " + r.get("data"));
        }
        return r.get("data");
    }

    public static Map<String, String> params(String... pairs) {
        Map<String, String> m = new LinkedHashMap<>();
        for (int i = 0; i < pairs.length; i += 2) {
            m.put(pairs[i], pairs[i + 1]);
        }
        return m;
    }

    /** A service of /protected/services with the method the page uses. */
    public static HttpResponse<String> service(String method, String path, Object body) throws Exception {
        return TestServer.send(method, "/protected/services" + path,
                body == null ? null : body instanceof String ? (String) body : GSON.toJson(body), TestServer.TAB);
    }

    public static String ok(HttpResponse<String> r) {
        assertEquals(200, r.statusCode(), r.body());
        return r.body();
    }

    /** A new payment order from its template, filled and saved; its id. */
    public static long savePayment(String amount, String recipient) throws Exception {
        JsonObject doc = data("CREATE_DOCUMENT", params("Content-Type", "doc/payment", "acc", ACCOUNT, "bic", BIC), null).getAsJsonObject();
        doc.addProperty("AMOUNT", amount);
        doc.addProperty("RCPT_NAME", recipient);
        doc.addProperty("RCPT_ACCOUNT", "40702810900000000002");
        doc.addProperty("RCPT_BANK_BIC", BIC);
        doc.addProperty("QUEUE", "5");
        doc.addProperty("PAYMENT_DETAILS", "Оплата по счету");
        return data("SAVE_DOC", params("Content-Type", "doc/payment"), doc).getAsLong();
    }

    public static JsonObject load(long id) throws Exception {
        return data("LOAD_DOC", params("Content-Type", "doc/payment", "ID", String.valueOf(id)), null).getAsJsonObject();
    }
}
