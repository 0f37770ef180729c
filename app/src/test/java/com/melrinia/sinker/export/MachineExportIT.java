package com.melrinia.sinker.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melrinia.pc_banking.engine.TestServer;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** M1 /export/machine/operations in each ExporterType format, fetched through GET_EXPORTED_FILE (H5). */
class MachineExportIT {

    @BeforeAll
    static void mount() throws Exception {
        ExportTestClient.mount("9100003");
    }

    @AfterAll
    static void unmount() throws Exception {
        ExportTestClient.unmount();
    }

    private static JsonObject export(String format, boolean oneFile) throws Exception {
        Map<String, Object> rq = new HashMap<>();
        Map<String, Object> acc1 = new HashMap<>();
        acc1.put("accountId", 1);
        Map<String, Object> acc2 = new HashMap<>();
        acc2.put("accountId", 2);
        rq.put("accountsList", Arrays.asList(acc1, acc2));
        rq.put("exportFormat", format);
        rq.put("beginDate", "01.01.2024");
        rq.put("endDate", "31.01.2024");
        rq.put("oneFile", oneFile);
        rq.put("notEmptyOverturns", !oneFile);
        rq.put("additionalFields", Collections.singletonMap("vipNumber", "00001"));
        rq.put("clientFileName", "opers.txt");
        rq.put("extendedFilter", new HashMap<>());
        HttpResponse<String> r = TestServer.service("/export/machine/operations", new Gson().toJson(rq));
        assertEquals(200, r.statusCode(), r.body());
        return JsonParser.parseString(r.body()).getAsJsonObject();
    }

    /** The zip's entries, fetched as the page does after the export. */
    private static Map<String, byte[]> fetch(String fileId) throws Exception {
        Map<String, String> param = new HashMap<>();
        param.put("FILE_ID", fileId);
        JsonObject r = ExportTestClient.doRequest("GET_EXPORTED_FILE", param, null);
        assertEquals("object", r.get("type").getAsString(), r.toString());
        // the page saves the named temporary file where the user chose, as after ALL_FILE_DOWNLOAD
        JsonObject data = r.getAsJsonObject("data");
        byte[] zip = Files.readAllBytes(Paths.get(data.get("tempFolder").getAsString(), data.get("tempFileName").getAsString()));
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                entries.put(e.getName(), in.readAllBytes());
            }
        }
        return entries;
    }

    @Test
    void operationsOfTwoAccountsInEachFormat() throws Exception {
        for (String format : new String[] {"1C", "CSV", "STF", "MULTICASH", "IBANK2", "XLSX"}) {
            JsonObject one = export(format, true);
            assertTrue(one.has("fileId") && !one.get("fileId").isJsonNull(), format + " " + one);
            Map<String, byte[]> file = fetch(one.get("fileId").getAsString());
            assertEquals(1, file.size(), format + " " + file.keySet());
            assertTrue(file.containsKey("XLSX".equals(format) ? "opers.xls" : "opers.txt"), format + " " + file.keySet());
            byte[] bytes = file.values().iterator().next();
            String text = new String(bytes, Charset.forName("windows-1251"));
            if ("XLSX".equals(format)) {
                try (HSSFWorkbook book = new HSSFWorkbook(new ByteArrayInputStream(bytes))) {
                    assertEquals(2, book.getNumberOfSheets());
                    assertEquals(ExportTestClient.ACC1, book.getSheetName(0));
                    text = book.getSheetAt(0).getRow(3).getCell(4).getStringCellValue();
                }
                assertEquals("Оплата услуг связи", text);
            } else {
                assertTrue(text.contains("102") && text.contains("103"), format + ": " + text);
            }

            // a file per account, leaving out the account without operations

            JsonObject each = export(format, false);
            Map<String, byte[]> files = fetch(each.get("fileId").getAsString());
            assertEquals(1, files.size(), format + " " + files.keySet());
            assertEquals("NO_OPERATIONS", String.valueOf(each.getAsJsonObject("accountResults").get("2")).replace("\"", ""), each.toString());
            assertTrue(files.keySet().iterator().next().contains(ExportTestClient.ACC1), files.keySet().toString());
        }
    }

    @Test
    void paymentRegistryXls() throws Exception {
        long doc = ExportTestClient.savePayment("41", "777.00");
        Map<String, String> param = new HashMap<>();
        param.put("DOC_ID", String.valueOf(doc));
        param.put("TITLE", "Реестр N 1");
        param.put("STATUS", "100");
        JsonObject r = ExportTestClient.doRequest("MACHINE_EXPORT_PAYMENT_REGISTRY", param, null);
        assertEquals("object", r.get("type").getAsString(), r.toString());
        Map<String, byte[]> file = fetch(r.get("data").getAsString());
        assertEquals(1, file.size(), file.keySet().toString());
        try (HSSFWorkbook book = new HSSFWorkbook(new ByteArrayInputStream(file.values().iterator().next()))) {
            assertEquals("Реестр N 1", book.getSheetAt(0).getRow(0).getCell(0).getStringCellValue());
            assertEquals("41", book.getSheetAt(0).getRow(1).getCell(0).getStringCellValue());
        }
    }

    @Test
    void unknownFileIdGetsTheCodesError() throws Exception {
        Map<String, String> param = new HashMap<>();
        param.put("FILE_ID", "no-such-file");
        JsonObject r = ExportTestClient.doRequest("GET_EXPORTED_FILE", param, null);
        assertEquals("error", r.get("type").getAsString());
        assertTrue(r.get("data").getAsString().contains("no-such-file"), r.toString());
    }
}
