/*
 * Shared helpers of the Handler tests: request sends a Handler key through
 * /sinkerTransportBridge/doRequest, call and error send a REST call under /protected/services and
 * assert its status, and refusal asserts an "error" answer. All of them go through send, which
 * turns the body into JSON. mountNewClientDb registers and mounts a fresh client so that a test
 * starts on an empty client database.
 */
package com.melrinia.sinker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melrinia.pc_banking.engine.TestServer;
import com.melrinia.sinker.services.impl.remote.RemoteIT;

/** Shared setup of the Handler tests: Handler keys and services as the page calls them, registered clients. */
final class HandlersTestSupport {

	/**
	 * Default Gson settings: map entries whose value is null are left out of the JSON.
	 */
	static final Gson GSON = new Gson();

	private HandlersTestSupport() {
	}

	/** A Handler key through /sinkerTransportBridge/doRequest: the answer {uid, data, type}. */
	static JsonObject request(String uid, Map<String, ?> param, Object data) throws Exception {
		// A HashMap so that param or data may be null; Gson then leaves that key out.
		Map<String, Object> rq = new HashMap<>();
		rq.put("uid", uid);
		rq.put("param", param);
		rq.put("data", data);
		return call("POST", "/sinkerTransportBridge/doRequest", rq).getAsJsonObject();
	}

	/** The message of a Handler key's refusal (type "error"). */
	static String refusal(String uid, Map<String, ?> param, Object data) throws Exception {
		JsonObject r = request(uid, param, data);
		// The whole answer goes into the assertion message, so a wrong type shows what came back.
		assertEquals("error", r.get("type").getAsString(), r.toString());
		return r.get("data").getAsString();
	}

	/** A service call that must succeed; its JSON answer. */
	static JsonElement call(String method, String path, Object body) throws Exception {
		HttpResponse<String> r = send(method, path, body);
		assertEquals(200, r.statusCode(), path + ": " + r.body());
		// An empty body is parsed as JSON null, so a service with no answer yields JsonNull
		// instead of a parse failure.
		return JsonParser.parseString(r.body().isEmpty() ? "null" : r.body());
	}

	/** The error message of a service call that must fail (400 for a refusal of the program's rules, 500 otherwise). */
	static String error(String method, String path, Object body) throws Exception {
		HttpResponse<String> r = send(method, path, body);
		// Either status is accepted; both carry the text under "message".
		assertTrue(r.statusCode() == 400 || r.statusCode() == 500, path + ": " + r.statusCode() + " " + r.body());
		return JsonParser.parseString(r.body()).getAsJsonObject().get("message").getAsString();
	}

	private static HttpResponse<String> send(String method, String path, Object body) throws Exception {
		// A null body becomes no body for GET and an empty body for other methods; a String is
		// taken as JSON already and sent as it is; anything else is serialized by Gson.
		String json = body == null ? (method.equals("GET") ? null : "") : body instanceof String ? (String) body : GSON.toJson(body);
		return TestServer.send(method, "/protected/services" + path, json, TestServer.TAB);
	}

	/**
	 * A new client registered with the bank stand-in as the registration page does (its INN and account end in
	 * the last five digits of n), mounted, its signer session closed.
	 */
	static void mountNewClientDb(String n) throws Exception {
		// The INN and account part is the last five characters of n, or all of n when it is
		// shorter: "70070010" gives "70010".
		String[] login = RemoteIT.login("ООО Клиент " + n, n.substring(Math.max(0, n.length() - 5)), "Клиентов", "Кирилл");
		TestServer.service("/signerSession/close/" + login[0], "");
	}
}
