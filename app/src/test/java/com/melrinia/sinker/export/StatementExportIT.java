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

/** R3 /export/statement, operationDocument and operationDocumentZip on a client's account with three operations. */
class StatementExportIT {

    @BeforeAll
    static void mount() throws Exception {
        ExportTestClient.mount("9100002");
    }

    @AfterAll
    static void unmount() throws Exception {
        ExportTestClient.unmount();
    }

    private static Map<String, Object> statement(boolean withDocuments) {
        Map<String, Object> rq = new HashMap<>();
        rq.put("clientId", 9100002);
        rq.put("accountId", 1);
        rq.put("beginDate", "01.01.2024");
        rq.put("endDate", "31.01.2024");
        rq.put("format", "standard");
        rq.put("withDocuments", withDocuments);
        rq.put("extendedFilter", new HashMap<>());
        return rq;
    }

    @Test
    void statementWithAndWithoutDocuments() throws Exception {
        JsonObject html = ExportTestClient.export("/statement", "HTML", statement(false));
        assertEquals(200, html.get("status").getAsInt(), html.toString());
        String page = new String(ExportTestClient.fetch(html.get("filePath").getAsString()), StandardCharsets.UTF_8);
        assertTrue(page.contains("ООО Лютик") && page.contains("ИП Васильев") && page.contains("АО Клевер"), page);

        JsonObject pdf = ExportTestClient.export("/statement", "PDF", statement(true));
        assertEquals(200, pdf.get("status").getAsInt(), pdf.toString());
        assertTrue(pdf.get("fileName").getAsString().startsWith("Выписка по счету N " + ExportTestClient.ACC1), pdf.toString());
        byte[] bytes = ExportTestClient.fetch(pdf.get("filePath").getAsString());
        assertTrue(new String(bytes, 0, 5, StandardCharsets.ISO_8859_1).startsWith("%PDF-"));
    }

    @Test
    void operationDocumentsOneFileAndZip() throws Exception {
        Map<String, Object> data = new HashMap<>();
        data.put("accountId", 1);
        data.put("external", false);
        data.put("beginDate", "01.01.2024");
        data.put("endDate", "31.01.2024");
        data.put("operations", Arrays.asList(Collections.singletonMap("hash", "h101"), Collections.singletonMap("hash", "h102")));
        JsonObject html = ExportTestClient.export("/operationDocument", "HTML", data);
        assertEquals(200, html.get("status").getAsInt(), html.toString());
        String page = new String(ExportTestClient.fetch(html.get("filePath").getAsString()), StandardCharsets.UTF_8);
        assertTrue(page.contains("ООО Лютик") && page.contains("ИП Васильев"), page);

        JsonObject zip = ExportTestClient.export("/operationDocumentZip", "PDF", data);
        assertEquals(200, zip.get("status").getAsInt(), zip.toString());
        assertEquals(2, ExportTestClient.zipEntries(ExportTestClient.fetch(zip.get("filePath").getAsString())).size());
    }

    @Test
    void unknownAccountGetsTheCodesError() throws Exception {
        Map<String, Object> rq = statement(false);
        rq.put("accountId", 77);
        JsonObject r = ExportTestClient.export("/statement", "PDF", rq);
        assertEquals(400, r.get("status").getAsInt());
        assertTrue(r.toString().contains("Ошибка при экспорте выписки"), r.toString());
    }
}
