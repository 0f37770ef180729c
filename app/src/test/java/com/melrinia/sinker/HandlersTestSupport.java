package com.melrinia.sinker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;

import __.pw;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melrinia.pc_banking.engine.TestServer;
import com.melrinia.sinker.core.ClientSyncInfo;
import com.melrinia.sinker.dao.DaoFactory;
import com.melrinia.sinker.dao.DatabaseManager;
import com.melrinia.sinker.dao.IVelnovioDao;

/** Shared setup of the issue 7 tests: Handler keys and services as the page calls them, firmware, a client database. */
final class HandlersTestSupport {

	static final Gson GSON = new Gson();

	private HandlersTestSupport() {
	}

	/** A Handler key through /sinkerTransportBridge/doRequest: the answer {uid, data, type}. */
	static JsonObject request(String uid, Map<String, ?> param, Object data) throws Exception {
		Map<String, Object> rq = new HashMap<>();
		rq.put("uid", uid);
		rq.put("param", param);
		rq.put("data", data);
		return call("POST", "/sinkerTransportBridge/doRequest", rq).getAsJsonObject();
	}

	/** The message of a Handler key's refusal (type "error"). */
	static String refusal(String uid, Map<String, ?> param, Object data) throws Exception {
		JsonObject r = request(uid, param, data);
		assertEquals("error", r.get("type").getAsString(), r.toString());
		return r.get("data").getAsString();
	}

	/** A service call that must succeed; its JSON answer. */
	static JsonElement call(String method, String path, Object body) throws Exception {
		HttpResponse<String> r = send(method, path, body);
		assertEquals(200, r.statusCode(), path + ": " + r.body());
		return JsonParser.parseString(r.body().isEmpty() ? "null" : r.body());
	}

	/** The error message of a service call that must fail (400 for a refusal of the program's rules, 500 otherwise). */
	static String error(String method, String path, Object body) throws Exception {
		HttpResponse<String> r = send(method, path, body);
		assertTrue(r.statusCode() == 400 || r.statusCode() == 500, path + ": " + r.statusCode() + " " + r.body());
		return JsonParser.parseString(r.body()).getAsJsonObject().get("message").getAsString();
	}

	private static HttpResponse<String> send(String method, String path, Object body) throws Exception {
		String json = body == null ? (method.equals("GET") ? null : "") : body instanceof String ? (String) body : GSON.toJson(body);
		return TestServer.send(method, "/protected/services" + path, json, TestServer.TAB);
	}

	/**
	 * Makes a new db/&lt;client id&gt;.odb (the id starts with prefix) with its sync record, as the registration does,
	 * mounts it through the bridge and returns its DAO for putting data in.
	 */
	static IVelnovioDao mountNewClientDb(String prefix) throws Exception {
		TestServer.url();
		String clientId = prefix + System.nanoTime() % 100000;
		pw db = DatabaseManager.getDatabase(clientId + ".odb");
		db.b();
		try {
			ClientSyncInfo info = new ClientSyncInfo();
			info.clientId = clientId;
			info.password = "";
			db.insert(info);
		} finally {
			db.c();
		}
		call("POST", "/sinkerTransportBridge/mountClientDB/" + clientId, "\"\"");
		return DaoFactory.createDao(IVelnovioDao.class, Handler.getClientDatabase());
	}
}
