package com.melrinia.sinker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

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

	/** Installs the web app's firmware as application.js does (firmware/index.json lists the files). */
	static void installFirmware() throws Exception {
		JsonObject index = resource("firmware/index.json").getAsJsonObject();
		Map<String, Object> resources = new HashMap<>();
		resources.put("User-Agent", index.get("version").getAsString());
		for (Map.Entry<String, JsonElement> module : index.getAsJsonObject("modules").entrySet()) {
			Map<String, Object> files = new HashMap<>();
			for (JsonElement file : module.getValue().getAsJsonArray())
				files.put(file.getAsString(), resource("firmware/" + module.getKey() + "/" + file.getAsString() + ".json"));
			resources.put(module.getKey(), files);
		}
		call("POST", "/sinkerTransportBridge/installFirmwareResources", resources);
	}

	private static JsonElement resource(String path) throws Exception {
		HttpResponse<byte[]> r = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(TestServer.url() + "/" + path)).build(),
				HttpResponse.BodyHandlers.ofByteArray());
		assertEquals(200, r.statusCode(), path);
		String encoding = r.headers().firstValue("Content-Encoding").orElse("");
		InputStream in = new ByteArrayInputStream(r.body());
		in = "deflate".equals(encoding) ? new InflaterInputStream(in) : "gzip".equals(encoding) ? new GZIPInputStream(in) : in;
		return JsonParser.parseString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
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
