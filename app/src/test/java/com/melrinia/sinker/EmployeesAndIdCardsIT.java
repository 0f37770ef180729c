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
import com.melrinia.sinker.core.ClientEmployee;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.util.Messages;

/** Jobs R6 and GET_CLIENT_EMPLOYEES: the client's employees, their identity documents and the document rules. */
class EmployeesAndIdCardsIT {

	@Test
	void activeEmployeesAndTheIdCardOfOne() throws Exception {
		IVelnovioDao client = HandlersTestSupport.mountNewClientDb("70070030");
		employee(client, 101, "Иванов", "ACTIVE", "4510");
		employee(client, 102, "Петров", "ACTIVE", null);
		employee(client, 103, "Сидоров", "BLOCKED", null);

		JsonArray active = call("GET", "/employees", null).getAsJsonArray();
		assertEquals(2, active.size(), active.toString());
		assertEquals("Петров", active.get(1).getAsJsonObject().get("lastName").getAsString());
		assertEquals(3, request("GET_CLIENT_EMPLOYEES", Collections.emptyMap(), null).getAsJsonObject("data").getAsJsonArray("content").size());

		JsonObject card = call("GET", "/employees/101/idCard", null).getAsJsonObject();
		assertEquals("4510", card.get("cardSerial").getAsString());
		assertEquals("Паспорт гражданина РФ", card.get("cardType").getAsString());
	}

	@Test
	void validCardPassesAndACardWithAnErrorNamesItsField() throws Exception {
		Map<String, Object> valid = checkRequest("4510", "123456");
		assertEquals("{}", call("POST", "/idCards/validate", valid).toString());
		call("POST", "/idCards/check", valid);

		Map<String, Object> badSerial = checkRequest("45A0", "123456");
		String message = Messages.get("VE-SYNTAX", Messages.get("IDCARD_SERIAL"));
		assertEquals(Map.of("IDCARD_SERIAL", message).toString(),
				HandlersTestSupport.GSON.fromJson(call("POST", "/idCards/validate", badSerial), Map.class).toString());
		assertEquals(message, error("POST", "/idCards/check", badSerial));

		Map<String, Object> noNumber = checkRequest("4510", null);
		assertTrue(call("POST", "/idCards/validate", noNumber).getAsJsonObject().has("IDCARD_NUMBER"));
		assertEquals(Messages.get("VE-REQUIRE", Messages.get("IDCARD_NUMBER")), error("POST", "/idCards/check", noNumber));
	}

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

	private static void employee(IVelnovioDao client, long id, String lastName, String status, String serial) throws Exception {
		ClientEmployee e = new ClientEmployee();
		e.externalId = id;
		e.lastName = lastName;
		e.name = lastName;
		e.status = status;
		if (serial != null) {
			e.z0IdCardType = "Паспорт гражданина РФ";
			e.z0IdCardSerial = serial;
			e.z0IdCardNumber = "123456";
		}
		client.insertOrm(e);
	}
}
