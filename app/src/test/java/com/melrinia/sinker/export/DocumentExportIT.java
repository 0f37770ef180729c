package com.melrinia.sinker.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job P1 / R3 /export/document and H12 EXPORT_DOC: a payment order printed from the client's database. */
class DocumentExportIT {

    private static long docId;

    @BeforeAll
    static void mount() throws Exception {
        ExportTestClient.mount();
        docId = ExportTestClient.savePayment("17", "1234.56");
    }

    @AfterAll
    static void unmount() throws Exception {
        ExportTestClient.unmount();
    }

    private static List<Map<String, Object>> request(long id) {
        Map<String, Object> rq = new HashMap<>();
        rq.put("id", id);
        rq.put("docType", "doc/payment");
        return Collections.singletonList(rq);
    }

    @Test
    void paymentOrderInHtmlPdfAndXlsx() throws Exception {
        JsonObject html = ExportTestClient.export("/document", "HTML", request(docId));
        assertEquals(200, html.get("status").getAsInt(), html.toString());
        String page = new String(ExportTestClient.fetch(html.get("filePath").getAsString()), StandardCharsets.UTF_8);
        assertTrue(page.contains("1 234.56") && page.contains("ООО Лютик"), page);

        JsonObject pdf = ExportTestClient.export("/document", "PDF", request(docId));
        assertEquals("Платежное поручение N 17 от 15.01.2024.pdf", pdf.get("fileName").getAsString());
        byte[] bytes = ExportTestClient.fetch(pdf.get("filePath").getAsString());
        assertTrue(new String(bytes, 0, 5, StandardCharsets.ISO_8859_1).startsWith("%PDF-"));

        JsonObject xlsx = ExportTestClient.export("/document", "XLSX", request(docId));
        byte[] book = ExportTestClient.fetch(xlsx.get("filePath").getAsString());
        assertTrue(ExportTestClient.zipEntries(book).contains("xl/workbook.xml"));
    }

    @Test
    void paymentRequestWithAPaymentOrderInOnePdf() throws Exception {
        long request = ExportTestClient.save("doc/payment_request", "18", "99.10");
        java.util.List<Map<String, Object>> both = new java.util.ArrayList<>(request(docId));
        both.addAll(request(request));
        JsonObject pdf = ExportTestClient.export("/document", "PDF", both);
        assertEquals(200, pdf.get("status").getAsInt(), pdf.toString());
        assertEquals("Список документов.pdf", pdf.get("fileName").getAsString());
        JsonObject html = ExportTestClient.export("/document", "HTML", both);
        String page = new String(ExportTestClient.fetch(html.get("filePath").getAsString()), StandardCharsets.UTF_8);
        assertTrue(page.contains("Оплата по договору 7") && page.contains("99") && page.contains("pageBreak"), page);
    }

    @Test
    void exportDocHandlerKey() throws Exception {
        Map<String, String> param = new HashMap<>();
        param.put("exportType", "RTF");
        param.put("requestData", "{\"exportData\":[{\"id\":" + docId + ",\"docType\":\"doc/payment\"}]}");
        JsonObject r = ExportTestClient.doRequest("EXPORT_DOC", param, null);
        assertEquals("object", r.get("type").getAsString(), r.toString());
        String rtf = new String(ExportTestClient.fetch(r.getAsJsonObject("data").get("filePath").getAsString()), StandardCharsets.ISO_8859_1);
        assertTrue(rtf.startsWith("{\\rtf"), rtf);
    }

    @Test
    void unknownDocumentOrExportTypeGetsTheCodesError() throws Exception {
        JsonObject missing = ExportTestClient.export("/document", "PDF", request(987654321L));
        assertEquals(400, missing.get("status").getAsInt());
        assertTrue(missing.toString().contains("Ошибка при экспорте документа"), missing.toString());

        JsonObject badType = ExportTestClient.export("/document", "WORD", request(docId));
        assertTrue(badType.get("status").getAsInt() >= 400, badType.toString());
    }
}
