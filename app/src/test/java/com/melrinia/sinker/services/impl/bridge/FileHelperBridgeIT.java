/*
 * Builds files and zip archives in a JUnit temporary folder, drives /fileHelperBridge on them and
 * checks the results on disk. findFiles answers with objects carrying a name relative to the
 * searched folder and a size, and withFolders adds the content of subfolders. unZip takes the
 * target folder and the archive's absolute path in URL-safe Base64, and deletes the archive after
 * a good extraction. It fails naming any entry whose path climbs out of the target, and that entry
 * is never written.
 */
package com.melrinia.sinker.services.impl.bridge;

import static com.melrinia.sinker.services.impl.bridge.BridgeTestSupport.call;
import static com.melrinia.sinker.services.impl.bridge.BridgeTestSupport.error;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** /fileHelperBridge on files the test made. */
class FileHelperBridgeIT {

    /**
     * A fresh folder for each test, removed by JUnit afterwards.
     */
    @TempDir
    Path dir;

    @Test
    void findsMovesChecksAndDeletesFiles() throws Exception {
        Files.writeString(dir.resolve("a.txt"), "abc");
        Files.createDirectories(dir.resolve("sub"));
        Files.writeString(dir.resolve("sub/b.txt"), "b");

        // Without folders only a.txt is found; with them sub/b.txt appears, named with a forward
        // slash relative to dir.
        assertEquals(Set.of("a.txt"), names(find(false)));
        assertEquals(Set.of("a.txt", "sub/b.txt"), names(find(true)));
        // The size is the byte count of "abc", sent as a string.
        assertEquals("3", find(false).getAsJsonArray().get(0).getAsJsonObject().get("size").getAsString());

        String moved = dir.resolve("new/c.txt").toString();
        // The folder new does not exist yet, so moveFile also creates the missing parent.
        call("/fileHelperBridge/moveFile", Map.of("pathFrom", dir.resolve("a.txt").toString(), "pathTo", moved));
        assertTrue(call("/fileHelperBridge/isFileExists", moved).getAsBoolean());
        assertFalse(call("/fileHelperBridge/isFileExists", dir.resolve("a.txt").toString()).getAsBoolean());
        assertFalse(call("/fileHelperBridge/isFileExists", dir.resolve("sub").toString()).getAsBoolean(), "a folder is no file");
        // Moving a missing source fails with a file-write error.
        assertTrue(error("/fileHelperBridge/moveFile", Map.of("pathFrom", dir.resolve("none").toString(), "pathTo", moved))
                .startsWith("Ошибка записи файла"));

        // entries is a JSON array inside a string, naming files within path.
        call("/fileHelperBridge/deleteFiles", Map.of("path", dir.resolve("new").toString(), "entries", "[\"c.txt\"]"));
        assertFalse(new File(moved).exists());
    }

    @Test
    void unzipsIntoTheFolderAndRefusesEntriesLeavingIt() throws Exception {
        File zip = zip("ok.zip", "x/", "x/y.txt"); // a folder entry, as zip tools write
        call("/fileHelperBridge/unZip", unzipParams(zip));
        // The folder entry x/ creates x, and y.txt reads back as the UTF-8 text zip wrote.
        assertEquals("данные", Files.readString(dir.resolve("out/x/y.txt")));
        assertFalse(zip.exists(), "the temporary zip is removed");

        // Extracting ../evil.txt into out would put it in dir itself, beside out.
        File evil = zip("evil.zip", "../evil.txt");
        assertTrue(error("/fileHelperBridge/unZip", unzipParams(evil)).contains("../evil.txt"));
        assertFalse(Files.exists(dir.resolve("evil.txt")));
    }

    private JsonElement find(boolean withFolders) throws Exception {
        return call("/fileHelperBridge/findFiles", Map.of("findPathStr", dir.toString(), "withFolders", String.valueOf(withFolders)));
    }

    private static Set<String> names(JsonElement files) {
        Set<String> names = new TreeSet<>();
        files.getAsJsonArray().forEach(f -> names.add(f.getAsJsonObject().get("name").getAsString()));
        return names;
    }

    /**
     * Entries ending in / are folder entries and get no data; every other entry holds the same
     * UTF-8 text.
     */
    private File zip(String name, String... entries) throws Exception {
        File zip = dir.resolve(name).toFile();
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                if (!entry.endsWith("/"))
                    out.write("данные".getBytes(StandardCharsets.UTF_8));
            }
        }
        return zip;
    }

    private Map<String, String> unzipParams(File zip) {
        Map<String, String> params = new HashMap<>();
        params.put("path", dir.resolve("out").toString());
        // The absolute path's UTF-8 bytes in URL-safe Base64.
        params.put("base64", Base64.getUrlEncoder().encodeToString(zip.getAbsolutePath().getBytes(StandardCharsets.UTF_8)));
        return params;
    }
}
