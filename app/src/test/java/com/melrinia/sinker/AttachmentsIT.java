package com.melrinia.sinker;

import static com.melrinia.sinker.DocsTestClient.data;
import static com.melrinia.sinker.DocsTestClient.load;
import static com.melrinia.sinker.DocsTestClient.params;
import static com.melrinia.sinker.DocsTestClient.request;
import static com.melrinia.sinker.DocsTestClient.savePayment;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.melrinia.sinker.export.ExportUtils;
import com.melrinia.util.Utils;

/** Job H5: attachments of a document: add several, list, download one and all, remove one. */
class AttachmentsIT {

    @Test
    void addListDownloadAndRemove() throws Exception {
        new DocsTestClient("h5docs").mount();
        long id = savePayment("100", "ООО Лютик");
        String sid = String.valueOf(id);
        long a = data("SAVE_ATTACH", params("NAME", "счет.txt", "DOC_TYPE", "doc/payment", "DOC_ID", sid), hex("Счет 1")).getAsLong();
        long b = data("SAVE_ATTACH", params("NAME", "акт.txt", "DOC_TYPE", "doc/payment", "DOC_ID", sid), hex("Акт")).getAsLong();
        File file = File.createTempFile("h5docs", ".txt");
        Files.writeString(file.toPath(), "договор");
        long c = data("FILE_UPLOAD", params("PATH", file.getPath(), "DOC_TYPE", "doc/payment", "DOC_ID", sid), null).getAsJsonArray().get(0).getAsLong();
        assertEquals(List.of(a + ":счет.txt", b + ":акт.txt", c + ":" + file.getName()), names(load(id)));

        JsonObject one = data("GET_ATTACH", params("DOC_TYPE", "doc/payment", "ID", String.valueOf(b)), null).getAsJsonObject();
        assertEquals(hex("Акт"), one.get("content").getAsString());
        File out = new File(file.getPath() + ".out");
        data("FILE_DOWNLOAD", params("ID", String.valueOf(a), "DOC_TYPE", "doc/payment", "PATH", out.getPath()), null);
        assertEquals("Счет 1", Files.readString(out.toPath()));

        JsonObject zip = data("ALL_FILE_DOWNLOAD", params("ENTITY-ID", sid, "ENTITY-TYPE", "doc/payment"), null).getAsJsonObject();
        List<String> entries = new ArrayList<>();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(new File(zip.get("tempFolder").getAsString(),
                zip.get("tempFileName").getAsString()).toPath()), ExportUtils.getZipCharset())) {
            for (ZipEntry e; (e = in.getNextEntry()) != null; ) {
                entries.add(e.getName() + "=" + new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        assertEquals(List.of("счет.txt=Счет 1", "акт.txt=Акт", file.getName() + "=договор"), entries);

        data("DEL_ATTACH", params("DOC_ID", sid, "ID", String.valueOf(b)), null);
        assertEquals(List.of(a + ":счет.txt", c + ":" + file.getName()), names(load(id)));
        assertEquals("error", request("GET_ATTACH", params("DOC_TYPE", "doc/payment", "ID", String.valueOf(b)), null).get("type").getAsString());
        assertEquals("error", request("SAVE_ATTACH", params("DOC_TYPE", "doc/payment", "DOC_ID", sid), hex("x")).get("type").getAsString());
    }

    private static String hex(String text) {
        return Utils.bytesToHex(text.getBytes(StandardCharsets.UTF_8));
    }

    private static List<String> names(JsonObject doc) {
        List<String> names = new ArrayList<>();
        for (JsonElement e : doc.getAsJsonArray("attachments")) {
            names.add(e.getAsJsonObject().get("ID").getAsString() + ":" + e.getAsJsonObject().get("NAME").getAsString());
        }
        return names;
    }
}
