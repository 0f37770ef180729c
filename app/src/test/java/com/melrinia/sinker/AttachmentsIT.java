/*
 * Tests the attachments of a payment document through DocsTestClient: each test saves a payment,
 * attaches content and checks what the server returns. Content goes in hex-encoded, either inline
 * with SAVE_ATTACH or from a file with FILE_UPLOAD. It comes back through GET_ATTACH,
 * FILE_DOWNLOAD, a zip from ALL_FILE_DOWNLOAD or the /docs asContent path. The helpers hex and
 * names turn text into the hex that requests carry and turn a loaded document into "ID:NAME"
 * strings for comparison.
 */
package com.melrinia.sinker;

import static com.melrinia.sinker.DocsTestClient.data;
import static com.melrinia.sinker.DocsTestClient.load;
import static com.melrinia.sinker.DocsTestClient.ok;
import static com.melrinia.sinker.DocsTestClient.params;
import static com.melrinia.sinker.DocsTestClient.request;
import static com.melrinia.sinker.DocsTestClient.savePayment;
import static com.melrinia.sinker.DocsTestClient.service;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.melrinia.sinker.export.ExportUtils;
import com.melrinia.sinker.services.impl.remote.BankServerFixture;
import com.melrinia.sinker.util.Messages;
import com.melrinia.util.Utils;

/** Attachments of a document: add several, list, download one and all, remove one. */
class AttachmentsIT {

    @Test
    void addListDownloadAndRemove() throws Exception {
        DocsTestClient.shared();
        // savePayment returns the new document's id; every attachment below refers to it through
        // DOC_TYPE doc/payment and DOC_ID.
        long id = savePayment("100", "ООО Лютик");
        String sid = String.valueOf(id);
        // data returns the data element of the response; for SAVE_ATTACH that is the new
        // attachment id.
        long a = data("SAVE_ATTACH", params("NAME", "счет.txt", "DOC_TYPE", "doc/payment", "DOC_ID", sid), hex("Счет 1")).getAsLong();
        long b = data("SAVE_ATTACH", params("NAME", "акт.txt", "DOC_TYPE", "doc/payment", "DOC_ID", sid), hex("Акт")).getAsLong();
        File file = File.createTempFile("h5docs", ".txt");
        Files.writeString(file.toPath(), "договор");
        // FILE_UPLOAD takes the path of a file on disk and answers with an array of ids, one per
        // uploaded file; only one is sent here. The attachment keeps the file's own name.
        long c = data("FILE_UPLOAD", params("PATH", file.getPath(), "DOC_TYPE", "doc/payment", "DOC_ID", sid), null).getAsJsonArray().get(0).getAsLong();
        // The document lists attachments in the order they were added, whichever request added
        // them.
        assertEquals(List.of(a + ":счет.txt", b + ":акт.txt", c + ":" + file.getName()), names(load(id)));

        JsonObject one = data("GET_ATTACH", params("DOC_TYPE", "doc/payment", "ID", String.valueOf(b)), null).getAsJsonObject();
        // GET_ATTACH returns the content in the same hex form it was saved in.
        assertEquals(hex("Акт"), one.get("content").getAsString());
        File out = new File(file.getPath() + ".out");
        // FILE_DOWNLOAD writes the attachment's decoded bytes to PATH, so the file holds the plain
        // text.
        data("FILE_DOWNLOAD", params("ID", String.valueOf(a), "DOC_TYPE", "doc/payment", "PATH", out.getPath()), null);
        assertEquals("Счет 1", Files.readString(out.toPath()));

        // The zip is written on the server side; the response only names its folder and file.
        JsonObject zip = data("ALL_FILE_DOWNLOAD", params("ENTITY-ID", sid, "ENTITY-TYPE", "doc/payment"), null).getAsJsonObject();
        List<String> entries = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(new File(zip.get("tempFolder").getAsString(),
                zip.get("tempFileName").getAsString()).toPath()), ExportUtils.getZipCharset())) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                // Each entry becomes "name=content" in zip order, so the assertion below checks
                // the order as well.
                entries.add(e.getName() + "=" + new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        assertEquals(List.of("счет.txt=Счет 1", "акт.txt=Акт", file.getName() + "=договор"), entries);

        data("DEL_ATTACH", params("DOC_ID", sid, "ID", String.valueOf(b)), null);
        // Removing b leaves a and c with their ids unchanged.
        assertEquals(List.of(a + ":счет.txt", c + ":" + file.getName()), names(load(id)));
        // A removed id can no longer be fetched; the failure comes back as a response of type
        // error.
        assertEquals("error", request("GET_ATTACH", params("DOC_TYPE", "doc/payment", "ID", String.valueOf(b)), null).get("type").getAsString());
        // SAVE_ATTACH without NAME is refused the same way.
        assertEquals("error", request("SAVE_ATTACH", params("DOC_TYPE", "doc/payment", "DOC_ID", sid), hex("x")).get("type").getAsString());
    }

    @Test
    void anAttachmentAsTheContentOfItsType() throws Exception {
        DocsTestClient.shared();
        String sid = String.valueOf(savePayment("100", "ООО Лютик"));
        // With Content-Type doc/enclosure, the content is tab-separated KEY=VALUE pairs encoded in
        // cp1251.
        long a = data("SAVE_ATTACH", params("Content-Type", "doc/enclosure", "NAME", "1", "DOC_TYPE", "doc/payment", "DOC_ID", sid),
                Utils.bytesToHex("ACCOUNT=40702810000000000001\tAMOUNT=100.00".getBytes("cp1251"))).getAsLong();
        long b = data("SAVE_ATTACH", params("Content-Type", "doc/enclosure", "NAME", "2", "DOC_TYPE", "doc/payment", "DOC_ID", sid),
                Utils.bytesToHex("AMOUNT=250.50\tPAYMENT_DETAILS=Аренда".getBytes("cp1251"))).getAsLong();
        String attachments = "/docs/payment/" + sid + "/attachments/";

        // asContent parses the attachment: type is the part of the Content-Type after "doc/", and
        // content holds the parsed fields.
        JsonObject first = JsonParser.parseString(ok(service("GET", attachments + a + "/asContent", null))).getAsJsonObject();
        assertEquals("enclosure", first.get("type").getAsString());
        assertEquals("40702810000000000001", first.getAsJsonObject("content").get("ACCOUNT").getAsString());
        JsonObject second = JsonParser.parseString(ok(service("GET", attachments + b + "/asContent", null))).getAsJsonObject();
        assertEquals("Аренда", second.getAsJsonObject("content").get("PAYMENT_DETAILS").getAsString());
        // Given a DOCUMENT parameter, even an empty one, GET_ATTACH returns the parsed content
        // instead of hex.
        assertEquals("250.50", data("GET_ATTACH", params("DOC_TYPE", "doc/payment", "ID", String.valueOf(b), "DOCUMENT", ""), null)
                .getAsJsonObject().getAsJsonObject("content").get("AMOUNT").getAsString());

        // The document's own id is not an attachment id, so asContent answers 400 with the
        // AttachBadID message for that id.
        HttpResponse<String> notAnAttachment = service("GET", attachments + sid + "/asContent", null);
        assertEquals(400, notAnAttachment.statusCode());
        assertTrue(notAnAttachment.body().contains(Messages.get("AttachBadID", sid)), notAnAttachment.body());
    }

    @Test
    void anAttachmentOverTheLimitIsRefusedByItsName() throws Exception {
        // A separate client, so changing its attachment limit leaves the shared client of the
        // other tests as it was.
        DocsTestClient own = new DocsTestClient("787");
        // The limit is set on the bank side and takes effect only after sync.
        BankServerFixture.command("set-property", own.clientId, "documents.attachments.max_size", "4");
        BankServerFixture.sync();
        String sid = String.valueOf(savePayment("100", "ООО Лютик"));
        // "Счет 1" is 10 bytes in UTF-8 (four 2-byte letters, a space and a digit), over the
        // 4-byte limit. The refusal comes back as the response's data and names the attachment.
        assertEquals("Размер вложения \"счет.txt\" превышает допустимый (4 байт)",
                request("SAVE_ATTACH", params("NAME", "счет.txt", "DOC_TYPE", "doc/payment", "DOC_ID", sid), hex("Счет 1")).get("data").getAsString());
        own.close();
    }

    private static String hex(String text) {
        // UTF-8 first, then hex: "Акт" is 6 bytes and so 12 hex digits.
        return Utils.bytesToHex(text.getBytes(StandardCharsets.UTF_8));
    }

    private static List<String> names(JsonObject doc) {
        // Reads ID and NAME of each entry in the document's attachments array, keeping its order.
        List<String> names = new ArrayList<>();
        for (JsonElement e : doc.getAsJsonArray("attachments")) {
            names.add(e.getAsJsonObject().get("ID").getAsString() + ":" + e.getAsJsonObject().get("NAME").getAsString());
        }
        return names;
    }
}
