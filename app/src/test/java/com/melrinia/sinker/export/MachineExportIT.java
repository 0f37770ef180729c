/*
 * Runs machine exports of the mounted client's data and reads the files back as the page does. An
 * export returns a file id, GET_EXPORTED_FILE names a temporary zip on disk, and fetch opens that
 * zip into ordered entries. The tests cover an XLSX statement of both accounts, payment registry
 * workbooks, a letter with an attachment, statement enclosures and CSV reports of several Handler
 * keys. Two tests switch to ReportsClientDb's database and remount the export client in finally,
 * so the other tests still find ACC1 and its data.
 */
package com.melrinia.sinker.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melrinia.pc_banking.engine.TestServer;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import com.melrinia.sinker.ReportsClientDb;

import org.apache.poi.hssf.usermodel.HSSFWorkbook;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** M1 /export/machine/operations in each ExporterType format, fetched through GET_EXPORTED_FILE (H5). */
public class MachineExportIT {

    @BeforeAll
    static void mount() throws Exception {
        ExportTestClient.mount();
    }

    @AfterAll
    static void unmount() throws Exception {
        ExportTestClient.unmount();
    }

    /**
     * One file for both accounts, with operations from 01.01.2024 to 31.01.2024.
     */
    private static JsonObject exportXlsx() throws Exception {
        return ExportTestClient.machineOperations("XLSX", "01.01.2024", true, ExportTestClient.ID1, ExportTestClient.ID2);
    }

    /** The zip's entries, fetched as the page does after the export. */
    private static Map<String, byte[]> fetch(String fileId) throws Exception {
        Map<String, String> param = new HashMap<>();
        param.put("FILE_ID", fileId);
        // The reply's data names a folder and a file name, and the zip is read from the local file
        // system, so the test and the server must see the same disk.
        JsonObject r = ExportTestClient.doRequest("GET_EXPORTED_FILE", param, null);
        assertEquals("object", r.get("type").getAsString(), r.toString());
        // the page saves the named temporary file where the user chose, as after ALL_FILE_DOWNLOAD
        JsonObject data = r.getAsJsonObject("data");
        byte[] zip = Files.readAllBytes(Paths.get(data.get("tempFolder").getAsString(), data.get("tempFileName").getAsString()));
        // LinkedHashMap keeps archive order; the tests rely on it when they take the first entry
        // as the document text.
        Map<String, byte[]> entries = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Each entry's bytes are read before the next getNextEntry call, which would
                // otherwise skip the rest of the current entry.
                entries.put(e.getName(), in.readAllBytes());
            }
        }
        return entries;
    }

    /** XLSX fills the template that ships with the program; the text formats are tested on synced operations in StatementExportIT. */
    @Test
    void operationsOfTwoAccountsAsXlsx() throws Exception {
        JsonObject one = exportXlsx();
        assertTrue(one.has("fileId") && !one.get("fileId").isJsonNull(), one.toString());
        Map<String, byte[]> file = fetch(one.get("fileId").getAsString());
        // The single entry is an .xls workbook, which is why it is opened with HSSFWorkbook below.
        assertEquals(Set.of("opers.xls"), file.keySet());
        // header, a row per operation, turnovers, balances
        try (HSSFWorkbook book = new HSSFWorkbook(new ByteArrayInputStream(file.get("opers.xls")))) {
            // One sheet per account, each named by its account number.
            assertEquals(2, book.getNumberOfSheets());
            assertEquals(ExportTestClient.ACC1, book.getSheetName(0));
            org.apache.poi.ss.usermodel.Sheet sheet = book.getSheetAt(0);
            assertEquals("Выписка по счету " + ExportTestClient.ACC1, sheet.getRow(0).getCell(0).getStringCellValue());
            assertEquals("Клиент: ООО Ромашка", sheet.getRow(1).getCell(0).getStringCellValue());
            assertTrue(sheet.getRow(2).getCell(0).getStringCellValue().matches("Банк: \\S.*"), sheet.getRow(2).getCell(0).toString());
            // Rows and cells count from zero. Row 7, cell 4 holds the 2500.50 debit; row 9, cell 5
            // holds the credit turnover 1500 + 300 = 1800; row 8, cell 11 holds the details of the
            // operation of 15.01.2024.
            assertEquals(2500.5, sheet.getRow(7).getCell(4).getNumericCellValue());
            assertEquals(1800.0, sheet.getRow(9).getCell(5).getNumericCellValue(), "credit turnover");
            assertEquals("Оплата услуг связи", sheet.getRow(8).getCell(11).getStringCellValue());
        }
    }

    @Test
    void paymentRegistryXls() throws Exception {
        // Saves payment 41 for 777.00 and asks for its registry with a title and STATUS 100; the
        // reply's data is the file id.
        long doc = ExportTestClient.savePayment("41", "777.00");
        Map<String, String> param = new HashMap<>();
        param.put("DOC_ID", String.valueOf(doc));
        param.put("TITLE", "Реестр N 1");
        param.put("STATUS", "100");
        JsonObject r = ExportTestClient.doRequest("MACHINE_EXPORT_PAYMENT_REGISTRY", param, null);
        assertEquals("object", r.get("type").getAsString(), r.toString());
        Map<String, byte[]> file = fetch(r.get("data").getAsString());
        assertEquals(1, file.size(), file.keySet().toString());
        // the template that ships with the program: title, period, column names, a row per payment
        try (HSSFWorkbook book = new HSSFWorkbook(new ByteArrayInputStream(file.values().iterator().next()))) {
            org.apache.poi.ss.usermodel.Sheet sheet = book.getSheetAt(0);
            // The title is in row 0 and the column names in row 2; the payment starts at row 3,
            // with its number in cell 1, amount in cell 2 and recipient in cell 5.
            assertEquals("Реестр N 1", sheet.getRow(0).getCell(0).getStringCellValue());
            assertEquals("Номер", sheet.getRow(2).getCell(1).getStringCellValue());
            assertEquals("41", sheet.getRow(3).getCell(1).getStringCellValue());
            assertEquals(777.0, sheet.getRow(3).getCell(2).getNumericCellValue());
            assertEquals("ООО Лютик", sheet.getRow(3).getCell(5).getStringCellValue());
            assertTrue(sheet.isColumnHidden(12), "no budget sections: their columns are hidden");
        }
    }

    /** A payment linked to a budget expense list shows the list's budget items in the section's columns. */
    @Test
    void paymentRegistryWithBudgetItems() throws Exception {
        // Mounts ReportsClientDb's database, whose documents are then listed by type; finally
        // remounts the export client whatever the outcome.
        try {
            ReportsClientDb.mount();
            Map<String, JsonObject> docs = new HashMap<>();
            for (String type : new String[] {"doc/payment", "doc/budget_expense_list"}) {
                for (com.google.gson.JsonElement e : ExportTestClient.doRequest("DOC_LIST", Collections.singletonMap("DT", type), null)
                        .getAsJsonObject("data").getAsJsonArray("content")) {
                    // The key is the type plus the document number, and putIfAbsent keeps the
                    // first row listed for a number, so "doc/payment1" is the first payment
                    // numbered 1.
                    docs.putIfAbsent(type + e.getAsJsonObject().get("NUM_DOC").getAsString(), e.getAsJsonObject());
                }
            }
            JsonObject payment = docs.get("doc/payment1");
            // Links the payment as notifier to budget expense list number 1 as listener; the test
            // then expects that list's budget items in the registry.
            Map<String, String> link = new HashMap<>();
            link.put("action", "add");
            link.put("notifierType", "doc/payment");
            link.put("notifierId", payment.get("ID").getAsString());
            link.put("listenerType", "doc/budget_expense_list");
            link.put("listenerId", docs.get("doc/budget_expense_list1").get("ID").getAsString());
            assertEquals("object", ExportTestClient.doRequest("HANDLE_DOC_LINKS", link, null).get("type").getAsString());
            Map<String, String> param = new HashMap<>();
            param.put("DOC_ID", payment.get("ID").getAsString());
            // The payment's own status, read from its ST field, is passed as STATUS.
            param.put("STATUS", payment.get("ST").getAsString());
            JsonObject r = ExportTestClient.doRequest("MACHINE_EXPORT_PAYMENT_REGISTRY", param, null);
            try (HSSFWorkbook book = new HSSFWorkbook(new ByteArrayInputStream(fetch(r.get("data").getAsString()).values().iterator().next()))) {
                org.apache.poi.ss.usermodel.Sheet sheet = book.getSheetAt(0);
                assertEquals("Расходы: код статьи", sheet.getRow(2).getCell(12).getStringCellValue());
                // Cells 12 to 14 of row 3, joined by spaces: the item code, its name and the
                // amount.
                assertEquals("110 Аренда 250.00", sheet.getRow(3).getCell(12) + " " + sheet.getRow(3).getCell(13) + " " + sheet.getRow(3).getCell(14));
            }
        } finally {
            ExportTestClient.mount();
        }
    }

    @Test
    void unknownFileIdGetsTheCodesError() throws Exception {
        // A file id that names no export must come back with type "error" and the id in its
        // message.
        Map<String, String> param = new HashMap<>();
        param.put("FILE_ID", "no-such-file");
        JsonObject r = ExportTestClient.doRequest("GET_EXPORTED_FILE", param, null);
        assertEquals("error", r.get("type").getAsString());
        assertTrue(r.get("data").getAsString().contains("no-such-file"), r.toString());
    }

    @Test
    void lettersWithAttachments() throws Exception {
        Map<String, String> letter = new HashMap<>();
        letter.put("DATE_DOC", "15.01.2024");
        letter.put("NUM_DOC", "55");
        letter.put("SUBJ_LETTER", "Сверка");
        letter.put("LETTER_BODY", "Прошу провести сверку");
        letter.put("MAILBOX_ID", "501");
        // The letter is addressed by MAILBOX_ID 501, the mailbox added in register, whose name
        // must reach the exported text.
        JsonObject saved = ExportTestClient.doRequest("SAVE_DOC", Collections.singletonMap("Content-Type", "doc/letter"), letter);
        String id = saved.get("data").getAsString();
        Map<String, String> param = new HashMap<>();
        param.put("NAME", "акт.txt");
        param.put("DOC_TYPE", "doc/letter");
        param.put("DOC_ID", id);
        // The attachment content is sent as hex, and the last assertion of this test expects its
        // bytes back as text.
        ExportTestClient.doRequest("SAVE_ATTACH", param, "414243");
        // The letters endpoint takes a JSON array of ids; the reply maps each id to its result
        // under docs and carries the fileId.
        HttpResponse<String> r = TestServer.service("/export/machine/letters", "[" + id + "]");
        assertEquals(200, r.statusCode(), r.body());
        JsonObject res = JsonParser.parseString(r.body()).getAsJsonObject();
        assertEquals("OK", res.getAsJsonObject("docs").get(id).getAsString(), res.toString());
        Map<String, byte[]> file = fetch(res.get("fileId").getAsString());
        // Two entries: the letter's text first, then its attachment in a folder named after that
        // first entry.
        assertEquals(2, file.size(), file.keySet().toString());
        String text = new String(file.values().iterator().next(), Charset.forName("windows-1251"));
        assertTrue(text.contains("Сверка") && text.contains("акт.txt"), text);
        assertTrue(text.contains("BRANCH_NAME=Банк (стенд)") && text.contains("MAILBOX_NAME=Кредитный отдел"), text); // the bank's mailbox, by sync
        // Strips the last extension from the first entry's name to get the folder that holds the
        // attachment.
        String prefix = file.keySet().iterator().next().replaceAll("\\.[^.]*$", "");
        assertEquals("ABC", new String(file.get(prefix + "/акт.txt"), StandardCharsets.UTF_8));
    }

    @Test
    void statementEnclosures() throws Exception {
        // the bank's enclosures, which the sync brought, as the page lists them
        Map<String, String> list = new HashMap<>();
        // FIELDS and MAP are passed as the page passes them; only ID is taken from each listed
        // row.
        list.put("DT", "doc/enclosure");
        list.put("FIELDS", "4");
        list.put("MAP", "DETAILS");
        JsonObject listed = ExportTestClient.doRequest("DOC_LIST", list, null);
        java.util.List<Map<String, String>> docs = new java.util.ArrayList<>();
        for (com.google.gson.JsonElement row : listed.getAsJsonObject("data").getAsJsonArray("content")) {
            docs.add(Collections.singletonMap("ID", row.getAsJsonObject().get("ID").getAsString()));
        }
        // Exactly the two enclosures added in register must be listed.
        assertEquals(2, docs.size(), listed.toString());
        JsonObject r = ExportTestClient.doRequest("MACHINE_EXPORT_ENCLOSURE", new HashMap<>(), docs);
        assertEquals("object", r.get("type").getAsString(), r.toString());
        Map<String, byte[]> file = fetch(r.getAsJsonObject("data").get("FILE_ID").getAsString());
        assertEquals(2, file.size(), file.keySet().toString());
        java.util.Iterator<byte[]> texts = file.values().iterator();
        // Entries are windows-1251 text; the first must begin with its Content-Type line ended by
        // CRLF.
        String first = new String(texts.next(), Charset.forName("windows-1251"));
        assertTrue(first.startsWith("Content-Type=doc/enclosure\r\n") && first.contains("PAYMENT_DETAILS=Валютная выручка"), first);
        String second = new String(texts.next(), Charset.forName("windows-1251"));
        assertTrue(second.contains("Возврат") && !second.contains("выручка"), "each entry holds its own document: " + second);
        // The first entry's name must carry ACC1 and the operation date.
        assertTrue(file.keySet().iterator().next().contains("по счету " + ExportTestClient.ACC1 + " от 15.01.2024 "), file.keySet().toString());
    }

    /** The Handler keys that export another key's report as CSV. */
    @Test
    void reportsOfHandlerKeys() throws Exception {
        // A recipient with its INN under key 0, saved into 2.recipients so the counteragents CSV
        // has one known row.
        Map<String, String> rcpt = new HashMap<>();
        rcpt.put("0", "7701000002");
        rcpt.put("1", "ООО Лютик");
        rcpt.put("2", "40702810900000000077");
        rcpt.put("3", ExportTestClient.BIC);
        JsonObject saved = ExportTestClient.doRequest("SAVE_TOPIC", Collections.singletonMap("TID", "2.recipients"), rcpt);
        assertEquals("object", saved.get("type").getAsString(), saved.toString());
        String counteragents = csv("MACHINE_EXPORT_COUNTERAGENTS", Collections.singletonMap("TID", "2.recipients"));
        // The entry name line comes first, then the header starting with the recipient's INN
        // column, then a row beginning with the INN and name. (?s) lets the dots also match line
        // breaks, and the single dot allows any separator.
        assertTrue(counteragents.matches("(?s)Контрагенты.csv\nИНН получателя.*\n7701000002.ООО Лютик.*"), counteragents);
        assertTrue(csv("MACHINE_EXPORT_SALARY_EMPLOYEES", new HashMap<>()).contains("Ромашкин"), "the key owner, an employee the sync brought");
        try {
            ReportsClientDb.mount();
            // channelTypeId 0 is expected to select SMS only: the report must keep the debit
            // notice and drop the statement notice.
            String sms = csv("MACHINE_EXPORT_NOTIFICATION_STATISTIC_REPORT", Collections.singletonMap("channelTypeId", "0"));
            assertTrue(sms.contains("Списание 100.00") && !sms.contains("Выписка готова"), "SMS only: " + sms);
            assertTrue(sms.contains("\n0;"), "the channel code as the bank sent it, not 0.0: " + sms);
            Map<String, String> budget = new HashMap<>();
            // The budget and two section ids come from ReportsClientDb; non-budget items are
            // excluded and the period is January 2024.
            budget.put("BUDGET_ID", String.valueOf(ReportsClientDb.BUDGET));
            budget.put("SECTION_IDS", ReportsClientDb.SECTION_COSTS + ";" + ReportsClientDb.SECTION_INCOME);
            budget.put("INCLUDE_NON_BUDGET", "0");
            budget.put("BDATE", "01.01.2024");
            budget.put("EDATE", "31.01.2024");
            assertTrue(csv("MACHINE_EXPORT_BUDGET_REPORT", budget).contains("700.00"));
            assertTrue(csv("MACHINE_EXPORT_BUDGET_CASH_FLOW_AND_CALENDAR_REPORTS", budget).contains("Платежный календарь.csv"));
            // The item report takes a CODE on top of the same parameters.
            budget.put("CODE", "100");
            assertTrue(csv("MACHINE_EXPORT_BUDGET_ITEM_REPORT", budget).contains("250.00"));
        } finally {
            ExportTestClient.mount();
        }
    }

    /** The CSV entries of a Handler key's export, each after its name. */
    public static String csv(String uid, Map<String, String> param) throws Exception {
        JsonObject r = ExportTestClient.doRequest(uid, new HashMap<>(param), null);
        assertEquals("object", r.get("type").getAsString(), uid + " " + r);
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, byte[]> entry : fetch(r.get("data").getAsString()).entrySet()) {
            text.append(entry.getKey()).append('\n').append(new String(entry.getValue(), Charset.forName("windows-1251")));
        }
        return text.toString();
    }
}
