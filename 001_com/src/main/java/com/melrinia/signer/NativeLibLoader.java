/*
 * Extracts bundled native libraries from the classpath into a new temporary folder and loads the
 * main one into the JVM. loadLibrary maps the os.arch and os.name properties to a resource folder
 * and removes stale extraction folders from earlier runs. It then copies the main library and any
 * pluggable companions into the new folder and calls System.load on the main file only. The
 * companions are just placed alongside it, and the folder is returned so the caller can pass its
 * path on.
 */
package com.melrinia.signer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.Objects;

/**
 * Native library loader.
 * <p>
 * Libraries are provided for Windows (x86, amd64), Linux (amd64) and MacOSX (x86_64).
 * <p>
 * This class copies the native library from the jar file
 * to a temporary folder and loads the library into the memory.
 * The temporary folder is created with a random name in a temporary directory.
 * Stale folders of earlier extracted natives are cleaned up.
 */

class NativeLibLoader {
    /**
     * Age, by last-modified time, after which an extraction folder with the same prefix counts as
     * stale: 600000 ms.
     */
    private static final long CLEANUP_GAP = Duration.ofMinutes(10).toMillis();

    private NativeLibLoader() {
    }

    static File loadLibrary(final String libName, final String... pluggableLibNames) throws IOException {
        final String arch = System.getProperty("os.arch");
        final String version = System.getProperty("os.name");
        // Spaces are stripped from the OS name, so amd64 with Windows 10 gives amd64-Windows10,
        // and x86_64 with Mac OS X gives x86_64-MacOSX.
        final String srcFolder = getNativeOsFolderName(arch + '-' + version.replaceAll(" ", ""));
        final String tmpFolderPrefix = libName + "$tmp$";
        final String tmpLibName = System.mapLibraryName(libName);
        // Cleanup runs before the new folder is created, so the folder made by this call is never
        // a candidate.
        cleanup(tmpFolderPrefix, tmpLibName);
        final File tempFolder = Files.createTempDirectory(tmpFolderPrefix).toFile();
        final File tempLibrary = createTempLibrary(srcFolder, tempFolder, tmpLibName);
        if (tempLibrary == null) {
            throw new UnsatisfiedLinkError("Library \"" + tmpLibName + "\" is not available in classpath");
        }
        // A pluggable library missing from the classpath is skipped silently; only the main
        // library is required.
        for (final String pluggableLibName : pluggableLibNames) {
            createTempLibrary(srcFolder, tempFolder, System.mapLibraryName(pluggableLibName));
        }
        tempFolder.deleteOnExit();
        System.load(tempLibrary.getAbsolutePath());
        return tempFolder;
    }

    private static String getNativeOsFolderName(final String system) {
        // These are prefix checks, so any Windows version after amd64-Windows matches; an unknown
        // combination throws UnsatisfiedLinkError before anything is extracted.
        if (system.startsWith("amd64-Windows")) {
            return "windows-x86_64";
        }
        if (system.startsWith("x86-Windows")) {
            return "windows-x86";
        }
        if (system.startsWith("amd64-Linux")) {
            return "linux";
        }
        if (system.startsWith("x86_64-MacOSX")) {
            return "macosx";
        }
        throw new UnsatisfiedLinkError("Unhandled architecture or OS: " + system);
    }

    private static void cleanup(final String tmpFolderPrefix, final String libName) {
        final boolean isWindows = libName.toLowerCase().endsWith(".dll");
        final File[] folders = new File(System.getProperty("java.io.tmpdir"))
                .listFiles(file -> file.isDirectory() && file.getName().startsWith(tmpFolderPrefix));
        if (folders != null) {
            for (final File folder : folders) {
                final long diff = System.currentTimeMillis() - folder.lastModified();
                if (diff > CLEANUP_GAP) {
                    // A Windows DLL still loaded by a running process cannot be deleted, so the
                    // rest of the folder is emptied only when the main library could be removed;
                    // File.delete removes the folder only if it is empty by then.
                    if (isWindows && new File(folder, libName).delete()) {
                        Arrays.stream(Objects.requireNonNull(folder.listFiles())).forEach(File::delete);
                    }
                    folder.delete();
                }
            }
        }
    }

    private static File createTempLibrary(final String folder, final File dstFolder, final String libName) throws IOException {
        // The path is /lib/<os folder>/<mapped name>, e.g. /lib/linux/libpkcs11-angara.so;
        // createFile below throws if that name already exists in the destination folder.
        final String libPath = "/lib/" + folder + '/' + libName;
        final InputStream stream = Signer.class.getResourceAsStream(libPath);
        if (stream != null) {
            final Path tempLibraryPath = Files.createFile(new File(dstFolder, libName).toPath());
            Files.copy(stream, tempLibraryPath, StandardCopyOption.REPLACE_EXISTING);
            final File tempLibrary = tempLibraryPath.toFile();
            tempLibrary.deleteOnExit();
            return tempLibrary;
        }
        return null;
    }
}
