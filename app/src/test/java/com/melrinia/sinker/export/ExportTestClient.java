package com.melrinia.sinker.export;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melrinia.pc_banking.engine.TestServer;
import com.melrinia.sinker.core.AccountInfo;
import com.melrinia.sinker.Handler;
import com.melrinia.sinker.core.AccountOperation;
import com.melrinia.sinker.core.AccountSaldo;
import com.melrinia.sinker.core.BankBranchInfo;
import com.melrinia.sinker.core.ClientInfo;
import com.melrinia.sinker.core.ClientSyncInfo;
import com.melrinia.sinker.core.RussianSWIFTInfo;
import com.melrinia.sinker.dao.DatabaseManager;

import __.pw;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigDecimal;
import java.net.http.HttpResponse;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

/**
 * A client database of its own for the export ITs: the client with two accounts (account 1 has three
 * operations in January 2024, account 2 none), mounted over HTTP after the page's firmware is installed.
 */
public final class ExportTestClient {

    static final String ACC1 = "40702810000000000001";
    static final String ACC2 = "40702810000000000002";
    static final String BIC = "044525225";
    private static final Gson GSON = new Gson();

    private ExportTestClient() {
    }

    public static void mount(String clientId) throws Exception {
        TestServer.url();
        TestServer.installFirmware();
        if (Handler.getIbankDao().loadBankBranchInfo(BIC) == null) {
            BankBranchInfo bank = new BankBranchInfo();
            bank.branchId = 7;
            bank.bik = BIC;
            bank.name = "ПАО СБЕРБАНК";
            bank.shortName = "СБЕРБАНК";
            Handler.getIbankDao().insertOrm(bank);
            RussianSWIFTInfo swift = new RussianSWIFTInfo();
            swift.bic = BIC;
            swift.name = "ПАО СБЕРБАНК";
            swift.account = "30101810400000000225";
            Handler.getIbankDao().insertOrm(swift);
        }
        if (!new File(DatabaseManager.DB_DIR, clientId + ".odb").exists()) {
            create(clientId);
        }
        HttpResponse<String> r = TestServer.service("/sinkerTransportBridge/mountClientDB/" + clientId, "");
        if (r.statusCode() != 200) {
            throw new IllegalStateException(r.body());
        }
        // the page loads the client's profile after mounting
        doRequest("LOAD_PROFILE", new HashMap<>(), null);
    }

    /** Other ITs of the shared server expect no client database mounted. */
    public static void unmount() throws Exception {
        TestServer.service("/sinkerTransportBridge/unmountClientDB", "");
    }

    private static void create(String clientId) throws Exception {
        pw db = DatabaseManager.getDatabase(clientId + ".odb");
        db.b();
        try {
            ClientSyncInfo sync = new ClientSyncInfo();
            sync.clientId = clientId;
            sync.password = "";
            insert(db, sync);
            ClientInfo info = new ClientInfo();
            info.content = "{\"main\":{\"NAME\":\"ООО Ромашка\",\"INN\":\"7701234567\"},\"permissions\":{\"opers\":\"1\"},"
                    + "\"banks\":[{\"BIC\":\"" + BIC + "\",\"BIC_ACC\":\"30101810400000000225\"}],"
                    + "\"accounts\":[{\"IBANK_CODE\":\"1\",\"TYPE\":\"0\",\"COMMENTS\":\"Основной\"},"
                    + "{\"IBANK_CODE\":\"2\",\"TYPE\":\"0\",\"COMMENTS\":\"\"}]}";
            insert(db, info);
            insert(db, account(1, ACC1));
            insert(db, account(2, ACC2));
            insert(db, operation(1, "2024-01-10", "1", "101", null, "1500.00", "ООО Лютик", "Оплата по счету 12"));
            insert(db, operation(1, "2024-01-11", "1", "102", "2500.50", null, "ИП Васильев", "Возврат займа"));
            insert(db, operation(1, "2024-01-15", "6", "103", null, "300.00", "АО Клевер", "Оплата услуг связи"));
            insert(db, saldo("2024-01-10", "10000.00", "0", "1500.00"));
            insert(db, saldo("2024-01-11", "11500.00", "2500.50", "0"));
            insert(db, saldo("2024-01-15", "8999.50", "0", "300.00"));
        } finally {
            db.c();
        }
    }

    private static void insert(pw db, Object o) throws Exception {
        if (!db.existsSchema(o.getClass().getName())) {
            db.createSchema(o.getClass());
        }
        db.insert(o);
    }

    private static AccountSaldo saldo(String date, String in, String debit, String credit) throws Exception {
        AccountSaldo s = new AccountSaldo();
        s.accountId = 1;
        s.date = new SimpleDateFormat("yyyy-MM-dd").parse(date);
        s.inSaldo = new BigDecimal(in);
        s.sDebit = new BigDecimal(debit);
        s.sCredit = new BigDecimal(credit);
        s.outSaldo = s.inSaldo.subtract(s.sDebit).add(s.sCredit);
        return s;
    }

    private static AccountInfo account(int id, String number) throws Exception {
        AccountInfo a = new AccountInfo();
        a.id = id;
        a.account = number;
        a.bic = BIC;
        a.currency = "RUB";
        a.openDate = new SimpleDateFormat("yyyy-MM-dd").parse("2023-01-01");
        a.openSaldo = new BigDecimal("10000.00");
        a.openSaldoN = BigDecimal.ZERO;
        return a;
    }

    private static AccountOperation operation(int accountId, String date, String code, String num, String debit,
            String credit, String corrName, String purpose) throws Exception {
        AccountOperation o = new AccountOperation();
        o.accountId = accountId;
        o.date = new SimpleDateFormat("yyyy-MM-dd").parse(date);
        o.documentDate = o.date;
        o.operationCode = code;
        o.documentNumber = num;
        o.debit = debit == null ? null : new BigDecimal(debit);
        o.credit = credit == null ? null : new BigDecimal(credit);
        o.corrAcc = "40702810900000000077";
        o.corrName = corrName;
        o.corrInn = "7709876543";
        o.corrBankBic = "044525593";
        o.corrBankAcc = "30101810200000000593";
        o.corrBankName = "АО БАНК";
        o.paymentPurpose = purpose;
        o.zName = corrName;
        o.zInn = o.corrInn;
        o.zzzClnAcc = o.corrAcc;
        o.zzzzzzzzzoperHash = "h" + num;
        return o;
    }

    /** A Handler key through /sinkerTransportBridge/doRequest, as the page's doRequest sends it. */
    static JsonObject doRequest(String uid, Map<String, String> param, Object data) throws Exception {
        Map<String, Object> rq = new HashMap<>();
        rq.put("uid", uid);
        rq.put("param", param);
        rq.put("data", data);
        HttpResponse<String> r = TestServer.service("/sinkerTransportBridge/doRequest", GSON.toJson(rq));
        return JsonParser.parseString(r.body()).getAsJsonObject();
    }

    static long savePayment(String num, String amount) throws Exception {
        return save("doc/payment", num, amount);
    }

    static long save(String type, String num, String amount) throws Exception {
        Map<String, String> doc = new HashMap<>();
        doc.put("DATE_DOC", "15.01.2024");
        doc.put("NUM_DOC", num);
        doc.put("PAYER_NAME", "ООО Ромашка");
        doc.put("PAYER_INN", "7701234567");
        doc.put("PAYER_ACCOUNT", ACC1);
        doc.put("PAYER_BANK_BIC", BIC);
        doc.put("PAYER_BANK_NAME", "ПАО СБЕРБАНК");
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
        HttpResponse<byte[]> r = java.net.http.HttpClient.newHttpClient().send(java.net.http.HttpRequest.newBuilder(
                java.net.URI.create(TestServer.url() + "/" + filePath)).build(), HttpResponse.BodyHandlers.ofByteArray());
        if (r.statusCode() != 200) {
            throw new IllegalStateException(r.statusCode() + " " + filePath);
        }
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

    static java.util.Set<String> zipEntries(byte[] zip) throws Exception {
        java.util.Set<String> names = new java.util.LinkedHashSet<>();
        try (java.util.zip.ZipInputStream in = new java.util.zip.ZipInputStream(new ByteArrayInputStream(zip))) {
            for (java.util.zip.ZipEntry e; (e = in.getNextEntry()) != null; ) {
                names.add(e.getName());
            }
        }
        return names;
    }

    public static JsonObject export(String path, String exportType, Object data) throws Exception {
        Map<String, Object> rq = new HashMap<>();
        rq.put("exportType", exportType);
        rq.put("data", GSON.toJson(data));
        HttpResponse<String> r = TestServer.service("/export" + path, GSON.toJson(rq));
        JsonObject o = JsonParser.parseString(r.body()).getAsJsonObject();
        o.addProperty("status", r.statusCode());
        return o;
    }
}
