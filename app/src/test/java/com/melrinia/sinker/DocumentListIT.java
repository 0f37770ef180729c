/*
 * Exercises the document list keys on a client's saved payments and bank enclosures. Two payments
 * are saved and the second is moved to status 7. DOC_LIST is then read with and without a status
 * filter, the salary registry list and FDOC_LIST with a query in the body are checked, and after a
 * bank sync DOC_LIST must return only the enclosures inside a date period. The last two calls
 * check the refusals for a missing or malformed parameter. Rows are compared as "ID:SUM:RCPT"
 * strings built by rows(), so every list assertion depends on row order.
 */
package com.melrinia.sinker;

import static com.melrinia.sinker.DocsTestClient.data;
import static com.melrinia.sinker.DocsTestClient.params;
import static com.melrinia.sinker.DocsTestClient.request;
import static com.melrinia.sinker.DocsTestClient.savePayment;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/** The document lists (DOC_LIST, FDOC_LIST) on saved documents. */
class DocumentListIT {

    @Test
    void listsShowTheSavedDocumentsByFilter() throws Exception {
        // The client is created first because savePayment, data and the enclosure records below
        // all work on the client it mounts; its clientId and account are read further down.
        DocsTestClient client = new DocsTestClient("772");
        long first = savePayment("1500.00", "ООО Лютик");
        long second = savePayment("200", "ИП Петров");
        // Giving only the second payment status 7 lets the STATUS filter below tell the two
        // payments apart.
        data("CHANGE_DOC_STATE", params("ID", String.valueOf(second), "STATUS", "7"), null);

        // FIELDS 6;11 with MAP SUM;RCPT names those two columns SUM and RCPT, which is what rows()
        // reads; the Filter value must come back unchanged in the header.
        JsonObject list = data("DOC_LIST", params("DT", "doc/payment", "FIELDS", "6;11", "MAP", "SUM;RCPT", "Filter", "все"), null).getAsJsonObject();
        assertEquals("все", list.getAsJsonObject("header").get("Filter").getAsString());
        assertEquals(List.of(first + ":1500.00:ООО Лютик", second + ":200:ИП Петров"), rows(list.getAsJsonArray("content")));

        assertEquals(List.of(second + ":200:ИП Петров"), rows(data("DOC_LIST",
                params("DT", "doc/payment", "FIELDS", "6;11", "MAP", "SUM;RCPT", "STATUS", "7"), null).getAsJsonObject().getAsJsonArray("content")));
        // With no payment in status 0 from that begin date, the salary registry list must come
        // back empty rather than as an error.
        assertEquals(List.of(), rows(data("SALARY_REGISTRY_PAYMENT_LIST",
                params("DT", "doc/payment", "STATUS", "0", "BDate", "01.01.2000"), null).getAsJsonObject().getAsJsonArray("content")));

        // FDOC_LIST takes its filter in the request body; with no statuses and the query
        // AMOUNT>1000, only the 1500.00 payment passes and the 200 one does not.
        JsonElement filtered = data("FDOC_LIST", params("DT", "doc/payment"),
                Map.of("statuses", List.of(), "query", "AMOUNT>1000"));
        assertEquals(1, filtered.getAsJsonObject().getAsJsonArray("documentList").size(), filtered.toString());
        assertEquals(first, filtered.getAsJsonObject().getAsJsonArray("documentList").get(0).getAsJsonObject().get("DOC_ID").getAsLong());

        // the bank's statement enclosures (of the account's days since its opening today) by the period of their operation date
        String today = new java.text.SimpleDateFormat("dd.MM.yyyy").format(new java.util.Date());
        // The L makes the product a long: 40 * 86400000 is 3,456,000,000, which is more than an
        // int can hold (2,147,483,647), so without it the offset would wrap to a wrong date.
        String later = new java.text.SimpleDateFormat("dd.MM.yyyy").format(new java.util.Date(System.currentTimeMillis() + 40L * 86400000));
        com.melrinia.sinker.services.impl.remote.BankServerFixture.addRecords("enclosure", client.clientId, "[{ACCOUNT:'" + client.account
                + "',OPER_DATE:'" + later + "',AMOUNT:'1.00'},{ACCOUNT:'" + client.account + "',OPER_DATE:'" + today + "',AMOUNT:'2.00'}]");
        com.melrinia.sinker.services.impl.remote.BankServerFixture.sync();
        // BDate and EDate are both today, so the record dated 40 days later falls outside the
        // period and only the 2.00 record remains.
        JsonElement period = data("DOC_LIST", params("DT", "doc/enclosure", "BDate", today, "EDate", today), null);
        assertEquals(1, period.getAsJsonObject().getAsJsonArray("content").size(), period.toString());
        assertEquals("2.00", period.getAsJsonObject().getAsJsonArray("content").get(0).getAsJsonObject().get("AMOUNT").getAsString());

        // Without DT the answer's data carries the refusal text itself.
        assertEquals("Не задан обязательный параметр DT", request("DOC_LIST", params(), null).get("data").getAsString());
        // Day 32 and month 13 cannot be parsed, so the answer's type is "error".
        assertEquals("error", request("DOC_LIST", params("DT", "doc/payment", "BDate", "32.13.2026"), null).get("type").getAsString());
        client.close();
    }

    /**
     * Turns each list row into "ID:SUM:RCPT" in the order the rows arrive, so the assertions above
     * also check order; a row without one of these fields fails on the null get.
     */
    private static List<String> rows(Iterable<JsonElement> content) {
        List<String> rows = new ArrayList<>();
        for (JsonElement e : content) {
            JsonObject o = e.getAsJsonObject();
            rows.add(o.get("ID").getAsString() + ":" + o.get("SUM").getAsString() + ":" + o.get("RCPT").getAsString());
        }
        return rows;
    }
}
