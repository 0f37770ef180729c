/*
 * Tests reference books through two routes. Handler request keys (GET_TOPIC_LIST, GET_TOPIC,
 * GET_BANK, SAVE_TOPIC, DEL_TOPIC) address fields by numeric ids, and the /refs paths by field
 * names. Bank books, with TIDs starting "1.", come from one sync in @BeforeAll and are read-only.
 * The counterparty book "2.recipients" lives in a client database that each test mounts fresh.
 * Several asserts require both routes to return the same values for the same record.
 */
package com.melrinia.sinker;

import static com.melrinia.sinker.HandlersTestSupport.call;
import static com.melrinia.sinker.HandlersTestSupport.error;
import static com.melrinia.sinker.HandlersTestSupport.refusal;
import static com.melrinia.sinker.HandlersTestSupport.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.melrinia.pc_banking.engine.TestServer;
import com.melrinia.sinker.services.impl.remote.BankServerFixture;
import com.melrinia.sinker.services.impl.remote.RemoteIT;
import com.melrinia.sinker.util.Messages;

/** Reference books of iBank.odb (synced from the bank) and of the client's database, through Handler keys and /refs. */
class ReferenceBooksIT {

	/**
	 * The city of two of the three added banks; the third has another city and must not match the
	 * filter.
	 */
	private static final String CITY = "Справочноград";

	/** The banks, a currency and its rate come from the bank stand-in's books with a registered client's sync. */
	@BeforeAll
	static void banks() throws Exception {
		// A registered client is logged in so the sync below can run. Its database is unmounted
		// and its session closed in finally.
		String[] login = RemoteIT.login("ООО Справочник", "853", "Справочников", "Савва");
		String[][] banks = { { "049990001", "ТЕСТ-БАНК", CITY }, { "049990002", "ВТОРОЙ ТЕСТ-БАНК", CITY }, { "049990003", "БАНК ДРУГОГО ГОРОДА", "Иногород" } };
		// Each correspondent account is built from the BIC's last three digits, e.g. 049990001
		// gives 30101810 + 001 + 00000000.
		for (String[] b : banks)
			BankServerFixture.addRef("banks", "bic", b[0], "name", b[1], "city", b[2], "account", "30101810" + b[0].substring(6) + "00000000");
		BankServerFixture.addRef("currencies", "num_code", "756", "iso_code", "CHF", "name", "Швейцарский франк", "decimals", "2");
		// Two CHF rates on different dates. The rate test expects the earlier one, 101.25, first.
		BankServerFixture.command("add-rate", "CHF", "12.01.2024", "101.25", "1");
		BankServerFixture.command("add-rate", "CHF", "09.02.2024", "102.50", "1");
		try {
			BankServerFixture.sync();
		} finally {
			TestServer.service("/sinkerTransportBridge/unmountClientDB", "");
			TestServer.service("/signerSession/close/" + login[0], "");
		}
		TestServer.installFirmware();
	}

	@Test
	void bankBookListedWithAFilterAndABankFoundByBic() throws Exception {
		// QUERY filters on city. Rows carry their fields under numeric ids, so "0" holds the BIC.
		JsonObject list = request("GET_TOPIC_LIST", Map.of("TID", "1.russian_swift", "QUERY", "city == '" + CITY + "'"), null)
				.getAsJsonObject("data");
		JsonArray rows = list.getAsJsonArray("content");
		assertEquals(2, rows.size(), list.toString());
		assertEquals("049990001", rows.get(0).getAsJsonObject().get("0").getAsString(), "the page gets fields by their ids");

		// "-bic" sorts by BIC descending, so 049990002 comes before 049990001.
		JsonObject sorted = call("POST", "/refs/russian_swift/filter", Map.of("query", "city == '" + CITY + "'", "sortingFields", new String[] { "-bic" }))
				.getAsJsonObject();
		assertEquals(2, sorted.get("totalCount").getAsInt());
		assertEquals("ВТОРОЙ ТЕСТ-БАНК", sorted.getAsJsonArray("content").get(0).getAsJsonObject().get("name").getAsString());

		JsonObject bank = request("GET_BANK", Map.of("BIC", "049990001"), null).getAsJsonObject("data");
		assertEquals("ТЕСТ-БАНК", bank.get("NAME").getAsString());
		assertEquals(CITY, bank.get("CITY").getAsString());
		// The TID is book.key, with the BIC as key, and field "1" holds the name.
		assertEquals("ТЕСТ-БАНК", request("GET_TOPIC", Map.of("TID", "1.russian_swift.049990001"), null).getAsJsonObject("data").get("1").getAsString());

		// An unknown BIC is a refusal (BankNotFound), while an unknown book name on /refs is an
		// error.
		assertEquals(Messages.get("BankNotFound", "049999999"), refusal("GET_BANK", Map.of("BIC", "049999999"), null));
		assertEquals(Messages.get("UnknownRefernceType", "no_such_ref"), error("GET", "/refs/no_such_ref", null));
	}

	/** A currency and a rate by Handler key (GET_TOPIC) carry the field ids of their books' lists. */
	@Test
	void currencyAndRateTopicsKeepTheirBookFieldIds() throws Exception {
		JsonObject currency = request("GET_TOPIC", Map.of("TID", "1.currency.756"), null).getAsJsonObject("data");
		JsonObject row = request("GET_TOPIC_LIST", Map.of("TID", "1.currency", "QUERY", "num_code == '756'"), null)
				.getAsJsonObject("data").getAsJsonArray("content").get(0).getAsJsonObject();
		assertEquals("756", row.get("0").getAsString());
		assertEquals("CHF", row.get("1").getAsString());
		// The GET_TOPIC record and the list row must agree on each listed field id.
		for (String id : new String[] { "0", "1", "2", "6", "10" })
			assertEquals(currency.get(id), row.get(id), "currency field " + id);

		// The rate is addressed by its code in the TID and by the date in the data map, under "0"
		// and "1".
		JsonObject rate = request("GET_TOPIC", Map.of("TID", "1.currency_rates.CHF"), Map.of("0", "CHF", "1", "12.01.2024")).getAsJsonObject("data");
		// the earlier of the two rates first: the page's sort by a date field's id sorts dates as dates
		row = request("GET_TOPIC_LIST", Map.of("TID", "1.currency_rates", "QUERY", "isoCode == 'CHF'", "SORTING_FIELDS", "1"), null)
				.getAsJsonObject("data").getAsJsonArray("content").get(0).getAsJsonObject();
		// 101.25 belongs to 12.01.2024. As strings, "09.02.2024" sorts before "12.01.2024", so a
		// text sort would put 102.50 first.
		assertEquals("101.25", row.get("2").getAsString());
		for (String id : new String[] { "0", "1", "4" })
			assertEquals(rate.get(id), row.get(id), "rate field " + id);

		// the bank's countries: the letter code and the English name under the ids of GET_TOPIC
		JsonObject country = request("GET_TOPIC", Map.of("TID", "1.country.156"), null).getAsJsonObject("data");
		row = request("GET_TOPIC_LIST", Map.of("TID", "1.country", "QUERY", "code == '156'"), null)
				.getAsJsonObject("data").getAsJsonArray("content").get(0).getAsJsonObject();
		// "CN" is the expected letter code of country 156.
		assertEquals("CN", row.get("2").getAsString());
		assertEquals(country.get("3"), row.get("3"), "country field 3");
	}

	@Test
	void counterpartySavedLoadedAndDeleted() throws Exception {
		// Each test mounts a new client database, so the recipient counts start at zero.
		HandlersTestSupport.mountNewClientDb("70070010");
		// The template from /recipients/new lists every field name, "inn" among them.
		assertTrue(call("GET", "/refs/recipients/new", null).getAsJsonObject().has("inn"));

		// The REST save returns the new id as a string. SAVE_TOPIC takes the same four fields
		// under ids 0 to 3, in the order inn, name, bill, bic.
		String first = call("POST", "/refs/recipients", Map.of("content",
				Map.of("inn", "7701000001", "name", "ООО Ромашка", "bill", "40702810000000000001", "bic", "049990001"))).getAsString();
		String second = request("SAVE_TOPIC", Map.of("TID", "2.recipients"),
				Map.of("0", "7701000002", "1", "ООО Лютик", "2", "40702810000000000002", "3", "049990002")).get("data").getAsString();
		assertEquals(2, call("GET", "/refs/recipients", null).getAsJsonObject().getAsJsonArray("content").size());
		// "[1]" is the name's field id. The lower-case word matches a name written with a capital,
		// so the match ignores case.
		JsonArray found = call("POST", "/refs/recipients/filter", Map.of("query", "[1] has 'ромашка'")).getAsJsonObject().getAsJsonArray("content");
		assertEquals(1, found.size());
		assertEquals(first, found.get(0).getAsJsonObject().get("ID").getAsString());

		// A save with topicId changes that record, and only the name is sent.
		call("POST", "/refs/recipients", Map.of("topicId", first, "content", Map.of("name", "ООО Ромашка и К")));
		JsonObject loaded = call("GET", "/refs/recipients/" + first, null).getAsJsonObject();
		assertEquals("ООО Ромашка и К", loaded.get("name").getAsString());
		assertEquals("7701000001", loaded.get("inn").getAsString(), "fields left out keep their values");

		call("POST", "/refs/recipients/" + first + "/remove", null);
		// Once removed, the record's id gives RefTopicNotFound.
		assertEquals(Messages.get("RefTopicNotFound", "recipients", first), error("GET", "/refs/recipients/" + first, null));
		// For DEL_TOPIC the TID is book.id.
		request("DEL_TOPIC", Map.of("TID", "2.recipients." + second), null);
		assertEquals(0, call("GET", "/refs/recipients", null).getAsJsonObject().getAsJsonArray("content").size());
	}

	@Test
	void counterpartyWithoutARequiredFieldAndBankBookChangesAreRefused() throws Exception {
		HandlersTestSupport.mountNewClientDb("70070011");
		// A recipient without a name fails, and the message names the field by its title.
		assertEquals(Messages.get("RefFieldRequired", "Наименование получателя"),
				error("POST", "/refs/recipients", Map.of("content", Map.of("inn", "7701000003", "bill", "40702810000000000003", "bic", "049990001"))));
		// SAVE_TOPIC on a bank book is refused with RefNotEditable.
		assertEquals(Messages.get("RefNotEditable", "russian_swift"),
				refusal("SAVE_TOPIC", Map.of("TID", "1.russian_swift"), Map.of("0", "049990009")));
		assertEquals(0, call("GET", "/refs/recipients", null).getAsJsonObject().getAsJsonArray("content").size());
		// a bank book's record can't be deleted, nor a counterparty through a bank book's name
		String saved = request("SAVE_TOPIC", Map.of("TID", "2.recipients"),
				Map.of("0", "7701000004", "1", "ООО Астра", "2", "40702810000000000004", "3", "049990001")).get("data").getAsString();
		// A counterparty's id under a bank book's name is refused too. The count below shows the
		// record is still there.
		assertEquals(Messages.get("RefNotEditable", "russian_swift"), refusal("DEL_TOPIC", Map.of("TID", "1.russian_swift." + saved), null));
		assertEquals(1, call("GET", "/refs/recipients", null).getAsJsonObject().getAsJsonArray("content").size());
	}
}
