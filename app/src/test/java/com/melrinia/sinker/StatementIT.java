/*
 * Registers a client with the test bank server, gives it one account and six operations there,
 * marks a last closed day and synchronizes, then asks the CREATE_VIP handler for statements of
 * that account. statement builds the request parameters, header and column unpack the response,
 * and operation writes one bank record in the object form addRecords takes. The setup order
 * matters: the account exists before its records, and the closed day is set before sync so the
 * synchronized client receives it.
 */
package com.melrinia.sinker;

import static com.melrinia.sinker.ReportsClientDb.request;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.melrinia.pc_banking.engine.TestServer;
import com.melrinia.sinker.services.impl.remote.BankServerFixture;
import com.melrinia.sinker.services.impl.remote.RemoteIT;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The account statement (CREATE_VIP) in its forms, filter and order, and its initial dates, of a client
 * registered with the bank stand-in whose account, operations and last closed day came with SYNCHRONIZER
 * (refusals: StatementExportIT; partial payments: BankRecordsIT).
 */
class StatementIT {

    private static final String ACCOUNT = "40702810900000000631";
    private static final String BIC = "044525999"; // the bank stand-in's own branch
    /**
     * login[0] names the signer session closed in logout, and login[1] is the client that the bank
     * server commands take.
     */
    private static String[] login;

    @BeforeAll
    static void registerFillTheBankAndSync() throws Exception {
        TestServer.installFirmware();
        login = RemoteIT.login("ООО Выписка", "631", "Выпискин", "Виктор");
        String c = login[1];
        BankServerFixture.command("add-account", c, ACCOUNT, "0", "01.01.2024");
        BankServerFixture.addRecords("operation", c, "[" + operation("05.01.2024", "01", null, "1000.00", "ИП Иванов", "Взнос в уставный капитал", "REF-C")
                + "," + operation("09.01.2024", "11", "100.00", null, "ООО Ромашка", "Оплата аренды", "REF-B")
                + "," + operation("09.01.2024", "12", null, "250.00", "ИП Иванов", "Возврат займа", "REF-A")
                + "," + operation("09.01.2024", "14", "0.00", null, "Банк", "Переоценка", "REF-D")
                + "," + operation("11.01.2024", "13", "40.00", null, "ООО Ромашка", "Частичная оплата", "REF-E")
                + "," + operation("12.01.2024", "15", "30.00", null, "ООО Ромашка", "Частичная оплата", "REF-F") + "]");
        // Set only around this sync; the finally block below runs whether or not sync throws.
        BankServerFixture.command("set", "lastClosedDay", "10.01.2024");
        try {
            BankServerFixture.sync();
        } finally {
            BankServerFixture.command("set", "lastClosedDay", "");
        }
    }

    @AfterAll
    static void logout() throws Exception {
        // The client database is unmounted before the session that opened it is closed.
        ReportsClientDb.unmount();
        TestServer.service("/signerSession/close/" + login[0], "");
    }

    private static String operation(String day, String num, String debit, String credit, String corr, String purpose, String ref) {
        // A null debit or credit leaves that key out, so each record carries only the side it
        // moves.
        return "{account:'" + ACCOUNT + "',date:'" + day + "',documentDate:'" + day + "',documentNumber:'" + num + "',operationCode:'01',"
                + (debit == null ? "" : "debit:'" + debit + "',") + (credit == null ? "" : "credit:'" + credit + "',")
                + "corrName:'" + corr + "',paymentPurpose:'" + purpose + "',zzzzzzzOperationRef:'" + ref + "'}";
    }

    /**
     * filter holds name-value pairs, so an odd count throws ArrayIndexOutOfBoundsException at the
     * last name; a null format sends no FORMAT key and yields the full statement.
     */
    private static Map<String, Object> statement(String begin, String end, String format, String... filter) throws Exception {
        Map<String, String> param = new HashMap<>();
        param.put("ACCS", ACCOUNT);
        param.put("BIC", BIC);
        param.put("TYPE", "doc/extract");
        param.put("BDATE", begin);
        param.put("EDATE", end);
        if (format != null)
            param.put("FORMAT", format);
        for (int i = 0; i < filter.length; i += 2)
            param.put(filter[i], filter[i + 1]);
        return request("CREATE_VIP", param, null);
    }

    @SuppressWarnings("unchecked")
    private static List<String> column(Map<String, Object> response, String name) {
        List<Map<String, String>> rows = (List<Map<String, String>>) ((Map<String, Object>) response.get("data")).get("content");
        return rows.stream().map(r -> r.get(name)).collect(Collectors.toList());
    }

    @SuppressWarnings("unchecked")
    private static Map<String, String> header(Map<String, Object> response) {
        // Checking the response type first makes a refusal fail here with its data as the message,
        // instead of with a cast or null error further on.
        assertEquals("list", response.get("type"), String.valueOf(response.get("data")));
        return (Map<String, String>) ((Map<String, Object>) response.get("data")).get("header");
    }

    @Test
    void statementForAPeriodInEachFormat() throws Exception {
        // Both forms must agree on totals traced from the setup: IB 1000.00 is the one credit
        // before the period, CV 250.00 is the period's only credit, DV 170.00 is 100 + 0 + 40 +
        // 30, and OB is 1000 + 250 - 170 = 1080.00.
        for (String format : new String[] {"standard", "brief"}) {
            Map<String, Object> r = statement("09.01.2024", "12.01.2024", format);
            Map<String, String> h = header(r);
            assertEquals("1000.00", h.get("IB"), format);
            assertEquals("1080.00", h.get("OB"));
            assertEquals("250.00", h.get("CV"));
            assertEquals("170.00", h.get("DV"));
            assertEquals("1", h.get("F"), "the period passes the last closed day 10.01");
            // the zero revaluation (14) is left out of both forms; date, then number
            assertEquals(List.of("11", "12", "13", "15"), column(r, "ND"));
        }
        // A single closed day with no FORMAT: the zero record 14 is listed after the two other
        // records of that day.
        Map<String, Object> all = statement("09.01.2024", "09.01.2024", null);
        assertEquals(List.of("11", "12", "14"), column(all, "ND"), "without a form the zero operation stays");
        assertFalse(header(all).containsKey("F"), "09.01 is a closed day");
    }

    @Test
    void filterAndSortOrder() throws Exception {
        // The filters keep the three debits of one correspondent, and -REF sorts by reference
        // descending: REF-F, REF-E and REF-B give numbers 15, 13 and 11, and their debits 30 + 40
        // + 100 make DV 170.00.
        Map<String, Object> r = statement("09.01.2024", "12.01.2024", "standard", "OPER_TYPE", "-1",
                "CORR_NAME", "Ромашка", "SORTING_ORDER", "-REF");
        Map<String, String> h = header(r);
        assertEquals(List.of("15", "13", "11"), column(r, "ND"));
        assertEquals("170.00", h.get("DV"));
        assertEquals("", h.get("OB"), "a filtered statement has no closing balance");
        assertEquals("-1", h.get("OPER_TYPE"));
    }

    @Test
    @SuppressWarnings("unchecked")
    void initDates() throws Exception {
        // No parameters are needed; both dates must parse, and BEGIN_DATE must come strictly
        // before END_DATE.
        Map<String, Object> dates = request("GET_INIT_DATES_FOR_EXTRACT", Map.of(), null);
        Map<String, String> d = (Map<String, String>) dates.get("data");
        assertNotNull(ReportsClientDb.date(d.get("BEGIN_DATE")));
        assertTrue(ReportsClientDb.date(d.get("BEGIN_DATE")).before(ReportsClientDb.date(d.get("END_DATE"))), d.toString());
    }
}
