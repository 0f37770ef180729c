package com.melrinia.sinker.export;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.melrinia.pc_banking.engine.TestServer;
import com.melrinia.sinker.Handler;
import com.melrinia.sinker.core.AccountInfo;
import com.melrinia.sinker.dao.DaoFactory;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.services.impl.remote.BankServerFixture;
import com.melrinia.sinker.services.impl.remote.RemoteIT;

import java.io.ByteArrayInputStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The statement (CREATE_VIP), R3 /export/statement, operationDocument and operationDocumentZip, the
 * machine export of operations, EXPORT_REPORT, the bank's cross rates (/export/bankCurrencyRate), all on
 * a client registered with the bank stand-in whose accounts, operations and rates came with SYNCHRONIZER.
 */
class StatementExportIT {

    /**
     * Opened with 200000 and given both January operations, so its January statements close at
     * 200000 + 5000 − 1500.50 = 203499.50.
     */
    private static final String ACC = "40702810000000000119";
    /**
     * Opened with a zero balance and given no January operation; its only operation is the
     * February one linked to the enclosure. That makes it the NO_OPERATIONS account of the machine
     * export and the account of the party without an INN.
     */
    private static final String EMPTY = "40702810000000000219";
    private static final String BIC = "044525999"; // the bank stand-in's own branch
    /**
     * Filled by RemoteIT.login. Element 0 is what /signerSession/close takes at the end; element 1
     * is the client id used by the bank fixture commands and the clientId fields.
     */
    private static String[] login;
    /**
     * Client-database ids of ACC and EMPTY, found after the sync; the export endpoints take these
     * ids, not the account numbers.
     */
    private static int accountId;
    private static int emptyId;

    @BeforeAll
    static void registerFillTheBankAndSync() throws Exception {
        TestServer.installFirmware();
        login = RemoteIT.login("ООО Пион", "19", "Пионов", "Павел");
        BankServerFixture.command("add-account", login[1], ACC, "200000", "10.01.2024");
        BankServerFixture.command("add-account", login[1], EMPTY, "0", "10.01.2024");
        BankServerFixture.command("add-operation", ACC, "15.01.2024", "credit", "5000", "40702810900000000077", "ООО Лютик", "Оплата по счету 12", "7709876543");
        BankServerFixture.command("add-operation", ACC, "20.01.2024", "debit", "1500.50", "40802810900000000078", "ИП Васильев", "Возврат займа", "770987654321");
        BankServerFixture.command("add-rate", "USD", "09.01.2024", "89.6883", "1");
        BankServerFixture.command("add-cross-rate", "USD", "RUB", "09.01.2024", "89.6883");
        // an operation the bank linked to its enclosure to the statement (doc/enclosure)
        BankServerFixture.addRecords("enclosure", login[1], "[{externalId:'7019',ACCOUNT:'" + EMPTY + "',OPER_DATE:'05.02.2024',AMOUNT:'55.00',"
                + "AMOUNT_CURRENCY:'RUB',PAYMENT_DETAILS:'Валютная выручка'}]");
        // The operation points to the enclosure record through zzzzzAppDocId, equal to its
        // externalId 7019. Its zzzzzzzzzoperHash ENC-19 is the hash operationDocumentOfAnEnclosure
        // asks for, and its February date keeps it out of every January statement.
        BankServerFixture.addRecords("operation", login[1], "[{account:'" + EMPTY + "',date:'05.02.2024',documentDate:'05.02.2024',documentNumber:'19',"
                + "credit:'55.00',corrName:'Buyer Ltd',operationCode:'01',zzzzzAppDocId:'7019',zzzzzzzzzoperHash:'ENC-19',zzzzzzzzzzzzzOperationUid:'9019'}]");
        String sync = RemoteIT.call("/synchronizeTransportBridge/doRequest", "{\"uid\":\"SYNCHRONIZER\",\"param\":{}}");
        // A sync reply holding an error object fails the whole class here rather than in each
        // test.
        assertFalse(sync.contains("\"type\":\"error\""), sync);
        IVelnovioDao client = DaoFactory.createDao(IVelnovioDao.class, Handler.getClientDatabase());
        // orElseThrow aborts setup when the sync did not bring an account.
        accountId = client.list(AccountInfo.class).stream().filter(a -> ACC.equals(a.account)).findFirst().orElseThrow().id;
        emptyId = client.list(AccountInfo.class).stream().filter(a -> EMPTY.equals(a.account)).findFirst().orElseThrow().id;
    }

    @AfterAll
    static void logout() throws Exception {
        // Leaves no client database mounted and closes the signer session.
        ExportTestClient.unmount();
        TestServer.service("/signerSession/close/" + login[0], "");
    }

    /**
     * Sends CREATE_VIP for ACC over its January period in the given format and requires a list
     * reply. The returned data carries a header with IB and OB and content rows with CN, CI and
     * HASH.
     */
    private static JsonObject vip(String format) throws Exception {
        Map<String, String> param = new HashMap<>();
        param.put("ACCS", ACC);
        param.put("BIC", BIC);
        param.put("TYPE", "doc/extract");
        param.put("BDATE", "10.01.2024");
        param.put("EDATE", "31.01.2024");
        param.put("FORMAT", format);
        JsonObject r = ExportTestClient.doRequest("CREATE_VIP", param, null);
        assertEquals("list", r.get("type").getAsString(), r.toString());
        return r.getAsJsonObject("data");
    }

    @Test
    void statementOfSyncedOperations() throws Exception {
        JsonObject vip = vip("standard");
        JsonObject h = vip.getAsJsonObject("header");
        // IB is the opening 200000; OB = 200000 + 5000 credit − 1500.50 debit = 203499.50. Row 0
        // is the earlier credit, whose payer ООО Лютик comes with its INN.
        assertEquals("200000.00", h.get("IB").getAsString(), vip.toString());
        assertEquals("203499.50", h.get("OB").getAsString());
        JsonArray rows = vip.getAsJsonArray("content");
        assertEquals(2, rows.size(), vip.toString());
        assertEquals("ООО Лютик", rows.get(0).getAsJsonObject().get("CN").getAsString());
        assertEquals("7709876543", rows.get(0).getAsJsonObject().get("CI").getAsString());
        // HASH must be filled because operationDocumentsOneFileAndZip sends these hashes back to
        // pick the operations.
        assertFalse(rows.get(0).getAsJsonObject().get("HASH").getAsString().isEmpty());
    }

    @Test
    void refusedStatements() throws Exception {
        // An account number the client does not hold gets the general statement error text instead
        // of a list.
        Map<String, String> other = Map.of("ACCS", "40702810000000000999", "BIC", BIC, "TYPE", "doc/extract",
                "BDATE", "10.01.2024", "EDATE", "31.01.2024");
        JsonObject r = ExportTestClient.doRequest("CREATE_VIP", other, null);
        assertEquals("error", r.get("type").getAsString());
        assertEquals("Ошибка при получении выписки по счету", r.get("data").getAsString());

        Map<String, String> early = Map.of("ACCS", ACC, "BIC", BIC, "TYPE", "doc/extract", "BDATE", "09.01.2024", "EDATE", "31.01.2024");
        assertEquals("error", ExportTestClient.doRequest("CREATE_VIP", early, null).get("type").getAsString(), "before the account's opening");
        // A begin date after the end date is refused as well.
        Map<String, String> reversed = Map.of("ACCS", ACC, "BIC", BIC, "TYPE", "doc/extract", "BDATE", "31.01.2024", "EDATE", "10.01.2024");
        assertEquals("error", ExportTestClient.doRequest("CREATE_VIP", reversed, null).get("type").getAsString());

        // With TYPE missing, the reply names TYPE, though the dates are missing too.
        JsonObject noType = ExportTestClient.doRequest("CREATE_VIP", Map.of("ACCS", ACC, "BIC", BIC), null);
        assertEquals("Не задан обязательный параметр TYPE", noType.get("data").getAsString());
    }

    /**
     * Body of an R3 /statement export for ACC over January. It is a mutable HashMap so tests can
     * replace accountId and the dates; withDocuments is all that the two exports of
     * statementWithAndWithoutDocuments vary besides the format.
     */
    private static Map<String, Object> statement(boolean withDocuments) {
        Map<String, Object> rq = new HashMap<>();
        rq.put("clientId", Long.parseLong(login[1]));
        rq.put("accountId", accountId);
        rq.put("beginDate", "10.01.2024");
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
        // The export reply gives a status and a filePath; fetch returns that file's bytes, read
        // here as UTF-8.
        String page = new String(ExportTestClient.fetch(html.get("filePath").getAsString()), StandardCharsets.UTF_8);
        // the column "Корреспондент" holds the other party
        assertTrue(page.contains("ООО Пион") && page.contains("ИП Васильев, ИНН 770987654321, 40802810900000000078")
                && page.contains("ООО Лютик, ИНН 7709876543, 40702810900000000077"), page);
        // The client line must not print a null name.
        assertFalse(page.contains("Клиент: null"), page);

        JsonObject pdf = ExportTestClient.export("/statement", "PDF", statement(true));
        assertEquals(200, pdf.get("status").getAsInt(), pdf.toString());
        assertTrue(pdf.get("fileName").getAsString().startsWith("Выписка по счету N " + ACC), pdf.toString());
        byte[] bytes = ExportTestClient.fetch(pdf.get("filePath").getAsString());
        // ISO-8859-1 maps each of the first five bytes to one char, so the check sees the raw PDF
        // signature.
        assertTrue(new String(bytes, 0, 5, StandardCharsets.ISO_8859_1).startsWith("%PDF-"));
    }

    /** A party the bank gave no INN and no account (Buyer Ltd of the enclosure's operation) is printed by its name alone. */
    @Test
    void statementOfAPartyWithoutInn() throws Exception {
        // Same request moved to EMPTY and February, whose only operation has corrName Buyer Ltd
        // and neither INN nor account.
        Map<String, Object> rq = statement(false);
        rq.put("accountId", emptyId);
        rq.put("beginDate", "01.02.2024");
        rq.put("endDate", "29.02.2024");
        JsonObject html = ExportTestClient.export("/statement", "HTML", rq);
        String page = new String(ExportTestClient.fetch(html.get("filePath").getAsString()), StandardCharsets.UTF_8);
        // With both present a party prints as "ООО Лютик, ИНН 7709876543, 40702810900000000077";
        // here neither an empty "ИНН ," nor a comma after the name may appear.
        assertTrue(page.contains("Buyer Ltd") && !page.contains("ИНН ,") && !page.contains("Buyer Ltd,"), page);
    }

    @Test
    void operationDocumentsOneFileAndZip() throws Exception {
        List<Map<String, String>> operations = new ArrayList<>();
        // The hashes come from a fresh CREATE_VIP, so the documents are requested for exactly the
        // synced operations.
        for (JsonElement row : vip("standard").getAsJsonArray("content")) {
            operations.add(Collections.singletonMap("hash", row.getAsJsonObject().get("HASH").getAsString()));
        }
        Map<String, Object> data = new HashMap<>();
        data.put("accountId", accountId);
        // One body serves both the HTML and the zip export.
        data.put("external", false);
        data.put("beginDate", "10.01.2024");
        data.put("endDate", "31.01.2024");
        data.put("operations", operations);
        JsonObject html = ExportTestClient.export("/operationDocument", "HTML", data);
        assertEquals(200, html.get("status").getAsInt(), html.toString());
        // Tags become spaces and whitespace runs collapse, so text split over table cells reads as
        // one line for the regex below.
        String page = new String(ExportTestClient.fetch(html.get("filePath").getAsString()), StandardCharsets.UTF_8)
                .replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ");
        // the credit's payer is the other party, the debit's the client
        assertTrue(page.matches(".*Плательщик ООО Лютик.*Получатель ООО Пион.*Плательщик ООО Пион.*Получатель ИП Васильев.*"), page);

        JsonObject zip = ExportTestClient.export("/operationDocumentZip", "PDF", data);
        assertEquals(200, zip.get("status").getAsInt(), zip.toString());
        // One PDF entry per requested operation: two hashes give two entries.
        assertEquals(2, ExportTestClient.zipEntries(ExportTestClient.fetch(zip.get("filePath").getAsString())).size());
    }

    /** The document of an operation with the bank's enclosure prints the enclosure, stamped with its operation date. */
    @Test
    void operationDocumentOfAnEnclosure() throws Exception {
        Map<String, Object> data = new HashMap<>();
        data.put("accountId", emptyId);
        data.put("external", false);
        data.put("beginDate", "05.02.2024");
        data.put("endDate", "05.02.2024");
        // The operation is chosen by the bank-side hash ENC-19 with code 01, and appDocId 7019
        // matches its linked enclosure.
        data.put("operations", List.of(Map.of("hash", "ENC-19", "code", "01")));
        data.put("appDocId", "7019");
        JsonObject html = ExportTestClient.export("/operationDocument", "HTML", data);
        assertEquals(200, html.get("status").getAsInt(), html.toString());
        String page = new String(ExportTestClient.fetch(html.get("filePath").getAsString()), StandardCharsets.UTF_8)
                .replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ");
        // The account, amount and currency come from the enclosure record; the date comes from the
        // operation.
        assertTrue(page.contains("ПРИЛОЖЕНИЕ К ВЫПИСКЕ ПО СЧЕТУ № " + EMPTY + " от 05.02.2024 Сумма: 55.00 RUB")
                && page.contains("ИСПОЛНЕНО 05.02.2024"), page);
    }

    private static JsonObject machineExport(String format, boolean oneFile) throws Exception {
        // Exports both ACC and EMPTY from the tenth of January, as a single file or one file per
        // account.
        return ExportTestClient.machineOperations(format, "10.01.2024", oneFile, accountId, emptyId);
    }

    /** The zip's entries, fetched through GET_EXPORTED_FILE as the page does after the export. */
    private static Map<String, String> machineFiles(JsonObject done) throws Exception {
        // A reply without fileId means no file was made, and the check shows the reply.
        assertTrue(done.has("fileId") && !done.get("fileId").isJsonNull(), done.toString());
        JsonObject file = ExportTestClient.doRequest("GET_EXPORTED_FILE", Map.of("FILE_ID", done.get("fileId").getAsString()), null)
                .getAsJsonObject("data");
        // GET_EXPORTED_FILE answers with a folder and a file name on the local disk, which are
        // read directly.
        byte[] zip = Files.readAllBytes(Paths.get(file.get("tempFolder").getAsString(), file.get("tempFileName").getAsString()));
        // LinkedHashMap keeps the zip order; an entry name repeated in the zip would keep only its
        // last text.
        Map<String, String> entries = new LinkedHashMap<>();
        try (ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip))) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Every entry is decoded as windows-1251 before the text checks.
                entries.put(e.getName(), new String(in.readAllBytes(), Charset.forName("windows-1251")));
            }
        }
        return entries;
    }

    /** M1 /export/machine/operations in the text formats (XLSX, from a bank template: MachineExportIT). */
    @Test
    void machineExportOfTwoAccountsInEachFormat() throws Exception {
        // Each format is exported twice: into one file, then into one file per account.
        for (String format : new String[] {"1C", "CSV", "STF", "MULTICASH", "IBANK2"}) {
            Map<String, String> one = machineFiles(machineExport(format, true));
            // In one-file mode the two accounts still give exactly one entry.
            assertEquals(1, one.size(), format + " " + one.keySet());
            String text = one.values().iterator().next();
            assertTrue(text.contains("Оплата по счету 12") && text.contains("Возврат займа"), format + ": " + text);
            if ("1C".equals(format) || "STF".equals(format)) {
                // Only 1C and STF are required to carry the counterparty name, the number
                // 30101810400000000999 and the opening balance 200000.00.
                assertTrue(text.contains("ООО Лютик") && text.contains("30101810400000000999") && text.contains("200000.00"), format + ": " + text);
            }
            // a file per account, leaving out the account without operations
            JsonObject each = machineExport(format, false);
            Map<String, String> files = machineFiles(each);
            assertEquals(1, files.size(), format + " " + files.keySet());
            // EMPTY has no operations in the period, so accountResults lists NO_OPERATIONS under
            // its id as a string key, and the only file is named after ACC.
            assertEquals("NO_OPERATIONS", each.getAsJsonObject("accountResults").get(String.valueOf(emptyId)).getAsString(), each.toString());
            assertTrue(files.keySet().iterator().next().contains(ACC), files.keySet().toString());
        }
    }

    @Test
    void bankCurrencyRates() throws Exception {
        Map<String, Object> data = new HashMap<>();
        data.put("clientId", Long.parseLong(login[1]));
        data.put("branchId", 1);
        // The date and the currency match the USD rate and cross rate added in setup.
        data.put("date", "09.01.2024");
        JsonObject html = ExportTestClient.export("/bankCurrencyRate", "HTML", data);
        assertEquals(200, html.get("status").getAsInt(), html.toString());
        String page = new String(ExportTestClient.fetch(html.get("filePath").getAsString()), StandardCharsets.UTF_8);
        // 89.6883 passes with either a decimal comma or a point.
        assertTrue(page.contains("USD") && page.contains("Доллар США") && (page.contains("89,6883") || page.contains("89.6883")), page);
    }

    /** EXPORT_REPORT of the overturn balance over the statement. */
    @Test
    void overturnReport() throws Exception {
        Map<String, Object> data = new HashMap<>();
        data.put("reportType", "overturns");
        // All params values are strings, and the whole map travels as a JSON string in
        // requestData.
        data.put("params", Map.of("accountId", String.valueOf(accountId), "extAccount", "false",
                "beginDate", "10.01.2024", "endDate", "31.01.2024"));
        JsonObject r = ExportTestClient.doRequest("EXPORT_REPORT", Map.of("exportType", "HTML", "requestData", new Gson().toJson(data)), null);
        // EXPORT_REPORT answers with an object whose data holds the filePath.
        assertEquals("object", r.get("type").getAsString(), r.toString());
        String page = new String(ExportTestClient.fetch(r.getAsJsonObject("data").get("filePath").getAsString()), StandardCharsets.UTF_8);
        // The closing 203499.50 is checked as 203 and 499, so any digit-group or decimal separator
        // passes.
        assertTrue(page.contains("ООО Пион") && page.contains("203") && page.contains("499"), page);
        assertTrue(page.replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").contains("ПО СЧЕТУ № " + ACC + " за период с 10.01.2024 по 31.01.2024"),
                "the title with its period: " + page);
    }

    /** A client whose bank takes the statement permission back is refused statements after the next sync. */
    @Test
    void statementPermissionComesFromTheBank() throws Exception {
        // "-" withdraws the opers permission on the bank side; it reaches the client only through
        // the sync that follows.
        BankServerFixture.command("set-permission", login[1], "opers", "-");
        try {
            RemoteIT.call("/synchronizeTransportBridge/doRequest", "{\"uid\":\"SYNCHRONIZER\",\"param\":{}}");
            Map<String, String> param = Map.of("ACCS", ACC, "BIC", BIC, "TYPE", "doc/extract", "BDATE", "10.01.2024", "EDATE", "31.01.2024");
            JsonObject r = ExportTestClient.doRequest("CREATE_VIP", param, null);
            assertEquals("Нет прав на получение выписки", r.get("data").getAsString(), r.toString());
        } finally {
            // Restores "r" and syncs again even when an assertion fails, because the other tests
            // of the class run in no fixed order and need the permission.
            BankServerFixture.command("set-permission", login[1], "opers", "r");
            RemoteIT.call("/synchronizeTransportBridge/doRequest", "{\"uid\":\"SYNCHRONIZER\",\"param\":{}}");
        }
    }

    @Test
    void unknownAccountGetsTheCodesError() throws Exception {
        Map<String, Object> rq = statement(false);
        rq.put("accountId", 77);
        JsonObject r = ExportTestClient.export("/statement", "PDF", rq);
        // The export of account id 77 must answer 400, and the reply must carry the
        // statement-export error text.
        assertEquals(400, r.get("status").getAsInt());
        assertTrue(r.toString().contains("Ошибка при экспорте выписки"), r.toString());
    }
}
