package com.melrinia.sinker.imp;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.melrinia.pc_banking.engine.TestServer;
import com.melrinia.sinker.services.impl.remote.BankServerFixture;
import com.melrinia.sinker.services.impl.remote.RemoteIT;

import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * The page's part of an import: firmware resources installed, the client of the import tests (registered once
 * with the bank stand-in, its account, bank, salary transit account and properties synced) mounted, files
 * uploaded with IMPORT_UPLOAD / IMPORT_UPLOAD_DICT and requests sent through /sinkerTransportBridge/doRequest.
 */
final class ImportClient {

    /**
     * The account and BIC given at registration; import files name them as the client's own.
     */
    static final String ACCOUNT = "40702810900000000001";
    static final String BIC = "044599001";
    /** The bank stand-in's branch at BIC, made when the account was registered. */
    static final String BANK = "Банк (стенд) (филиал 044599001)";
    static final Charset CP1251 = Charset.forName("Cp1251");
    /**
     * Client id after the first registration; it stays null until mount completes one.
     */
    private static String client;

    private ImportClient() {
    }

    /** Installs the page's firmware resources (as the page does on each start), registers (once) and mounts the client. */
    static synchronized void mount() throws Exception {
        TestServer.installFirmware();
        if (client == null) {
            // Registration sets INN and KPP, which the import tests expect to find copied into
            // documents.
            String[] login = RemoteIT.login("ООО Ромашка", "651", "Импортов", "Иван", "\"inn\":\"7701234567\",\"kpp\":\"770101001\","
                    + "\"accounts\":[{\"bic\":\"" + BIC + "\",\"number\":\"" + ACCOUNT + "\"}]");
            try {
                BankServerFixture.addRecords("salary_transit_accounts", login[1], "[{externalId:1,TRANSIT_ACC_NUM:'40911810000000000001',"
                        + "TRANSIT_ACC_BIC:'" + BIC + "',COMMENTS:'Зарплата',IS_FEE_ACC:'0'}]");
                BankServerFixture.sync();
            } finally {
                // Whether the sync succeeds or throws, the database is unmounted and the session
                // closed. client is set only afterwards, so a failed registration is tried again
                // on the next mount.
                unmount();
                TestServer.service("/signerSession/close/" + login[0], "");
            }
            client = login[1];
        }
        // Runs on every call, including when the client was registered earlier.
        check(TestServer.service("/sinkerTransportBridge/mountClientDB/" + client, ""));
    }

    /** Leaves no client database mounted for the tests that follow. */
    static void unmount() throws Exception {
        check(TestServer.service("/sinkerTransportBridge/unmountClientDB", ""));
    }

    /** Uploads the files (name, bytes) in the format as the page does; returns the response. */
    static JsonObject upload(String uid, String format, Object... namesAndBytes) throws Exception {
        Path dir = Files.createTempDirectory("import-it");
        JsonArray names = new JsonArray();
        // namesAndBytes alternates name and bytes. For example, ("letter.txt", bytes,
        // "att/act.txt", bytes) writes two files, the second in a subfolder, which is why the
        // parent folder is created first.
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
        // The data is a single string: the headers JSON, a semicolon, then the JSON with path and
        // fileNames, for example {"IMPORT-FORMAT":"1C"};{"path":…,"fileNames":["exchange.txt"]}.
        return request(uid, new JsonObject(), new JsonPrimitive(headers + ";" + info));
    }

    /** IMPORT_DOCUMENTS with the param; returns the list of import results. */
    static JsonArray importDocuments(String paramName, String paramValue) throws Exception {
        JsonObject param = new JsonObject();
        // With a null value the param stays an empty object, so the parameter is not sent at all.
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
        // The reply must parse to a JSON object; callers read its type and data.
        return check(TestServer.service("/sinkerTransportBridge/doRequest", body.toString())).getAsJsonObject();
    }

    /** The first document of the list with that NUM_DOC, or null. */
    static JsonObject byNumber(JsonArray list, String number) {
        for (JsonElement e : list) {
            // Compares NUM_DOC as a string and returns the first match in list order.
            if (number.equals(e.getAsJsonObject().get("NUM_DOC").getAsString())) {
                return e.getAsJsonObject();
            }
        }
        return null;
    }

    static byte[] cp1251(String text) {
        // Every LF becomes CRLF before the Cp1251 encoding, so "a\nb" is written as "a\r\nb".
        return text.replace("\n", "\r\n").getBytes(CP1251);
    }

    private static JsonElement check(HttpResponse<String> response) {
        if (response.statusCode() != 200) {
            throw new IllegalStateException(response.statusCode() + " " + response.body());
        }
        // An empty body gives null; any other body is parsed as JSON.
        return response.body().isEmpty() ? null : JsonParser.parseString(response.body());
    }
}
