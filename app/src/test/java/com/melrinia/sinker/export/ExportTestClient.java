/*
 * Sets up one bank client for the export integration tests and drives the test server's HTTP
 * endpoints the way the page does. mount installs the firmware, registers the client on its first
 * call only, and then mounts the client's database. register seeds accounts, operations,
 * enclosures, a mailbox and rates on the bank side, syncs them, and stores the local account ids
 * in static fields that the tests read later. doRequest and export post JSON to the bridge and
 * export endpoints, fetch downloads and decodes the produced file, and pdfText chains export and
 * fetch to read a PDF page. CLIENT, ID1 and ID2 are shared by every test class, so mount must run
 * before any other helper.
 */
package com.melrinia.sinker.export;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melrinia.pc_banking.engine.TestServer;
import com.melrinia.sinker.Handler;
import com.melrinia.sinker.core.AccountInfo;
import com.melrinia.sinker.dao.DaoFactory;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.services.impl.remote.BankServerFixture;
import com.melrinia.sinker.services.impl.remote.RemoteIT;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * The client of the export ITs, registered once with the bank stand-in: two accounts (the first with three
 * operations in January 2024 and two enclosures to the statement, the second none), a mailbox of the bank, the bank's EUR rates come with SYNCHRONIZER; mounted
 * over HTTP as the page does, with the firmware the page installs.
 */
public final class ExportTestClient {

    /**
     * The account that gets the three seeded operations and both enclosures; save uses it as the
     * payer account, and tests look for it in sheet names, sheet titles and file names.
     */
    public static final String ACC1 = "40702810900000000641";
    /**
     * The second account, opened with a zero balance and given no operations, so an export of both
     * accounts covers one account with data and one without.
     */
    static final String ACC2 = "40702810900000000642";
    static final String BIC = "044525999"; // the bank stand-in's own branch
    /** The bank's id of the client and the ids of its accounts, known after the first mount. */
    public static String CLIENT;
    /**
     * Set only by register from the synced account list; each stays 0 if its account number is not
     * found, and keeps its value across later mounts because register runs once.
     */
    public static int ID1, ID2;
    /**
     * One Gson instance serialises the request bodies of doRequest and export; machineOperations
     * builds its own.
     */
    private static final Gson GSON = new Gson();

    private ExportTestClient() {
    }

    /**
     * Synchronized because CLIENT is checked and then set inside register; without it, two classes
     * mounting at once could both see null and register the client twice. The result of
     * TestServer.url() is not used here.
     */
    public static synchronized void mount() throws Exception {
        TestServer.url();
        TestServer.installFirmware();
        // Registration runs only while CLIENT is null; later mounts reuse the stored client id and
        // the data seeded the first time.
        if (CLIENT == null) {
            register();
        }
        // register unmounts the database in its finally block, so this mount is needed even right
        // after registering; any status other than 200 throws with the body as the message, so no
        // test runs against an unmounted database.
        HttpResponse<String> r = TestServer.service("/sinkerTransportBridge/mountClientDB/" + CLIENT, "");
        if (r.statusCode() != 200) {
            throw new IllegalStateException(r.body());
        }
    }

    /** Other ITs of the shared server expect no client database mounted. */
    public static void unmount() throws Exception {
        TestServer.service("/sinkerTransportBridge/unmountClientDB", "");
    }

    /**
     * Logs in as a new client, seeds its data on the bank side, syncs it into the client database,
     * then reads back the local ids of the two accounts. login[1] serves as the client id in every
     * bank command, and login[0] names the signer session closed at the end.
     */
    private static void register() throws Exception {
        String[] login = RemoteIT.login("ООО Ромашка", "641", "Ромашкин", "Роман");
        try {
            BankServerFixture.command("add-account", login[1], ACC1, "10000", "01.01.2023");
            BankServerFixture.command("add-account", login[1], ACC2, "0", "01.01.2023");
            // Three operations on ACC1: the credits of 1500 and 300 give a credit turnover of
            // 1800, and 2500.50 is the only debit. MachineExportIT checks exactly these sums.
            BankServerFixture.command("add-operation", ACC1, "10.01.2024", "credit", "1500", "40702810900000000077", "ООО Лютик", "Оплата по счету 12", "7709876543");
            BankServerFixture.command("add-operation", ACC1, "11.01.2024", "debit", "2500.50", "40702810900000000077", "ИП Васильев", "Возврат займа", "7709876543");
            BankServerFixture.command("add-operation", ACC1, "15.01.2024", "credit", "300", "40702810900000000077", "АО Клевер", "Оплата услуг связи", "7709876543");
            // the bank's enclosures to the currency statement come with it
            BankServerFixture.addRecords("enclosure", login[1], "[{ACCOUNT:'" + ACC1 + "',OPER_DATE:'15.01.2024',DATE_DOC:'15.01.2024',AMOUNT:'100.00',"
                    + "AMOUNT_CURRENCY:'USD',PAYMENT_DETAILS:'Валютная выручка'},{ACCOUNT:'" + ACC1 + "',OPER_DATE:'15.01.2024',"
                    + "AMOUNT:'100.00',AMOUNT_CURRENCY:'USD',PAYMENT_DETAILS:'Возврат'}]");
            // the bank's mailbox at its own branch (1), which a letter names by MAILBOX_ID
            BankServerFixture.addRecords("mailboxes", login[1], "[{externalId:'501',NAME:'Кредитный отдел',DEPARTMENT_ID:'1'}]");
            // Two EUR rates on different days, so the filter on 11.01.2024 in ListExportIT keeps
            // 92.5 and has to drop 91.2345.
            BankServerFixture.command("add-rate", "EUR", "10.01.2024", "91.2345");
            BankServerFixture.command("add-rate", "EUR", "11.01.2024", "92.5");
            // The sync brings the seeded bank data into the client database; the account lookup
            // below finds nothing without it.
            BankServerFixture.sync();
            IVelnovioDao client = DaoFactory.createDao(IVelnovioDao.class, Handler.getClientDatabase());
            // Matched by account number, because the ids are assigned locally and are known only
            // after the sync.
            for (AccountInfo a : client.list(AccountInfo.class)) {
                if (ACC1.equals(a.account))
                    ID1 = a.id;
                if (ACC2.equals(a.account))
                    ID2 = a.id;
            }
        } finally {
            // Runs on success and on failure alike: it leaves no database mounted and closes the
            // signer session.
            unmount();
            TestServer.service("/signerSession/close/" + login[0], "");
        }
        // Set only after seeding and lookup succeed, so a failed register leaves CLIENT null and
        // the next mount tries again with a fresh login.
        CLIENT = login[1];
    }

    /** A Handler key through /sinkerTransportBridge/doRequest, as the page's doRequest sends it. */
    public static JsonObject doRequest(String uid, Map<String, String> param, Object data) throws Exception {
        // The body holds uid, param and data, and data is nested as a JSON value rather than as a
        // string as in export. The HTTP status is not looked at; callers read the type field of
        // the reply, which is "object" on success and "error" otherwise.
        Map<String, Object> rq = new HashMap<>();
        rq.put("uid", uid);
        rq.put("param", param);
        rq.put("data", data);
        HttpResponse<String> r = TestServer.service("/sinkerTransportBridge/doRequest", GSON.toJson(rq));
        return JsonParser.parseString(r.body()).getAsJsonObject();
    }

    /**
     * Saves the fixed payment from save with the given number and amount, and returns its id.
     */
    static long savePayment(String num, String amount) throws Exception {
        return save("doc/payment", num, amount);
    }

    /**
     * Posts SAVE_DOC with a fixed document from ACC1 to a fixed recipient, dated 15.01.2024; only
     * the type, number and amount vary. The document type travels as the Content-Type param. A
     * reply whose type is not "object" throws with the whole reply; otherwise the saved id is read
     * from data as a long.
     */
    static long save(String type, String num, String amount) throws Exception {
        Map<String, String> doc = new HashMap<>();
        doc.put("DATE_DOC", "15.01.2024");
        doc.put("NUM_DOC", num);
        doc.put("PAYER_NAME", "ООО Ромашка");
        doc.put("PAYER_INN", "7701000641");
        doc.put("PAYER_ACCOUNT", ACC1);
        doc.put("PAYER_BANK_BIC", BIC);
        doc.put("PAYER_BANK_NAME", "Банк (стенд)");
        doc.put("AMOUNT", amount);
        doc.put("RCPT_NAME", "ООО Лютик");
        doc.put("RCPT_ACCOUNT", "40702810900000000077");
        doc.put("RCPT_BANK_BIC", "044525593");
        doc.put("QUEUE", "5");
        doc.put("PAYMENT_DETAILS", "Оплата по договору 7");
        Map<String, String> param = new HashMap<>();
        param.put("Content-Type", type);
        JsonObject r = doRequest("SAVE_DOC", param, doc);
        if (!"object".equals(r.get("type").getAsString())) {
            throw new IllegalStateException(r.toString());
        }
        return r.get("data").getAsLong();
    }

    /** The exported file as the page fetches it (GET of the temp file name, gzip-encoded). */
    public static byte[] fetch(String filePath) throws Exception {
        // A plain GET of the server URL plus the path that the export returned, with a new
        // HttpClient on every call.
        HttpResponse<byte[]> r = java.net.http.HttpClient.newHttpClient().send(java.net.http.HttpRequest.newBuilder(
                java.net.URI.create(TestServer.url() + "/" + filePath)).build(), HttpResponse.BodyHandlers.ofByteArray());
        if (r.statusCode() != 200) {
            throw new IllegalStateException(r.statusCode() + " " + filePath);
        }
        // java.net.http does not decode content encodings itself, so gzip and deflate bodies are
        // inflated here; with no Content-Encoding header the raw bytes are returned.
        String enc = r.headers().firstValue("Content-Encoding").orElse("");
        if ("gzip".equals(enc)) {
            return new GZIPInputStream(new ByteArrayInputStream(r.body())).readAllBytes();
        }
        if ("deflate".equals(enc)) {
            return new InflaterInputStream(new ByteArrayInputStream(r.body())).readAllBytes();
        }
        return r.body();
    }

    /** The text of the first page of the document's PDF print (/export/document). */
    public static String pdfText(String type, long id) throws Exception {
        // Exports one document as PDF and checks the status field that export adds. It then parses
        // the fetched bytes and closes the reader in finally, even when text extraction fails.
        Map<String, Object> rq = new HashMap<>();
        rq.put("id", id);
        rq.put("docType", type);
        JsonObject pdf = export("/document", "PDF", java.util.Collections.singletonList(rq));
        if (pdf.get("status").getAsInt() != 200) {
            throw new IllegalStateException(pdf.toString());
        }
        com.lowagie.text.pdf.PdfReader reader = new com.lowagie.text.pdf.PdfReader(fetch(pdf.get("filePath").getAsString()));
        try {
            return new com.lowagie.text.pdf.parser.PdfTextExtractor(reader).getTextFromPage(1);
        } finally {
            reader.close();
        }
    }

    /**
     * Collects entry names only, in archive order thanks to LinkedHashSet; a name that repeats
     * appears once.
     */
    static java.util.Set<String> zipEntries(byte[] zip) throws Exception {
        java.util.Set<String> names = new java.util.LinkedHashSet<>();
        try (java.util.zip.ZipInputStream in = new java.util.zip.ZipInputStream(new ByteArrayInputStream(zip))) {
            for (java.util.zip.ZipEntry e; (e = in.getNextEntry()) != null; ) {
                names.add(e.getName());
            }
        }
        return names;
    }

    /**
     * data is turned into a JSON string and nested as a string field, unlike in doRequest. The
     * HTTP status is copied into the parsed reply as "status", so callers check it there; a body
     * that is not a JSON object fails in parsing first.
     */
    public static JsonObject export(String path, String exportType, Object data) throws Exception {
        Map<String, Object> rq = new HashMap<>();
        rq.put("exportType", exportType);
        rq.put("data", GSON.toJson(data));
        HttpResponse<String> r = TestServer.service("/export" + path, GSON.toJson(rq));
        JsonObject o = JsonParser.parseString(r.body()).getAsJsonObject();
        o.addProperty("status", r.statusCode());
        return o;
    }

    /** /export/machine/operations of the accounts' operations from beginDate to 31.01.2024, as the page asks. */
    static JsonObject machineOperations(String format, String beginDate, boolean oneFile, int... accountIds) throws Exception {
        // Each account id becomes an object of the form {accountId: id}.
        java.util.List<Map<String, Integer>> accounts = new java.util.ArrayList<>();
        for (int id : accountIds) {
            accounts.add(java.util.Collections.singletonMap("accountId", id));
        }
        Map<String, Object> rq = new HashMap<>();
        rq.put("accountsList", accounts);
        rq.put("exportFormat", format);
        rq.put("beginDate", beginDate);
        rq.put("endDate", "31.01.2024");
        // notEmptyOverturns is always the opposite of oneFile, so the one-file XLSX export sends
        // false.
        rq.put("oneFile", oneFile);
        rq.put("notEmptyOverturns", !oneFile);
        // The extra fields, client file name and empty extended filter are fixed, as the page
        // sends them.
        rq.put("additionalFields", java.util.Collections.singletonMap("vipNumber", "00001"));
        rq.put("clientFileName", "opers.txt");
        rq.put("extendedFilter", new HashMap<>());
        HttpResponse<String> r = TestServer.service("/export/machine/operations", new Gson().toJson(rq));
        // A status other than 200 throws with the body; on success the JSON reply carries the
        // fileId that GET_EXPORTED_FILE takes.
        if (r.statusCode() != 200) {
            throw new IllegalStateException(r.body());
        }
        return JsonParser.parseString(r.body()).getAsJsonObject();
    }
}
