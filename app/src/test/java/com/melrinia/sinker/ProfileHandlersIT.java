/*
 * Stores and reloads two profiles through Handler keys for a client registered once for the whole
 * class. The client profile goes in as a map under "profile" and must come back with its values
 * and types. The program profile is loaded, changed and stored back as text, and must not disturb
 * the client profile. The refusal test checks that a missing profile and a profile that is not a
 * JSON object are rejected with their own messages.
 */
package com.melrinia.sinker;

import static com.melrinia.sinker.HandlersTestSupport.refusal;
import static com.melrinia.sinker.HandlersTestSupport.request;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonObject;
import com.melrinia.pc_banking.engine.TestServer;
import com.melrinia.sinker.services.impl.remote.RemoteIT;
import com.melrinia.sinker.util.Messages;

/** The client's and the program's profiles stored and loaded back through Handler keys. */
class ProfileHandlersIT {

	/**
	 * Every profile key here is called without parameters.
	 */
	private static final Map<String, String> NO_PARAM = Collections.emptyMap();
	/**
	 * Set by register and read by logout; login[0] is the signer session that logout closes.
	 */
	private static String[] login;

	/** A new client, registered as the registration page does, and mounted. */
	@BeforeAll
	static void register() throws Exception {
		// The client is registered and mounted once for every test of the class, so the tests
		// share one profile store.
		login = RemoteIT.login("ООО Профиль", "776", "Профилев", "Павел");
	}

	@AfterAll
	static void logout() throws Exception {
		TestServer.service("/signerSession/close/" + login[0], "");
		TestServer.service("/sinkerTransportBridge/unmountClientDB", "");
	}

	@Test
	void storedProfileIsLoadedBackWithTheChange() throws Exception {
		// A client that has stored nothing gets an empty profile object, not an error.
		assertEquals("{\"profile\":{}}", request("LOAD_PROFILE", NO_PARAM, null).get("data").toString(), "a new client has an empty profile");

		// pageSize is sent as a number, so it must come back readable as an int (50), not only as
		// text.
		request("STORE_PROFILE", NO_PARAM, Map.of("profile", Map.of("theme", "dark", "pageSize", 50)));
		JsonObject profile = request("LOAD_PROFILE", NO_PARAM, null).getAsJsonObject("data").getAsJsonObject("profile");
		assertEquals("dark", profile.get("theme").getAsString());
		assertEquals(50, profile.get("pageSize").getAsInt());

		JsonObject common = request("LOAD_OFFLINE_PROFILE", NO_PARAM, null).getAsJsonObject("data");
		common.getAsJsonObject("profile").addProperty("zoom", "1.25");
		// The changed profile is sent as a JSON string in data rather than as a map, so this key
		// is checked with text input.
		request("STORE_OFFLINE_PROFILE", NO_PARAM, common.toString());
		assertEquals("1.25", request("LOAD_OFFLINE_PROFILE", NO_PARAM, null).getAsJsonObject("data").getAsJsonObject("profile").get("zoom").getAsString());
		assertEquals("dark", request("LOAD_PROFILE", NO_PARAM, null).getAsJsonObject("data").getAsJsonObject("profile").get("theme").getAsString(),
				"the program's profile is kept apart from the client's");
	}

	@Test
	void profileThatIsNotAJsonObjectIsRefused() throws Exception {
		// No data gives DataNotFound, while text that cannot be parsed as an object ("{theme:")
		// gives InvalidProfile.
		assertEquals(Messages.get("DataNotFound"), refusal("STORE_PROFILE", NO_PARAM, null));
		assertEquals(Messages.get("InvalidProfile"), refusal("STORE_PROFILE", NO_PARAM, "{theme:"));
	}
}
