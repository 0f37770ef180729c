package com.melrinia.sinker.imp;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.melrinia.pc_banking.engine.TestServer;
import com.melrinia.sinker.ClientInfoTransformer;
import com.melrinia.sinker.Handler;
import com.melrinia.sinker.core.AccountInfo;
import com.melrinia.sinker.core.BankBranchInfo;
import com.melrinia.sinker.core.ClientInfo;
import com.melrinia.sinker.core.ClientSyncInfo;
import com.melrinia.sinker.core.RussianSWIFTInfo;
import com.melrinia.sinker.core.SalaryTransitAccountsInfo;
import com.melrinia.sinker.dao.DaoFactory;
import com.melrinia.sinker.dao.DatabaseManager;
import com.melrinia.sinker.dao.IVelnovioDao;

import __.pw;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The page's part of an import: firmware resources installed, a client database of the test's own
 * made and mounted, files uploaded with IMPORT_UPLOAD / IMPORT_UPLOAD_DICT and requests sent through
 * /sinkerTransportBridge/doRequest.
 */
final class ImportClient {

    static final String ACCOUNT = "40702810900000000001";
    static final String BIC = "044599001";
    static final String BRANCH = "Офис импорта";
    static final String BANK = "АО Банк импорта";
    static final Charset CP1251 = Charset.forName("Cp1251");

    private ImportClient() {
    }

    /** Installs the page's firmware resources (as the page does on each start), makes (once) and mounts client database id. */
    static synchronized void mount(String id) throws Exception {
        TestServer.installFirmware();
        if (Handler.getIbankDao().loadRussianSwiftInfo(BIC) == null) {
            BankBranchInfo branch = new BankBranchInfo();
            branch.branchId = 9001;
            branch.bik = BIC;
            branch.name = BRANCH;
            Handler.getIbankDao().insertOrm(branch);
            RussianSWIFTInfo bank = new RussianSWIFTInfo();
            bank.bic = BIC;
            bank.name = BANK;
            bank.account = "30101810400000000225";
            Handler.getIbankDao().insertOrm(bank);
        }
        if (!new File(DatabaseManager.DB_DIR, id + ".odb").exists()) {
            pw db = DatabaseManager.getDatabase(id + ".odb");
            db.b();
            try {
                IVelnovioDao dao = (IVelnovioDao) DaoFactory.createDao(IVelnovioDao.class, db);
                ClientSyncInfo sync = new ClientSyncInfo();
                sync.clientId = id;
                sync.password = "";
                dao.insertOrm(sync);
                ClientInfo info = new ClientInfo();
                info.content = ClientInfoTransformer.clientXmlToJson("<Client><attr NAME=\"ID\" VAL=\"" + id + "\"/>"
                        + "<attr NAME=\"NAME\" VAL=\"ООО Ромашка\"/><attr NAME=\"INN\" VAL=\"7701234567\"/>"
                        + "<attr NAME=\"KPP\" VAL=\"770101001\"/><attr NAME=\"TYPE\" VAL=\"0\"/></Client>");
                dao.insertOrm(info);
                AccountInfo account = new AccountInfo();
                account.id = 1;
                account.account = ACCOUNT;
                account.bic = BIC;
                account.currency = "RUB";
                dao.insertOrm(account);
                SalaryTransitAccountsInfo transit = new SalaryTransitAccountsInfo();
                transit.content = new Object[]{"40911810000000000001", BIC, "Зарплата", "0", null, null};
                dao.insertOrm(transit);
            } finally {
                db.c();
            }
        }
        check(TestServer.service("/sinkerTransportBridge/mountClientDB/" + id, ""));
    }

    /** Leaves no client database mounted for the tests that follow. */
    static void unmount() throws Exception {
        check(TestServer.service("/sinkerTransportBridge/unmountClientDB", ""));
    }

    /** Uploads the files (name, bytes) in the format as the page does; returns the response. */
    static JsonObject upload(String uid, String format, Object... namesAndBytes) throws Exception {
        Path dir = Files.createTempDirectory("import-it");
        JsonArray names = new JsonArray();
        for (int i = 0; i < namesAndBytes.length; i += 2) {
            Path file = dir.resolve((String) namesAndBytes[i]);
            Files.createDirectories(file.getParent());
            Files.write(file, (byte[]) namesAndBytes[i + 1]);
            names.add((String) namesAndBytes[i]);
        }
        JsonObject headers = new JsonObject();
        headers.addProperty("IMPORT-FORMAT", format);
        JsonObject info = new JsonObject();
        info.addProperty("path", dir.toString());
        info.add("fileNames", names);
        return request(uid, new JsonObject(), new JsonPrimitive(headers + ";" + info));
    }

    /** IMPORT_DOCUMENTS with the param; returns the list of import results. */
    static JsonArray importDocuments(String paramName, String paramValue) throws Exception {
        JsonObject param = new JsonObject();
        if (paramValue != null) {
            param.addProperty(paramName, paramValue);
        }
        JsonObject response = request("IMPORT_DOCUMENTS", param, null);
        return response.getAsJsonArray("data");
    }

    /** DOC_LIST of the type in the mounted client database. */
    static JsonArray docList(String docType) throws Exception {
        JsonObject param = new JsonObject();
        param.addProperty("DT", docType);
        return request("DOC_LIST", param, null).getAsJsonObject("data").getAsJsonArray("content");
    }

    static JsonObject request(String uid, JsonObject param, JsonElement data) throws Exception {
        JsonObject body = new JsonObject();
        body.addProperty("uid", uid);
        body.add("param", param);
        body.add("data", data);
        return check(TestServer.service("/sinkerTransportBridge/doRequest", body.toString())).getAsJsonObject();
    }

    /** The first document of the list with that NUM_DOC, or null. */
    static JsonObject byNumber(JsonArray list, String number) {
        for (JsonElement e : list) {
            if (number.equals(e.getAsJsonObject().get("NUM_DOC").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    static byte[] cp1251(String text) {
        return text.replace("\n", "\r\n").getBytes(CP1251);
    }

    private static JsonElement check(HttpResponse<String> response) {
        if (response.statusCode() != 200) {
            throw new IllegalStateException(response.statusCode() + " " + response.body());
        }
        return response.body().isEmpty() ? null : JsonParser.parseString(response.body());
    }
}
