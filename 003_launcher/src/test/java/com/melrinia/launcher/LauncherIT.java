/*
 * Builds a fake distribution folder, runs launcher.jar's main there in a child JVM through
 * LateEnd, and checks what the launcher leaves behind. layOut writes the lib folders, an
 * LZMA-packed Pack200 jar, an LZMA webapp container with a single index.html, and a PC-Banking.sh
 * script. The script runs LockProbe into lock.txt and then writes started.txt. The first test
 * checks the workspace, the unpacked page and the lock state seen by the started script. The
 * second test holds ./lock itself, so the launcher must fail and create nothing.
 */
package com.melrinia.launcher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.zip.InflaterInputStream;

import org.apache.commons.compress.java.util.jar.Pack200;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import lzma.sdk.lzma.Encoder;

/** Runs launcher.jar as a process in a distribution folder made here. */
class LauncherIT {

    /**
     * JUnit gives each test a fresh folder, and it serves both as the working directory of the
     * child JVM and as the root of everything layOut writes.
     */
    @TempDir
    Path dist;

    @Test
    void buildsWorkspaceAndStartsScript() throws Exception {
        // These exact bytes are compared later with the inflated resources/index.html.
        byte[] page = "<html>offline</html>".getBytes(StandardCharsets.UTF_8);
        layOut(page);

        Process launcher = runLauncher();
        // The message supplier reads out.log only when the exit code is not 0.
        assertEquals(0, launcher.waitFor(), () -> new String(readLog()));

        Path ws = dist.resolve("workspace");
        assertTrue(Files.exists(ws.resolve("update.lock")));
        assertEquals("plain", Files.readString(ws.resolve("lib/plain.txt")));
        assertTrue(Files.exists(ws.resolve("lib/lib64/native.txt")));
        // The workspace keeps lib/lib64 and must not receive lib/lib32.
        assertFalse(Files.exists(ws.resolve("lib/lib32")));
        // lib/app.dat held LZMA of a Pack200 stream, so a readable app.jar with the original entry
        // shows that both layers were undone.
        try (JarFile jar = new JarFile(ws.resolve("lib/app.jar").toFile())) {
            JarEntry entry = jar.getJarEntry("data/hello.txt");
            assertNotNull(entry);
            assertEquals("hello", new String(jar.getInputStream(entry).readAllBytes(), StandardCharsets.UTF_8));
        }
        // The container must be consumed, and its one entry must reappear as a zlib-deflated
        // index.html, which InflaterInputStream reads.
        assertFalse(Files.exists(dist.resolve("resources/webapps.dat")));
        try (InflaterInputStream in = new InflaterInputStream(Files.newInputStream(dist.resolve("resources/index.html")))) {
            assertArrayEquals(page, in.readAllBytes());
        }
        Path started = dist.resolve("started.txt");
        // Polls for up to 100 × 100 ms = 10 s, because the script may still be running after the
        // launcher exits.
        for (int i = 0; i < 100 && !Files.exists(started); i++) {
            Thread.sleep(100);
        }
        // The script writes its first argument into started.txt, so this checks that the launcher
        // passed a path ending in bin/java.
        assertTrue(Files.readString(started).contains(File.separator + "bin" + File.separator + "java"));
        // The started program takes ./lock itself, so the launcher must not hold it any more.
        assertEquals("free", Files.readString(dist.resolve("lock.txt")));
    }

    @Test
    void secondCopyLeavesWorkspaceAlone() throws Exception {
        layOut(new byte[0]);
        // The lock is held by this test JVM, so the child launcher process cannot get it.
        try (FileChannel channel = FileChannel.open(dist.resolve("lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE);
             FileLock held = channel.lock()) {
            // Only a non-zero exit is required; the exact code is not checked.
            assertTrue(runLauncher().waitFor() != 0);
        }
        assertFalse(Files.exists(dist.resolve("workspace")));
        assertFalse(Files.exists(dist.resolve("started.txt")));
    }

    /** launcher.jar's main, in a JVM that ends only after the script has run (a launcher JVM may end that late). */
    private Process runLauncher() throws IOException {
        String java = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
        // test-classes is on the path so that the child can load LateEnd and LockProbe.
        String classpath = new File("target/launcher.jar").getAbsolutePath() + File.pathSeparator + new File("target/test-classes").getAbsolutePath();
        // All output of the child, stderr included, goes to out.log, which readLog shows on
        // failure.
        return new ProcessBuilder(java, "-Djava.awt.headless=true", "--add-opens", "java.base/java.io=ALL-UNNAMED", "-cp", classpath, LateEnd.class.getName())
                .directory(dist.toFile()).redirectErrorStream(true).redirectOutput(dist.resolve("out.log").toFile()).start();
    }

    /**
     * After Launcher.main returns, this waits up to 10 s for started.txt in the working directory,
     * so the JVM does not end before the script has run.
     */
    static class LateEnd {
        public static void main(String[] args) throws Exception {
            Launcher.main(args);
            for (int i = 0; i < 100 && !Files.exists(Path.of("started.txt")); i++) {
                Thread.sleep(100);
            }
        }
    }

    /** Run by the script: prints whether ./lock can be taken, as the started program first asks. */
    static class LockProbe {
        public static void main(String[] args) throws IOException {
            try (FileChannel channel = FileChannel.open(Path.of("lock"), StandardOpenOption.CREATE, StandardOpenOption.WRITE)) {
                // print without a newline keeps lock.txt exactly "free" or "held", which the first
                // test compares with assertEquals; tryLock returns null while another process
                // holds the lock.
                System.out.print(channel.tryLock() != null ? "free" : "held");
            }
        }
    }

    private byte[] readLog() {
        try {
            return Files.readAllBytes(dist.resolve("out.log"));
        } catch (IOException e) {
            // An empty result keeps the assertion message buildable when no log was written.
            return new byte[0];
        }
    }

    /**
     * The page bytes become the only webapp entry; the second test passes an empty page because it
     * never reaches unpacking.
     */
    private void layOut(byte[] page) throws IOException {
        Files.createDirectories(dist.resolve("lib/lib64"));
        Files.createDirectories(dist.resolve("lib/lib32"));
        Files.createDirectories(dist.resolve("resources"));
        Files.writeString(dist.resolve("lib/plain.txt"), "plain");
        Files.writeString(dist.resolve("lib/lib64/native.txt"), "64");
        Files.writeString(dist.resolve("lib/lib32/native.txt"), "32");
        Files.write(dist.resolve("lib/app.dat"), lzma(pack200Jar()));

        ByteArrayOutputStream container = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(container)) {
            // The container uses the same layout as WebappPacker: a count of 1, a one-byte name
            // length, the name, an int size and the data.
            out.writeInt(1);
            byte[] name = "index.html".getBytes(StandardCharsets.UTF_8);
            out.writeByte(name.length);
            out.write(name);
            out.writeInt(page.length);
            out.write(page);
        }
        Files.write(dist.resolve("resources/webapps.dat"), lzma(container.toByteArray()));
        // "$1" is the java path given to the script, and the classpath and class name are
        // single-quoted so that spaces in the path survive the shell.
        String probe = "\"$1\" -cp '" + new File("target/test-classes").getAbsolutePath() + "' '" + LockProbe.class.getName() + "' > lock.txt\n";
        // The probe line runs before started.txt is written, so once started.txt exists, lock.txt
        // is complete.
        Files.writeString(dist.resolve("PC-Banking.sh"), probe + "echo \"$1\" > started.txt\n");
    }

    private static byte[] pack200Jar() throws IOException {
        // The jar is written to a temporary file because the packer reads a JarFile; the file is
        // deleted once it has been packed.
        File jarFile = File.createTempFile("app", ".jar");
        try (JarOutputStream jar = new JarOutputStream(Files.newOutputStream(jarFile.toPath()))) {
            jar.putNextEntry(new JarEntry("data/hello.txt"));
            jar.write("hello".getBytes(StandardCharsets.UTF_8));
            jar.closeEntry();
        }
        ByteArrayOutputStream packed = new ByteArrayOutputStream();
        try (JarFile jar = new JarFile(jarFile)) {
            Pack200.newPacker().pack(jar, packed);
        }
        jarFile.delete();
        return packed.toByteArray();
    }

    /** The layout Launcher reads: 5 bytes of properties, 8-byte little-endian size, then the stream. */
    private static byte[] lzma(byte[] data) throws IOException {
        Encoder encoder = new Encoder();
        // The dictionary size is 1 << 16 = 64 KiB, enough for the few bytes of test data.
        encoder.setDictionarySize(1 << 16);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        encoder.writeCoderProperties(out);
        // The same 8-byte little-endian uncompressed length that WebappPacker writes.
        for (int i = 0; i < 8; i++) {
            out.write((int) ((long) data.length >>> (8 * i)) & 0xFF);
        }
        encoder.code(new ByteArrayInputStream(data), out, -1, -1, null);
        return out.toByteArray();
    }
}
