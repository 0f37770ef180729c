/*
 * Resolves paths under an application root folder, selects which files there belong to the
 * application's hashed set, and computes a SHA-256-based hash over them. accept is the filter that
 * Folder applies in loadAppFiles. loadOrderedAppFiles sorts the accepted files by lower-cased
 * relative path, so the hash input order stays stable. getAppHash caches its result, while
 * getAppFiles recomputes on each call. Webapp resources are read through the ISecFile chosen in
 * currentAppStore; isDevMode reports whether that is the development implementation.
 */
package com.melrinia.pc_banking.security;

import com.melrinia.pc_banking.security.hash.AppHash;
import com.melrinia.pc_banking.security.hash.Sha256AppHashMaker;
import com.melrinia.pc_banking.security.hash.Sha256Item;
import com.melrinia.sinker.util.OSType;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class AppStore implements IFileAcceptor {
    private final File appFolder;
    /**
     * Null until the first getAppHash call, then reused for the life of this instance.
     */
    private AppHash appHash;
    private final ISecFile secFile;

    private static final String ALGORITH_HASH_NAME = "SHA-256_V1";

    public AppStore(File appFolder) {
        this(appFolder, new WebAppSecFile());
    }

    private AppStore(File appFolder, ISecFile secFile) {
        this.appFolder = appFolder;
        this.secFile = secFile;
    }

    public File getAppFile(String file) {
        // Paths are joined with "/" and not normalized, so for root /opt/app, "lib/a.jar" gives
        // /opt/app/lib/a.jar.
        String path = this.appFolder.getAbsolutePath() + "/" + file;
        return new File(path);
    }

    public File getLibFile(String lib) {
        return this.getAppFile("lib/" + lib);
    }

    public File getAppFileAndCheck(String path) {
        File f = this.getAppFile(path);
        // Either a file or a directory passes; only a path that is neither throws.
        if (!f.isFile() && !f.isDirectory()) {
            throw new IllegalStateException("Указанный путь '" + path + "' не существует");
        } else {
            return f;
        }
    }

    public File getRootFolder() {
        return this.appFolder;
    }

    public File getWebAppFolder() {
        return this.getWebAppResource("");
    }

    /**
     * Only the first call scans and hashes the files; later calls return the cached hash even if
     * the files have changed.
     */
    public AppHash getAppHash() throws Exception {
        if (this.appHash == null) {
            Sha256AppHashMaker ahm = new Sha256AppHashMaker(this);
            List<File> files = this.loadOrderedAppFiles();
            Sha256Item hash = ahm.getAppHash(files);
            this.appHash = new AppHash(ALGORITH_HASH_NAME, OSType.getOS(), hash);
        }

        return this.appHash;
    }

    public List<Sha256Item> getAppFiles() throws Exception {
        Sha256AppHashMaker ahm = new Sha256AppHashMaker(this);
        List<File> files = this.loadOrderedAppFiles();
        return ahm.getAppFiles(files);
    }

    @Override
    public boolean accept(File file) {
        // Rules compare lower-cased relative paths, so for example "lib/a.jar" is accepted while
        // "lib/native/crypto/x.dll" is excluded.
        String path = this.normalizeFilePath(file);
        if (this.acceptPath("help", path)) {
            return true;
        } else if (this.acceptPath("lib", path) && !this.acceptPath("lib/native/crypto", path) && !this.acceptPath(
            "lib/lib32", path) && !this.acceptPath("lib/lib64", path)) {
            return true;
        } else if (this.acceptPath("resources", path)) {
            return true;
        } else if (OSType.isWindows() && (
            "pc-banking.bat".equals(path) || "pc-banking.ico".equals(path))) {
            return true;
        } else if (!OSType.isWindows() && "pc-banking.sh".equals(path)) {
            return true;
        } else {
            return "launcher.jar".equals(path);
        }
    }

    public InputStream getWebAppFileSecStream(String relativePath) throws IOException {
        return this.getWebAppFileSecStream(this.getAppFile("webapp/" + relativePath));
    }

    public InputStream getWebAppFileSecStream(File resourceFile) throws IOException {
        return this.secFile.getStream(resourceFile, this);
    }

    public InputStream getJasperFormSecStream(String reportName, String formName) throws IOException {
        String resPath = "jasper/" + reportName + "/print/" + formName + ".jrxml";
        return this.getWebAppFileSecStream(this.getWebAppResource(resPath));
    }

    public String getRelativePath(File file) {
        // The shift is the root length plus one, to skip the separator: for root "/opt/app" (8
        // chars), shift 9 turns "/opt/app/lib/a.jar" into "lib/a.jar". The file must lie under the
        // root.
        int shift = this.getAppFolderPathLenth();
        // Backslashes become "/" so that Windows paths match the "/"-based rules in accept.
        String absPath = file.getAbsolutePath().replace('\\', '/');
        return absPath.substring(shift);
    }

    public File getTempFile(String part) {
        File folder = this.getAppFile("workspace/tmp");
        if (!folder.exists() && !folder.mkdirs()) {
            throw new IllegalStateException("Не удалось создать временную папку");
        } else {
            // The name is the prefix plus the current milliseconds, so two calls with the same
            // prefix in the same millisecond return the same file.
            String fname = part + System.currentTimeMillis();
            File temp = new File(folder, fname);
            temp.deleteOnExit();
            return temp;
        }
    }

    public File getTempFileByName(String name) {
        return this.getAppFile("workspace/tmp/" + name);
    }

    public boolean isTempFile(File file) {
        String path = this.normalizeFilePath(file);
        // "stub.gz" only serves to locate the tmp folder through getParentFile; the file does not
        // need to exist.
        String tempFolder = this.normalizeFilePath(this.getTempFileByName("stub.gz").getParentFile());
        return file.isFile() && path.startsWith(tempFolder);
    }

    public File createTempGzipFile() {
        File folder = this.getAppFile("workspace/tmp");
        // The result of mkdirs is ignored; the existence check below decides whether to throw.
        folder.mkdirs();
        if (!folder.exists()) {
            throw new IllegalStateException(
                "Не удалось создать временную папку для экспорта в " + folder);
        } else {
            return new File(folder, System.currentTimeMillis() + ".gz");
        }
    }

    public InputStream getAppFileStream(String relativePath) throws IOException {
        File appFile = this.getAppFile(relativePath);
        // A missing path, or one that is a directory, yields an empty stream instead of an
        // exception.
        return !appFile.isFile() ? new ByteArrayInputStream(new byte[0])
            : new FileInputStream(appFile);
    }

    public File getWebAppSecFile(File file) throws IOException {
        return this.secFile.getFile(file, this);
    }

    File getResourceFile(String name) throws IOException {
        return this.getAppFile("resources/" + name);
    }

    private List<File> loadOrderedAppFiles() {
        List<File> sourceFiles = this.loadAppFiles();
        // The sort is case-insensitive, so "Lib/B.jar" comes after "lib/a.jar".
        sourceFiles.sort((f1, f2) -> {
            String path1 = this.normalizeFilePath(f1);
            String path2 = this.normalizeFilePath(f2);
            return path1.compareTo(path2);
        });
        return sourceFiles;
    }

    private File getWebAppResource(String relativeSubFolder) {
        String path = "webapp";
        // A null or empty argument gives the webapp folder itself; one leading "/" is stripped, so
        // "/jasper" and "jasper" resolve alike.
        if (relativeSubFolder != null && !relativeSubFolder.isEmpty()) {
            if (relativeSubFolder.startsWith("/")) {
                relativeSubFolder = relativeSubFolder.substring(1);
            }

            path = path + "/" + relativeSubFolder;
        }

        return this.getAppFile(path);
    }

    private String normalizeFilePath(File file) {
        return this.getRelativePath(file).toLowerCase();
    }

    private List<File> loadAppFiles() {
        Folder folder = new Folder(this.appFolder);
        return folder.listFiles(this);
    }

    private boolean acceptPath(String expectedPath, String actual) {
        // Returns true when actual equals expectedPath or lies beneath it: "lib" matches "lib" and
        // "lib/a.jar" but not "library".
        return !expectedPath.equals(actual) && !actual.startsWith(expectedPath + "/") ? false
            : true;
    }

    private int getAppFolderPathLenth() {
        return this.appFolder.getAbsolutePath().length() + 1;
    }

    public static AppStore currentAppStore() {
        try {
            // The root is the canonical current working directory.
            File appFolder = (new File(".")).getCanonicalFile();
            ISecFile secFile = new WebAppSecFile();

            // An unpacked webapp folder means a development layout; use the dev secure file if available
            File devFolder = new File(appFolder, "webapp");
            if (devFolder.isDirectory()) {
                try {
                    // Any failure to load or instantiate this class leaves the default
                    // WebAppSecFile in place.
                    Class devSecFile = Class.forName("com.melrinia.pc_banking.debug.WebAppDevSecFile");
                    secFile = (ISecFile) devSecFile.newInstance();
                } catch (Exception ignored) {
                }
            }

            return new AppStore(appFolder, secFile);
        } catch (IOException e) {
            throw new IllegalStateException(
                "Невозможно получить доступ к ресурсам приложения",
                e);
        }
    }

    public boolean isDevMode() {
        // Any ISecFile that is not a WebAppSecFile counts as dev mode.
        return !(this.secFile instanceof WebAppSecFile);
    }
}
