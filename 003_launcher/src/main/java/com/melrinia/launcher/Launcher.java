/*
 * Prepares a working copy of the application and then starts it through a platform start script.
 * main takes the single-instance lock, rejects Java 1.x releases below 8, and rebuilds the
 * workspace directory unless its update.lock marker exists. In that rebuild, lib is copied with
 * .dat entries turned into jars by LZMA decoding and Pack200 unpacking, and resources/webapps.dat
 * is LZMA-decoded and split into separate deflate-compressed files. Only then is the lock released
 * and the script started, so the order lock, check, prepare, start must hold; each failure before
 * startApp shows a dialog and exits.
 */
package com.melrinia.launcher;

import java.awt.Desktop;
import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.jar.JarOutputStream;
import org.apache.commons.compress.java.util.jar.Pack200;
import java.util.zip.DeflaterOutputStream;

import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import lzma.sdk.lzma.Decoder;

public class Launcher {

    public static void main(String[] args) {
        try {
            // The lock is held until the start script is started (the program then takes it). A
            // second launcher fails here and exits before touching the workspace.
            if (!LockFile.lock()) {
                showError("Запущено более одной копии АРМ-Клиент. Дальнейшая работа невозможна.");
                System.exit(-1);
            }
        } catch (Exception e) {
            showError(e.getMessage());
            System.exit(-1);
        }

        // Runs while the lock is held; exiting here ends the process, which frees its file lock.
        if (!check()) {
            System.exit(-1);
        }

        try {
            prepareWorkspace();
        } catch (IOException e) {
            e.printStackTrace();
            showError("Произошла ошибка при обновлении дистрибутива. Попробуйте перезапустить приложение.");
            System.exit(-1);
        }

        // Reached only after preparation succeeded; a launch failure is reported, but main then
        // simply returns.
        startApp();
    }

    private static void startApp() {
        try {
            String javaHome = System.getProperty("java.home");
            // Quoted on Windows so a Java path with spaces reaches the script as one argument
            // through cmd.exe. Without java.home the script gets an empty string.
            String quote = isWindows() ? "\"" : "";
            // With java.home /opt/jdk on Linux this yields /opt/jdk/bin/java; on Windows
            // C:\Program Files\Java\jre becomes "C:\Program Files\Java\jre\bin\javaw.exe" with the
            // quotes included.
            javaHome = (javaHome != null) ? quote + javaHome + File.separator + "bin" + File.separator + (isWindows() ? "javaw.exe" : "java") + quote : "";

            // On Windows, start opens a new minimized console running the batch file, and the
            // empty quoted string fills start's window-title slot so the next argument isn't taken
            // as the title; the launcher never waits for the child.
            ProcessBuilder processBuilder = isWindows() ?
                    new ProcessBuilder("cmd.exe", "/C", "start", "/MIN", "\"\"", "cmd.exe", "/C", "PC-Banking.bat", javaHome) :
                    new ProcessBuilder("/bin/bash", "PC-Banking.sh", javaHome);

            // Released first: the started program takes the same lock and would find it held.
            LockFile.unlock();
            processBuilder.start();
        } catch (Exception e) {
            e.printStackTrace();
            showError("Произошла ошибка при запуске после обновления дистрибутива. Попробуйте перезапустить приложение.");
        }
    }

    private static void showError(String msg) {
        JOptionPane.showMessageDialog(null, msg, "Офлайн-Банк", JOptionPane.ERROR_MESSAGE);
    }

    private static boolean isWindows() {
        // Any os.name containing win, case-insensitively, counts as Windows; a missing os.name
        // property throws here.
        return System.getProperty("os.name").toLowerCase().contains("win");
    }

    private static void prepareWorkspace() throws IOException {
        File workspace = new File("workspace");
        File updateLock = new File(workspace, "update.lock");

        // The marker is written last in this method, so its presence means an earlier run
        // finished; an interrupted run leaves no marker and the next start redoes the whole
        // preparation.
        if (updateLock.exists()) {
            return;
        }

        // Clears files left by an interrupted run so the copies below don't collide with existing
        // targets.
        deleteRecursive(workspace);
        workspace.mkdirs();
        File workspaceLibs = new File(workspace, "lib");
        copyRecursive(new File("lib"), workspaceLibs);
        File resourcesFolder = new File("resources");
        File packResourcesFile = new File(resourcesFolder, "webapps.dat");
        // The webapp archive is optional; without it only the libraries are prepared.
        if (packResourcesFile.isFile()) {
            File file = unlzmaWebappResources(packResourcesFile);
            unpackWebappResources(file);
        }

        updateLock.createNewFile();
    }

    /**
     * Decodes a raw LZMA stream into webapps.tmp beside the source and deletes the source
     * afterwards, so a later rebuild finds no webapps.dat unless it is put back.
     */
    private static File unlzmaWebappResources(File file) throws IOException {
        File target = new File(file.getParentFile(), "webapps.tmp");
        try (
                InputStream in = new BufferedInputStream(new FileInputStream(file));
                OutputStream out = new FileOutputStream(target)
        ) {
            // LZMA header: 5 bytes of decoder properties, then the 8-byte little-endian unpacked size
            int propertiesSize = 5;
            byte[] properties = new byte[propertiesSize];
            if (in.read(properties, 0, propertiesSize) != propertiesSize)
                throw new IOException("input .lzma file is too short");
            Decoder decoder = new Decoder();
            if (!decoder.setDecoderProperties(properties))
                throw new IOException("Incorrect stream properties");
            long outSize = 0;
            // Bytes 00 10 00 00 00 00 00 00 give 0x1000 = 4096, each byte landing 8*i bits higher.
            for (int i = 0; i < 8; i++) {
                int v = in.read();
                if (v < 0)
                    throw new IOException("Can't read stream size");
                outSize |= ((long) v) << (8 * i);
            }
            if (!decoder.code(in, out, outSize))
                throw new IOException("Error in data stream");
        }
        // Runs after try-with-resources has closed both streams, so the source file is no longer
        // open.
        Files.delete(file.toPath());
        return target;
    }

    /**
     * Layout is a 4-byte big-endian entry count, then per entry a one-byte name length (0 to 255),
     * the UTF-8 name, a 4-byte big-endian size and that many bytes. Each entry is written next to
     * the temp file through a DeflaterOutputStream, so the stored files are zlib-compressed, not
     * plain copies.
     */
    private static void unpackWebappResources(File file) throws IOException {
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            byte[] buffer = new byte[32768];
            int count = in.readInt();
            for (int i = 0; i < count; i++) {
                int nameLength = in.readUnsignedByte();
                in.readFully(buffer, 0, nameLength);
                String fileName = new String(buffer, 0, nameLength, "UTF8");
                int fileSize = in.readInt();
                File target = new File(file.getParentFile(), fileName);
                try (OutputStream os = new DeflaterOutputStream(new FileOutputStream(target))) {
                    int location = 0;
                    while (location < fileSize) {
                        // At most one buffer per step: a 70000-byte entry is copied as 32768,
                        // 32768 and 4464 bytes; readFully throws if the container ends early.
                        int length = ((fileSize - location) > buffer.length) ? buffer.length : (fileSize - location);
                        in.readFully(buffer, 0, length);
                        os.write(buffer, 0, length);
                        location += length;
                    }
                }
            }
        }
        // The decoded container is removed only once every entry has been written.
        Files.delete(file.toPath());
    }

    /**
     * Decodes a .dat library with the same LZMA header handling as webapps.dat into dest.tmp,
     * which holds a Pack200 stream, then unpacks that into a jar at dest; if either step throws,
     * the temp file stays.
     */
    private static void unpackLibFile(File src, File dest) throws IOException {
        File tmpFile = new File(dest.getParentFile(), dest.getName() + ".tmp");
        try (
                InputStream in = new BufferedInputStream(new FileInputStream(src));
                OutputStream out = new FileOutputStream(tmpFile)
        ) {
            int propertiesSize = 5;
            byte[] properties = new byte[propertiesSize];
            if (in.read(properties, 0, propertiesSize) != propertiesSize)
                throw new IOException("input .dat file is too short");
            Decoder decoder = new Decoder();
            if (!decoder.setDecoderProperties(properties))
                throw new IOException("Incorrect stream properties");
            long outSize = 0;
            for (int i = 0; i < 8; i++) {
                int v = in.read();
                if (v < 0)
                    throw new IOException("Can't read stream size");
                outSize |= ((long) v) << (8 * i);
            }
            if (!decoder.code(in, out, outSize))
                throw new IOException("Error in data stream");
        }

        // The decoded stream is closed before this point, so the unpacker reads a complete file.
        try (JarOutputStream target = new JarOutputStream(new FileOutputStream(dest))) {
            Pack200.Unpacker unpacker = Pack200.newUnpacker();
            unpacker.unpack(tmpFile, target);
        }

        tmpFile.delete();
    }

    /**
     * Walks the tree depth-first and deletes regular files only; directories remain, which the
     * later mkdirs calls tolerate.
     */
    private static void deleteRecursive(File file) throws IOException {
        if (!file.exists())
            return;

        if (file.isDirectory()) {
            File[] listFiles = file.listFiles();
            if (listFiles != null) {
                for (File f : listFiles) {
                    deleteRecursive(f);
                }
            }
        } else {
            Files.delete(file.toPath());
        }
    }

    /**
     * Mirrors srcFolder into destFolder: subdirectories recurse, .dat files become same-named .jar
     * files via unpackLibFile, and other files are copied as they are. Files.copy throws if a
     * target already exists.
     */
    private static void copyRecursive(File srcFolder, File destFolder) throws IOException {
        // On a 64-bit JVM lib32 is skipped, otherwise lib64; the name is checked at every depth,
        // not only at the top.
        String skipCryptoDir = is64bit()
                ? "lib32" : "lib64";
        destFolder.mkdirs();
        File[] listFiles = srcFolder.listFiles();
        if (listFiles != null) {
            for(File src : listFiles) {
                File dest = new File(destFolder, src.getName());
                if (src.isDirectory() && !src.getName().equals(skipCryptoDir)) {
                    copyRecursive(src, dest);
                }

                if (src.isFile()) {
                    if (src.getName().endsWith(".dat")) {
                        // app.dat becomes app.jar, the four characters removed being .dat.
                        unpackLibFile(src, new File(destFolder, src.getName().substring(0,src.getName().length() -4) + ".jar"));
                    } else {
                        Files.copy(src.toPath(), dest.toPath());
                    }
                }
            }
        }
    }

    private static boolean is64bit() {
        // Any other value, including a missing property, counts as 32-bit, so lib64 is skipped.
        return "64".equals(System.getProperty("sun.arch.data.model"));
    }

    private static boolean check() {
        String javaVersion = System.getProperty("java.version");

        // Only 1.x version strings are checked: 1.7.0_80 yields 7 and is rejected, 1.8.0_292
        // yields 8 and passes, while 11.0.2 or 17 don't start with 1. and pass unchecked.
        if (javaVersion != null && javaVersion.startsWith("1.")) {
            int version = Integer.parseInt(javaVersion.split("\\.")[1]);
            if (version < 8) {
                showUnsupportedJavaVersionError(javaVersion);
                return false;
            }
        }
        return true;
    }

    private static void showUnsupportedJavaVersionError(String version) {
        String msg = "<html><body>Вы используете устаревшую версию Java (" +
                version + ").<br>" +
                "Для корректной работы приложения Вам необходимо загрузить и установить актуальную версию Java:<br>" +
                "<a href=\"https://java.com/ru/download/manual.jsp\">https://java.com/ru/download/manual.jsp</a></body></html>";
        // An HTML editor pane lets the dialog show a clickable link; a null background makes it
        // take its parent's colour.
        JEditorPane pane = new JEditorPane("text/html", msg);
        pane.setBackground(null);
        pane.setEditable(false);
        pane.addHyperlinkListener(new HyperlinkListener() {
            @Override
            public void hyperlinkUpdate(HyperlinkEvent e) {
                // Only clicks act; hover events are ignored, and nothing opens where the desktop
                // can't browse.
                if (e.getEventType().equals(HyperlinkEvent.EventType.ACTIVATED) && e.getURL() != null) {
                    try {
                        if (Desktop.isDesktopSupported()
                                && Desktop.getDesktop()
                                .isSupported(Desktop.Action.BROWSE)) {
                            Desktop.getDesktop().browse(e.getURL().toURI());
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        });
        JOptionPane.showMessageDialog(null, pane, "Офлайн-Банк", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Copies each line of a stream to standard output on its own thread until the stream ends,
     * then closes it.
     */
    private static class StreamGobbler extends Thread {

        private final InputStream stream;

        private  StreamGobbler (InputStream stream) {
            this.stream = stream;
        }

        @Override
        public void run() {
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    System.out.println(line);
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
