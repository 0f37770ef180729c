package com.melrinia.sinker.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** R3 /export/paymentList and /export/thesaurus of the client's data (report and bankCurrencyRate: StatementExportIT). */
class ListExportIT {

    private static long first;
    private static long second;

    @BeforeAll
    static void mount() throws Exception {
        ExportTestClient.mount();
        first = ExportTestClient.savePayment("31", "100.00");
        second = ExportTestClient.savePayment("32", "250.75");
    }

    @AfterAll
    static void unmount() throws Exception {
        ExportTestClient.unmount();
    }

    @Test
    void paymentList() throws Exception {
        Map<String, Object> data = new HashMap<>();
        data.put("title", "Реестр платежей");
        data.put("docIds", Arrays.asList(first, second));
        JsonObject html = ExportTestClient.export("/paymentList", "HTML", data);
        assertEquals(200, html.get("status").getAsInt(), html.toString());
        String page = new String(ExportTestClient.fetch(html.get("filePath").getAsString()), StandardCharsets.UTF_8);
        assertTrue(page.contains("250.75") || page.contains("250,75"), page);
        // a period given by its start alone is shown by its start alone
        data.put("beginDate", "01.01.2024");
        page = new String(ExportTestClient.fetch(ExportTestClient.export("/paymentList", "HTML", data).get("filePath").getAsString()), StandardCharsets.UTF_8);
        assertTrue(page.contains(">с 01.01.2024</span>"), page);
    }

    /**
     * A filter over books kept in class fields (currency, currency_rates: the bank's, which came with the sync of
     * ExportTestClient) and over one kept in the content array (recipients).
     */
    @Test
    void thesaurusWithFilter() throws Exception {
        String page = thesaurus("currency", Collections.singletonMap("num_code", "978"));
        assertTrue(page.contains("EUR") && !page.contains("USD"), page);
        page = thesaurus("currency_rates", Collections.singletonMap("rate_date", "11.01.2024"));
        assertTrue(page.contains("EUR") && page.contains("92.5") && !page.contains("91.2345"), page);
        // the PDF is named by the date of the rates, and without a date by the book alone
        for (String[] c : new String[][] {{"11.01.2024", "Курсы валют ЦБ за 11.01.2024.pdf"}, {null, "Курсы валют ЦБ.pdf"}}) {
            Map<String, Object> data = new HashMap<>();
            data.put("thesaurusType", "currency_rates");
            data.put("fieldValues", c[0] == null ? new HashMap<>() : Collections.singletonMap("rate_date", c[0]));
            assertEquals(c[1], ExportTestClient.export("/thesaurus", "PDF", data).get("fileName").getAsString());
        }
        for (String[] r : new String[][] {{"ООО Василек", "044525111"}, {"ООО Незабудка", "044525222"}, {"ООО Д'Артаньян", "044525333"}}) {
            Map<String, String> rcpt = new HashMap<>();
            rcpt.put("1", r[0]);
            rcpt.put("2", "40702810900000000078");
            rcpt.put("3", r[1]);
            ExportTestClient.doRequest("SAVE_TOPIC", Collections.singletonMap("TID", "2.recipients"), rcpt);
        }
        page = thesaurus("recipients", Collections.singletonMap("bic", "044525222"));
        assertTrue(page.contains("ООО Незабудка") && !page.contains("ООО Василек"), page);
        // a value with a quote is a value, not a part of the query
        page = thesaurus("recipients", Collections.singletonMap("name", "ООО Д'Артаньян"));
        assertTrue(page.contains("044525333") && !page.contains("044525222"), page);
    }

    private static String thesaurus(String type, Map<String, String> filter) throws Exception {
        Map<String, Object> data = new HashMap<>();
        data.put("thesaurusType", type);
        data.put("fieldValues", new HashMap<>(filter));
        JsonObject html = ExportTestClient.export("/thesaurus", "HTML", data);
        assertEquals(200, html.get("status").getAsInt(), html.toString());
        return new String(ExportTestClient.fetch(html.get("filePath").getAsString()), StandardCharsets.UTF_8);
    }
}
