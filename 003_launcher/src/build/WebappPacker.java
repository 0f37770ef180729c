/*
 * Collects every regular file under the source folder and writes each one, in sorted path order,
 * into an in-memory container. The container holds a count, then per file a one-byte name length,
 * the percent-encoded name, an int size and the bytes. The whole container is then LZMA-encoded
 * into the target file behind the coder properties and an 8-byte uncompressed length. Names go
 * through toResourceName, so the stored key never contains '/' or '.'.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lzma.sdk.lzma.Encoder;

/**
 * Build step: packs the web app folder into resources/webapps.dat in the layout that Launcher
 * unpacks (LZMA header, then int count and per file a 1-byte name length, the name, int size and
 * the data). A file webapp/&lt;path&gt; is stored under the name that WebAppSecFile looks up.
 * Usage: java -cp lzma-java.jar WebappPacker.java &lt;webapp folder&gt; &lt;webapps.dat&gt;
 */
public class WebappPacker {

    public static void main(String[] args) throws IOException {
        Path source = Paths.get(args[0]);
        List<Path> files;
        try (Stream<Path> walk = Files.walk(source)) {
            // Directories are filtered out, and sorting makes the same folder always produce the
            // same entry order.
            files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
        }
        ByteArrayOutputStream container = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(container)) {
            out.writeInt(files.size());
            for (Path file : files) {
                // The relative path has backslashes turned into '/' before encoding, so Windows
                // and Unix builds give the same name, for example "css/a.css" becomes
                // "css%2Fa%2Ecss".
                byte[] name = toResourceName(source.relativize(file).toString().replace('\\', '/')).getBytes(StandardCharsets.UTF_8);
                // The length has to fit the single byte written below, because writeByte keeps
                // only the low 8 bits and a 256-byte name would be stored as 0.
                if (name.length > 255) {
                    throw new IOException("Name too long: " + file);
                }
                byte[] data = Files.readAllBytes(file);
                out.writeByte(name.length);
                out.write(name);
                out.writeInt(data.length);
                out.write(data);
            }
        }
        byte[] data = container.toByteArray();
        Path target = Paths.get(args[1]);
        // toAbsolutePath gives a bare file name such as "webapps.dat" a parent folder to create.
        Files.createDirectories(target.toAbsolutePath().getParent());
        try (OutputStream out = Files.newOutputStream(target)) {
            Encoder encoder = new Encoder();
            encoder.setDictionarySize(1 << 22);
            encoder.writeCoderProperties(out);
            // The uncompressed size goes out little-endian in 8 bytes, so a length of 300 (0x12C)
            // is written as 2C 01 00 00 00 00 00 00.
            for (int i = 0; i < 8; i++) {
                out.write((int) ((long) data.length >>> (8 * i)) & 0xFF);
            }
            // The whole container is encoded to its end, with no size limits and no progress
            // callback.
            encoder.code(new ByteArrayInputStream(data), out, -1, -1, null);
        }
    }

    /** The same rule as WebAppSecFile.toResourceName: all but [A-Za-z0-9-_] as %XX of the UTF-8 bytes. */
    private static String toResourceName(String relativePath) {
        StringBuilder name = new StringBuilder();
        for (byte b : relativePath.getBytes(StandardCharsets.UTF_8)) {
            // Masking with 0xFF turns a negative Java byte into 0..255, so every non-ASCII UTF-8
            // byte (0x80 and up) falls outside the kept ranges and is escaped.
            char c = (char) (b & 0xFF);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '-' || c == '_') {
                name.append(c);
            } else {
                // For example '/' becomes "%2F" and '.' becomes "%2E".
                name.append('%').append(String.format("%02X", b & 0xFF));
            }
        }
        return name.toString();
    }
}
