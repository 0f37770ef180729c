/*
 * Integration tests against TestServer and the bank fixture. The first logs in a client and has
 * the bank add two employees, one of them blocked, then syncs. It compares the REST list of active
 * employees with GET_CLIENT_EMPLOYEES, which also holds the blocked one, and reads the key owner's
 * identity card. The second sends one card builder's requests to /idCards/validate and
 * /idCards/check: a valid card, a bad serial, no number and a malformed date. validate answers a
 * map from field key to message, while check fails with the message itself, and the tests build
 * both from Messages.
 */
package com.melrinia.sinker;

import static com.melrinia.sinker.HandlersTestSupport.call;
import static com.melrinia.sinker.HandlersTestSupport.error;
import static com.melrinia.sinker.HandlersTestSupport.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.melrinia.pc_banking.engine.TestServer;
import com.melrinia.sinker.services.impl.remote.BankServerFixture;
import com.melrinia.sinker.services.impl.remote.RemoteIT;
import com.melrinia.sinker.util.Messages;

/** The employee services and GET_CLIENT_EMPLOYEES: the client's employees, their identity documents and the document rules. */
class EmployeesAndIdCardsIT {

	@Test
	void activeEmployeesAndTheIdCardOfOne() throws Exception {
		// the key owner of the registration (with his identity card) and two employees the bank adds, one blocked
		String[] login = RemoteIT.login("ООО Кадры", "777", "Иванов", "Иван");
		// finally closes the signer session and unmounts the client database even when an
		// assertion fails.
		try {
			BankServerFixture.command("add-employee", login[1], "Петров", "Петр");
			BankServerFixture.command("add-employee", login[1], "Сидоров", "Сидор", "BLOCKED");
			BankServerFixture.sync();

			JsonArray active = call("GET", "/employees", null).getAsJsonArray();
			// The key owner and the unblocked employee make two active entries. The blocked one
			// appears only in the full list of three.
			assertEquals(2, active.size(), active.toString());
			// Index 1 is the added employee, so this expects the key owner first in the list.
			assertEquals("Петров", active.get(1).getAsJsonObject().get("lastName").getAsString());
			assertEquals(3, request("GET_CLIENT_EMPLOYEES", Collections.emptyMap(), null).getAsJsonObject("data").getAsJsonArray("content").size());

			// Index 0 is the key owner, whose card came with the registration.
			JsonObject card = call("GET", "/employees/" + active.get(0).getAsJsonObject().get("id").getAsString() + "/idCard", null).getAsJsonObject();
			// the card the registration gave (RemoteIT.login: type 21, series 4500)
			assertEquals("4500", card.get("cardSerial").getAsString());
			assertEquals("21", card.get("cardType").getAsString());
		} finally {
			TestServer.service("/signerSession/close/" + login[0], "");
			TestServer.service("/sinkerTransportBridge/unmountClientDB", "");
		}
	}

	@Test
	@SuppressWarnings("unchecked")
	void validCardPassesAndACardWithAnErrorNamesItsField() throws Exception {
		Map<String, Object> valid = checkRequest("4510", "123456");
		// An empty JSON object means no field errors, and check on the same data only has to not
		// throw.
		assertEquals("{}", call("POST", "/idCards/validate", valid).toString());
		call("POST", "/idCards/check", valid);

		Map<String, Object> badSerial = checkRequest("45A0", "123456");
		// The expected text is VE-SYNTAX filled with the field's title.
		String message = Messages.get("VE-SYNTAX", Messages.get("IDCARD_SERIAL"));
		// Comparing the parsed map with a one-entry map requires IDCARD_SERIAL to be the only
		// error.
		assertEquals(Map.of("IDCARD_SERIAL", message).toString(),
				HandlersTestSupport.GSON.fromJson(call("POST", "/idCards/validate", badSerial), Map.class).toString());
		assertEquals(message, error("POST", "/idCards/check", badSerial));

		Map<String, Object> noNumber = checkRequest("4510", null);
		// A null number counts as missing: validate reports IDCARD_NUMBER and check answers with
		// VE-REQUIRE.
		assertTrue(call("POST", "/idCards/validate", noNumber).getAsJsonObject().has("IDCARD_NUMBER"));
		assertEquals(Messages.get("VE-REQUIRE", Messages.get("IDCARD_NUMBER")), error("POST", "/idCards/check", noNumber));

		// a date of digits and dots with an empty part is a wrong date, not a failure of the check
		Map<String, Object> badDate = checkRequest("4510", "123456");
		((Map<String, Object>) badDate.get("idCard")).put("issueDate", "15..032015");
		assertTrue(call("POST", "/idCards/validate", badDate).getAsJsonObject().has("IDCARD_ISSUE_DATE"));
	}

	/**
	 * Only serial and number vary; type, dates and issuer are fixed. The card map is mutable so a
	 * test can change one field, as the date case does.
	 */
	private static Map<String, Object> checkRequest(String serial, String number) {
		Map<String, Object> card = new HashMap<>();
		card.put("type", "Паспорт гражданина РФ");
		card.put("serial", serial);
		card.put("number", number);
		card.put("issueDate", "15.03.2015");
		card.put("issuer", "ОВД района Зеленоград г. Москвы");
		card.put("subCode", "770-001");
		Map<String, Object> request = new HashMap<>();
		request.put("idCard", card);
		request.put("personBirthDate", "01.02.1990");
		request.put("idCardCheckDate", "10.12.2026");
		return request;
	}
}
