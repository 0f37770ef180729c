/*
 * Checks two print exports for the mounted client: a salary registry saved through SAVE_DOC, and a
 * recall whose print is built from the payment attached to it. Each test renders HTML and checks
 * the fetched page text, then renders PDF and checks only the file's leading signature.
 */
package com.melrinia.sinker.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** R3 /export/document of a recall and R3 /export/salaryRegistry of the client's data (EXPORT_CURM_CONTRACT: BankRecordsIT). */
class RecallContractSalaryExportIT {

    @BeforeAll
    static void mount() throws Exception {
        ExportTestClient.mount();
    }

    @AfterAll
    static void unmount() throws Exception {
        ExportTestClient.unmount();
    }

    @Test
    void salaryRegistry() throws Exception {
        // A salary registry on ACC1 with number 41 and a total of 84500.25; the page is checked
        // for 84500 alone, so the decimal separator and fraction do not matter.
        Map<String, String> doc = new HashMap<>();
        doc.put("DATE_DOC", "15.01.2024");
        doc.put("NUM_DOC", "41");
        doc.put("ACCOUNT", ExportTestClient.ACC1);
        doc.put("CLIENT_NAME", "ООО Ромашка");
        doc.put("EMPLOYEES_QUANTITY", "2");
        doc.put("TOTAL_SALARY", "84500.25");
        Map<String, String> param = new HashMap<>();
        param.put("Content-Type", "doc/salary_registry");
        JsonObject saved = ExportTestClient.doRequest("SAVE_DOC", param, doc);
        assertEquals("object", saved.get("type").getAsString(), saved.toString());

        Map<String, Object> data = new HashMap<>();
        data.put("docType", "doc/salary_registry");
        // The id from SAVE_DOC's reply, sent as a one-element list.
        data.put("docIds", Collections.singletonList(saved.get("data").getAsLong()));
        JsonObject html = ExportTestClient.export("/salaryRegistry", "HTML", data);
        assertEquals(200, html.get("status").getAsInt(), html.toString());
        String page = new String(ExportTestClient.fetch(html.get("filePath").getAsString()), StandardCharsets.UTF_8);
        assertTrue(page.contains("84500") && page.contains("41") && page.contains(ExportTestClient.ACC1), page);
        JsonObject pdf = ExportTestClient.export("/salaryRegistry", "PDF", data);
        byte[] bytes = ExportTestClient.fetch(pdf.get("filePath").getAsString());
        // Only the first five bytes are decoded, as ISO-8859-1, and they must form the PDF header.
        assertTrue(new String(bytes, 0, 5, StandardCharsets.ISO_8859_1).startsWith("%PDF-"));
    }

    @Test
    void recallPrintsTheRecalledDocumentFromItsFirstAttachment() throws Exception {
        // Payment 51 for 4321.00, which the recall names by its type and id.
        long payment = ExportTestClient.savePayment("51", "4321.00");
        Map<String, String> recall = new HashMap<>();
        recall.put("DATE_DOC", "16.01.2024");
        recall.put("NUM_DOC", "52");
        recall.put("RECALL_DOC_TYPE", "doc/payment");
        recall.put("RECALL_DOC_ID", String.valueOf(payment));
        Map<String, String> param = new HashMap<>();
        param.put("Content-Type", "doc/recall");
        JsonObject saved = ExportTestClient.doRequest("SAVE_DOC", param, recall);
        assertEquals("object", saved.get("type").getAsString(), saved.toString());
        long id = saved.get("data").getAsLong();

        // the recalled payment as the recall's typed attachment (one record, KEY=value pairs by tabs)
        byte[] content = "NUM_DOC=51\tDATE_DOC=15.01.2024\tAMOUNT=4321.00\tRCPT_NAME=ООО Лютик".getBytes("windows-1251");
        // The attachment is sent as uppercase hex of the windows-1251 bytes, two digits per byte.
        StringBuilder hex = new StringBuilder();
        for (byte b : content) {
            hex.append(String.format("%02X", b));
        }
        Map<String, String> attach = new HashMap<>();
        // Content-Type doc/payment marks the attachment as a typed payment, while DOC_TYPE and
        // DOC_ID tie it to the recall.
        attach.put("Content-Type", "doc/payment");
        attach.put("NAME", "Платежное поручение");
        attach.put("DOC_TYPE", "doc/recall");
        attach.put("DOC_ID", String.valueOf(id));
        JsonObject a = ExportTestClient.doRequest("SAVE_ATTACH", attach, hex.toString());
        assertEquals("object", a.get("type").getAsString(), a.toString());

        Map<String, Object> rq = new HashMap<>();
        rq.put("id", id);
        rq.put("docType", "doc/recall");
        JsonObject html = ExportTestClient.export("/document", "HTML", Collections.singletonList(rq));
        assertEquals(200, html.get("status").getAsInt(), html.toString());
        String page = new String(ExportTestClient.fetch(html.get("filePath").getAsString()), StandardCharsets.UTF_8);
        // The page must show the recall's heading and number, the recalled payment's number and
        // date as read from the attachment, and its amount.
        assertTrue(page.contains("ОТЗЫВ № 52") && page.contains("Платежное поручение № 51 от 15.01.2024")
                && page.contains("4321"), page);
        JsonObject pdf = ExportTestClient.export("/document", "PDF", Collections.singletonList(rq));
        byte[] bytes = ExportTestClient.fetch(pdf.get("filePath").getAsString());
        assertTrue(new String(bytes, 0, 5, StandardCharsets.ISO_8859_1).startsWith("%PDF-"));
    }
}
