/*
 * Checks utility handlers called through HandlersTestSupport: bank cross rates, postal indexes
 * from the address base, work-day arithmetic and the time of the last sync. Setup registers a
 * client, adds four cross rates and one calendar holiday at the test bank server and synchronizes,
 * so the handlers read them from the mounted client database. Refusals are compared with the
 * Messages text built from the same key and arguments. syncTimeIsTheMountedClients switches to
 * another client, so its finally block must share and mount the first client again before other
 * tests run.
 */
package com.melrinia.sinker;

import static com.melrinia.sinker.HandlersTestSupport.refusal;
import static com.melrinia.sinker.HandlersTestSupport.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.melrinia.pc_banking.engine.TestServer;
import com.melrinia.sinker.services.impl.remote.BankServerFixture;
import com.melrinia.sinker.services.impl.remote.RemoteIT;
import com.melrinia.sinker.util.Messages;

/** Bank cross rates, postal index from the distribution's claddr.odb, work days. */
class UtilityHandlersIT {

	/**
	 * Uses the same dd.MM.yyyy form as the workday answers, so expectations built from closest
	 * compare as plain strings.
	 */
	private static final SimpleDateFormat DATE = new SimpleDateFormat("dd.MM.yyyy");

	private static String[] login;

	/** The bank's cross rates and its work-day calendar come with SYNCHRONIZER to a client registered with the bank stand-in. */
	@BeforeAll
	static void synced() throws Exception {
		login = RemoteIT.login("ООО Курс", "191", "Курсов", "Карл");
		for (String[] r : new String[][] {{"USD", "01.12.2026", "90.10"}, {"USD", "10.12.2026", "91.20"},
				{"EUR", "10.12.2026", "99.30"}, {"EUR", "11.12.2026", "98.00"}})
			BankServerFixture.command("add-cross-rate", r[0], "RUB", r[1], r[2]);
		BankServerFixture.addRef("calendar", "date", "07.01.2031");
		BankServerFixture.sync();
	}

	@AfterAll
	static void unmount() throws Exception {
		TestServer.service("/sinkerTransportBridge/unmountClientDB", "");
		TestServer.service("/signerSession/close/" + login[0], "");
	}

	@Test
	void bankCrossRatesOnADate() throws Exception {
		// On the second USD rate date both currencies have a rate, which gives two rows: EUR
		// first, and USD with 91.20 second.
		JsonObject rates = request("GET_BANK_RATES", Map.of("BRANCH_ID", "1", "DATE", "10.12.2026"), null).getAsJsonObject("data");
		assertEquals("10.12.2026", rates.getAsJsonObject("header").get("DATE").getAsString());
		JsonArray rows = rates.getAsJsonArray("content");
		assertEquals(2, rows.size(), rates.toString());
		assertEquals("EUR", rows.get(0).getAsJsonObject().get("CF").getAsString());
		assertEquals("91.20", rows.get(1).getAsJsonObject().get("R").getAsString());
		// The day before has only the earlier USD rate, so the header reports that rate's date.
		assertEquals("01.12.2026", request("GET_BANK_RATES", Map.of("BRANCH_ID", "1", "DATE", "09.12.2026"), null)
				.getAsJsonObject("data").getAsJsonObject("header").get("DATE").getAsString(), "the last rates not later than the date");
		// If no bank carries that BIC, branch stays null and Map.of below throws
		// NullPointerException.
		String branch = null; // the branch of the client's account at 044525225, as the client's bank records name it
		for (JsonElement bank : request("REGISTRY_INFO", Map.of(), null).getAsJsonObject("data").getAsJsonArray("banks"))
			if ("044525225".equals(bank.getAsJsonObject().get("BIC").getAsString()))
				branch = bank.getAsJsonObject().get("BRANCH_ID").getAsString();
		// The rows must equal those of branch 1, compared as JSON arrays element by element.
		assertEquals(rows, request("GET_BANK_RATES", Map.of("BRANCH_ID", branch, "DATE", "10.12.2026"), null)
				.getAsJsonObject("data").getAsJsonArray("content"), "the bank's rates at the branch " + branch + " of the client");

		// Month 13 fails parsing, and the message carries the raw value.
		assertEquals(Messages.get("query.date.wrongformat", "31.13.2026"), refusal("GET_BANK_RATES", Map.of("BRANCH_ID", "1", "DATE", "31.13.2026"), null));
		assertEquals(Messages.get("ParamNotFound", "BRANCH_ID"), refusal("GET_BANK_RATES", Map.of("DATE", "10.12.2026"), null));
	}

	/** GET_TIME's time of the last sync is the mounted client's: another client, not synced yet, gets the current time. */
	@Test
	void syncTimeIsTheMountedClients() throws Exception {
		BankServerFixture.sync();
		String synced = request("GET_TIME", Map.of("TYPE", "SYNCH_TIME"), null).get("data").getAsString();
		// Sleeping over a second puts the other client's answer, the current time, at least a
		// second after the first client's sync time.
		Thread.sleep(1100);
		String[] other = RemoteIT.login("ООО Время", "196", "Временов", "Виктор");
		try {
			assertFalse(synced.equals(request("GET_TIME", Map.of("TYPE", "SYNCH_TIME"), null).get("data").getAsString()));
		} finally {
			// The other session is closed first, then the first session is shared and its database
			// mounted again, so later tests see the first client.
			RemoteIT.call("/signerSession/close/" + other[0], "");
			RemoteIT.call("/signerSession/shared/" + login[0], "");
			RemoteIT.call("/sinkerTransportBridge/mountClientDB/" + login[1], "");
		}
	}

	@Test
	void crossRatesAreSentAgainOnlyWhenChanged() throws Exception {
		BankServerFixture.sync();
		// The sync just above brings the client up to date, so this second one sends no cross_rate
		// table.
		assertFalse(BankServerFixture.sync().contains("REFS.cross_rate"), "the client's version of the rates is the bank's");
		BankServerFixture.command("add-cross-rate", "USD", "RUB", "14.12.2026", "92.00");
		// A new rate changes the bank's version, and the next sync carries the table again.
		assertTrue(BankServerFixture.sync().contains("REFS.cross_rate"));
	}

	@Test
	void postalIndexFromTheAddressBase() throws Exception {
		TestServer.url();
		Map<String, String> street = new HashMap<>(Map.of("REGION", "г Москва", "CITY", "г Зеленоград", "STREET", "ул Юности"));
		assertEquals("124482", request("GET_INDEXES", street, null).get("data").getAsString());

		// city is a HashMap because SELECTED_INDEX is replaced below, and Map.of maps reject
		// changes.
		Map<String, String> city = new HashMap<>(Map.of("REGION", "г Москва", "CITY", "г Зеленоград", "STREET", "ул Новая", "SELECTED_INDEX", "124461"));
		// The answer lists the city's indexes joined by a semicolon.
		assertEquals("124460;124482", request("GET_INDEXES", city, null).get("data").getAsString(), "the street has none: its city's");

		Map<String, String> settlement = Map.of("REGION", "обл Новосибирская", "DISTRICT", "р-н Новосибирский", "SETTLEMENT", "рп Краснообск",
				"STREET", "ул Центральная");
		assertEquals("630500", request("GET_INDEXES", settlement, null).get("data").getAsString());

		city.put("SELECTED_INDEX", "12446");
		// The five-digit selected index is refused, while the six-digit one above was accepted.
		assertEquals(Messages.get("IncorrectSelectedIndex"), refusal("GET_INDEXES", city, null));
	}

	@Test
	void workDaysForEachRequestType() throws Exception {
		assertEquals("false", workdays("CHECK_IS_WORKDAY", "CHECK_DATE", "07.01.2031"), "a holiday of the calendar");
		assertEquals("true", workdays("CHECK_IS_WORKDAY", "CHECK_DATE", "08.01.2031"));
		assertEquals("4", workdays("GET_WORKDAYS_AMOUNT", "BEGIN_DATE", "03.01.2031", "END_DATE", "10.01.2031"),
				"06, 08, 09 and 10 January: the 7th is a holiday, 4th and 5th a weekend");
		// Counting starts after BEGIN_DATE: the five workdays skip the weekend and the calendar
		// holiday and land on the second Monday after BEGIN_DATE.
		assertEquals("13.01.2031", workdays("CALC_WORKDAY", "BEGIN_DATE", "03.01.2031", "TERM", "5"));
		// GET_CLOSEST_WORKDAY may answer today and GET_PREVIOUS_WORKDAY never does, matching the
		// includeDate flags passed to closest.
		assertEquals(DATE.format(closest(new Date(), 1, true)), workdays("GET_CLOSEST_WORKDAY"));
		assertEquals(DATE.format(closest(new Date(), -1, false)), workdays("GET_PREVIOUS_WORKDAY"));

		// An unknown REQUEST_TYPE and a TERM that is not a number both get the same
		// CanNotGetWorkdays refusal.
		assertEquals(Messages.get("CanNotGetWorkdays"), refusal("GET_WORKDAYS", Map.of("REQUEST_TYPE", "NEXT_HOLIDAY"), null));
		assertEquals(Messages.get("CanNotGetWorkdays"), refusal("GET_WORKDAYS", Map.of("REQUEST_TYPE", "CALC_WORKDAY", "BEGIN_DATE", "03.01.2031", "TERM", "пять"), null));
	}

	private static String workdays(String type, String... param) throws Exception {
		// param holds name-value pairs added after REQUEST_TYPE; an odd count throws
		// ArrayIndexOutOfBoundsException.
		Map<String, String> p = new HashMap<>();
		p.put("REQUEST_TYPE", type);
		for (int i = 0; i < param.length; i += 2)
			p.put(param[i], param[i + 1]);
		return request("GET_WORKDAYS", p, null).get("data").getAsString();
	}

	/** A weekday from date on (or strictly before it): today's tests have no holidays near. */
	private static Date closest(Date date, int step, boolean includeDate) {
		Calendar day = Calendar.getInstance();
		day.setTime(date);
		// When the date itself may not count, one step is taken before the weekend check. For
		// example, on a Sunday, step 1 with includeDate gives Monday, while step -1 without it
		// goes to Saturday and then to Friday.
		if (!includeDate)
			day.add(Calendar.DATE, step);
		while (day.get(Calendar.DAY_OF_WEEK) == Calendar.SATURDAY || day.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY)
			day.add(Calendar.DATE, step);
		return day.getTime();
	}
}
