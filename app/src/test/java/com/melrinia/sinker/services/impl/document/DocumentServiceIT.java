/*
 * Exercises the /docs REST services through DocsTestClient as the page would. A payment is made
 * from a template, saved, validated, listed, commented, given recipients, attachments and
 * services, and finally removed in a batch. A bank letter and an incoming payment request arrive
 * through BankServerFixture syncs and are read, printed, searched and answered with a signed
 * refusal whose status comes back with a later sync. Each test opens its own client and closes it
 * at the end.
 */
package com.melrinia.sinker.services.impl.document;

import static com.melrinia.sinker.DocsTestClient.data;
import static com.melrinia.sinker.DocsTestClient.ok;
import static com.melrinia.sinker.DocsTestClient.params;
import static com.melrinia.sinker.DocsTestClient.service;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melrinia.sinker.DocsTestClient;
import com.melrinia.sinker.services.impl.remote.BankServerFixture;
import com.melrinia.util.Utils;

/** The /docs services as the page calls them. */
class DocumentServiceIT {

    /**
     * Parses the body returned by ok as a JSON object, for the services that answer with one.
     */
    private static JsonObject json(HttpResponse<String> r) {
        return JsonParser.parseString(ok(r)).getAsJsonObject();
    }

    @Test
    void documentThroughTheDocsServices() throws Exception {
        DocsTestClient client = new DocsTestClient("773");
        // The new payment comes prefilled from the client's data, so the payer name is already set
        // before anything is entered.
        Map<String, Object> doc = new com.google.gson.Gson().fromJson(ok(service("GET",
                "/docs/payment/new?account=" + client.account + "&bic=" + DocsTestClient.BIC, null)), Map.class);
        assertEquals("ООО Ромашка", doc.get("PAYER_NAME"));
        doc.putAll(Map.of("AMOUNT", "250.00", "RCPT_NAME", "ООО Лютик", "RCPT_ACCOUNT", "40702810900000000002",
                "RCPT_BANK_BIC", DocsTestClient.BIC, "QUEUE", "5", "PAYMENT_DETAILS", "Оплата"));
        // Both saves answer with the new id as plain text; the second one is stored as a draft.
        long id = Long.parseLong(ok(service("POST", "/docs/payment", Map.of("content", doc))));
        long other = Long.parseLong(ok(service("POST", "/docs/payment", Map.of("content", doc, "draft", true))));
        doc.put("RCPT_NAME", "");
        // With the recipient name cleared, validation refuses the save with 400 and a message
        // naming the field. The quotes appear escaped because the message sits inside a JSON
        // string.
        HttpResponse<String> empty = service("POST", "/docs/payment", Map.of("content", doc));
        assertEquals(400, empty.statusCode());
        assertTrue(empty.body().contains("Поле \\\"Получатель\\\" обязательно для заполнения"), empty.body());

        // An empty status list returns every payment, which here is only the two saved above; the
        // refused save left nothing.
        JsonArray list = json(service("POST", "/docs/payment/filter", Map.of("statuses", List.of()))).getAsJsonArray("documentList");
        assertEquals(2, list.size(), list.toString());
        assertEquals("250.00", json(service("GET", "/docs/payment/" + id, null)).getAsJsonObject("content").get("AMOUNT").getAsString());

        ok(service("POST", "/docs/payment/" + id + "/comment", "Срочно"));
        ok(service("POST", "/docs/payment/" + id + "/comment/remove", ""));
        ok(service("POST", "/docs/payment/" + id + "/setRead", "false"));
        // The recipients are stored and returned as a JSON array of numbers.
        ok(service("POST", "/docs/payment/" + id + "/recipients", List.of("7", "8")));
        assertEquals("[7,8]", ok(service("GET", "/docs/payment/" + id + "/recipients", null)));
        // With depth=2 two history entries are returned, and the recipients save must be the one
        // at index 1.
        JsonArray history = JsonParser.parseString(ok(service("GET", "/docs/payment/" + id + "/history?depth=2", null))).getAsJsonArray();
        assertEquals("SAVE_RECIPIENTS", history.get(1).getAsJsonObject().get("actionType").getAsString());

        // The attachment body is the hex 414243, which is the bytes ABC. asBinary returns them
        // base64-encoded as QUJD, and asFile writes them back as ABC.
        long attach = data("SAVE_ATTACH", params("NAME", "a.txt", "DOC_TYPE", "doc/payment", "DOC_ID", String.valueOf(id)), "414243").getAsLong();
        assertEquals("QUJD", json(service("GET", "/docs/payment/" + id + "/attachments/" + attach + "/asBinary", null)).get("base64Content").getAsString());
        File out = File.createTempFile("r1docs", ".txt");
        ok(service("GET", "/docs/payment/" + id + "/attachments/" + attach + "/asFile?path=" + URLEncoder.encode(out.getPath(), StandardCharsets.UTF_8), null));
        assertEquals("ABC", Files.readString(out.toPath()));
        // All attachments of the document are returned together as one ZIP file.
        assertTrue(json(service("GET", "/docs/payment/" + id + "/attachments", null)).get("fileName").getAsString().endsWith(".zip"));
        ok(service("POST", "/docs/payment/" + id + "/attachments/" + attach + "/remove", ""));

        // Exactly one of the two saved payments counts as unprocessed.
        assertEquals(1, Integer.parseInt(ok(service("GET", "/docs/payment/unprocessedCount", null))));
        JsonObject nativeNames = json(service("GET", "/docs/nativeNames", null));
        assertEquals("Платежное поручение", nativeNames.get("doc/payment").getAsString());
        assertEquals("Письмо в банк", nativeNames.get("doc/letter").getAsString());
        // the other kinds the client makes or gets are named as their definitions name them
        for (com.google.gson.JsonElement meta : JsonParser.parseString(ok(service("POST", "/docs/meta",
                List.of("salary_registry", "payment_request", "currency_sale", "budget_expense_list", "enclosure")))).getAsJsonArray()) {
            String type = meta.getAsJsonObject().get("type").getAsString();
            assertEquals(meta.getAsJsonObject().get("description").getAsString(), nativeNames.has(type) ? nativeNames.get(type).getAsString() : null, type);
        }
        assertTrue(ok(service("GET", "/docs/payment/meta", null)).contains("NUM_DOC"));

        // Turning on prolongedOperDay for the document is reported as SUCCESS and stored on it as
        // IS_PROLONGED_OPER_DAY "1".
        JsonArray changed = JsonParser.parseString(ok(service("POST", "/docs/payment/changeServices",
                Map.of("docIds", List.of(id), "prolongedOperDay", true)))).getAsJsonArray();
        assertEquals("SUCCESS", changed.get(0).getAsJsonObject().get("result").getAsString());
        assertEquals("1", json(service("GET", "/docs/payment/" + id, null)).getAsJsonObject("content").get("IS_PROLONGED_OPER_DAY").getAsString());

        // The draft is first set to status 4, so removeList succeeds for the first payment and
        // reports ERROR for the draft, with results in request order.
        ok(service("POST", "/docs/payment/" + other + "/status", Map.of("status", 4, "motive", "Принят банком")));
        JsonArray removed = JsonParser.parseString(ok(service("POST", "/docs/payment/removeList", List.of(id, other)))).getAsJsonArray();
        assertEquals("SUCCESS", removed.get(0).getAsJsonObject().get("code").getAsString(), removed.toString());
        assertEquals("ERROR", removed.get(1).getAsJsonObject().get("code").getAsString(), removed.toString());
        client.close();
    }

    /** A letter from the bank, delivered (2), comes with the bank's message and the time it came, which its print stamps. */
    @Test
    void letterFromTheBank() throws Exception {
        // The letter comes from the bank side: add-document places it with status 2 and its
        // message, and the sync brings it into the client database.
        DocsTestClient client = new DocsTestClient("788");
        File file = File.createTempFile("letter", ".json");
        Files.writeString(file.toPath(), "{\"DATE_DOC\":\"14.12.2026\",\"NUM_DOC\":\"55\",\"SUBJ_LETTER\":\"Тарифы\",\"externalId\":\"990055\"}");
        BankServerFixture.command("add-document", client.clientId, "doc/letter", file.getPath(), "2", "Доставлен");
        BankServerFixture.sync();
        // In the list row, C holds the status message and T must not be null; both come from the
        // bank with the letter.
        JsonObject row = data("DOC_LIST", params("DT", "doc/letter"), null).getAsJsonObject().getAsJsonArray("content").get(0).getAsJsonObject();
        assertEquals("Доставлен", row.get("C").getAsString(), row.toString());
        assertTrue(!row.get("T").isJsonNull(), row.toString());
        // The PDF print's text must contain the subject and no literal "null" printed for a
        // missing field.
        String print = com.melrinia.sinker.export.ExportTestClient.pdfText("doc/letter", row.get("ID").getAsLong());
        assertTrue(print.contains("Тарифы") && !print.contains("null"), print);
        client.close();
    }

    /** The bank's incoming payment request comes with the sync (once), is found by its fields; a refusal linked to it goes to the bank. */
    @Test
    void findPaymentRequestOfARefusal() throws Exception {
        DocsTestClient client = new DocsTestClient("786");
        File file = File.createTempFile("request", ".json");
        Files.writeString(file.toPath(), "{\"DATE_DOC\":\"10.12.2026\",\"NUM_DOC\":\"77\",\"AMOUNT\":\"5000.00\",\"externalId\":\"990077\"}");
        BankServerFixture.command("add-document", client.clientId, "doc/incoming_payment_request", file.getPath());
        // Two syncs run, yet the list must still hold exactly one request, so repeating the sync
        // does not add it again.
        BankServerFixture.sync();
        BankServerFixture.sync();
        JsonArray listed = data("DOC_LIST", params("DT", "doc/incoming_payment_request", "STATUS", "11"), null).getAsJsonObject().getAsJsonArray("content");
        assertEquals(1, listed.size(), listed.toString());
        // A search by number alone finds the request and its bank id; no refusal is linked yet, so
        // linkId is absent or null.
        JsonObject found = json(service("POST", "/docs/findPaymentRequest", Map.of("content", Map.of("NUM_DOC", "77"))));
        long paymentRequest = found.get("incomingPaymentRequestId").getAsLong();
        assertEquals("990077", found.get("incomingPaymentRequestAbsDocId").getAsString(), found.toString());
        assertTrue(found.get("linkId") == null || found.get("linkId").isJsonNull());

        // The refusal is made from the template for the account and filled with the request's
        // number, date and a reason. It is then saved and linked as notifier, with the request as
        // listener.
        JsonObject doc = data("CREATE_DOCUMENT", params("Content-Type", "doc/refuse_accept", "acc", client.account), null).getAsJsonObject();
        Map.of("PAYMENT_REQUEST_NUM", "77", "PAYMENT_REQUEST_DATE", "10.12.2026", "REASON", "Не заказывали").forEach(doc::addProperty);
        long refusal = data("SAVE_DOC", params("Content-Type", "doc/refuse_accept"), doc).getAsLong();
        data("HANDLE_DOC_LINKS", params("action", "add", "listenerType", "doc/incoming_payment_request",
                "listenerId", String.valueOf(paymentRequest), "notifierType", "doc/refuse_accept", "notifierId", String.valueOf(refusal)), null);
        // Once the link exists, a search also matching the amount returns the refusal's id as
        // linkId.
        found = json(service("POST", "/docs/findPaymentRequest", Map.of("content", Map.of("NUM_DOC", "77", "AMOUNT", "5000.00"))));
        assertEquals(refusal, found.get("linkId").getAsLong(), found.toString());
        // A number that matches nothing gives the JSON literal null, while an empty content is
        // refused with 400.
        assertEquals("null", ok(service("POST", "/docs/findPaymentRequest", Map.of("content", Map.of("NUM_DOC", "78")))));
        assertEquals(400, service("POST", "/docs/findPaymentRequest", Map.of("content", Map.of())).statusCode());

        // signed as the page signs it (FIELD=value lines, cp1251), sent with the next sync, which brings the bank's new status of the request
        StringBuilder text = new StringBuilder();
        // The signed text is the content's fields as FIELD=value lines, in the order LOAD_DOC
        // returns them, encoded in Cp1251. login[0] serves as the signer session id and login[2]
        // as KEY_ID.
        data("LOAD_DOC", params("Content-Type", "doc/refuse_accept", "ID", String.valueOf(refusal)), null).getAsJsonObject()
                .getAsJsonObject("content").entrySet().forEach(e -> text.append(e.getKey()).append('=').append(e.getValue().getAsString()).append('\n'));
        String sign = new Gson().fromJson(ok(service("POST", "/signerSession/cmsSign/" + client.login[0],
                Map.of("data", Utils.bytesToHex(text.toString().getBytes("Cp1251"))))), String.class);
        // SIGN_DOC answers "1" once the signature is stored.
        assertEquals("1", data("SIGN_DOC", params("Content-Type", "doc/refuse_accept", "ID", String.valueOf(refusal), "SIGN", sign,
                "KEY_ID", client.login[2], "TIMESTAMP", "11.12.2026 12:00:00"), null).getAsString());
        // The bank sets the request's status to 7. The next sync brings that status and also sends
        // the signed refusal, which then reads status 4.
        BankServerFixture.command("set-status", "990077", "7", "Отказ от акцепта");
        BankServerFixture.sync();
        assertEquals(7, data("LOAD_DOC", params("Content-Type", "doc/incoming_payment_request", "ID", String.valueOf(paymentRequest)), null)
                .getAsJsonObject().get("status").getAsInt());
        assertEquals(4, data("LOAD_DOC", params("Content-Type", "doc/refuse_accept", "ID", String.valueOf(refusal)), null)
                .getAsJsonObject().get("status").getAsInt(), "accepted by the bank");
        client.close();
    }
}
