/*
 * Hashes each file with SHA-256 and folds the results into one aggregate hash. getAppFiles pairs
 * each file's path, relative to the app store, with its digest. getAppHash feeds every lowercased
 * path, a zero byte and the file digest into one digest, in list order, and names the result after
 * the root folder. The caller must supply the list in a stable order, because reordering the same
 * files changes the result.
 */
package com.melrinia.pc_banking.security.hash;

import com.melrinia.pc_banking.security.AppStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;

/**
 * Считает SHA-256 файлов приложения и общий хэш их набора.
 */
public class Sha256AppHashMaker {
    private static final String ALGORITHM = "SHA-256";

    private final AppStore appStore;

    public Sha256AppHashMaker(AppStore appStore) {
        this.appStore = appStore;
    }

    /**
     * Хэш каждого файла с его путем относительно папки приложения, в порядке списка.
     */
    public List<Sha256Item> getAppFiles(List<File> files) throws IOException, NoSuchAlgorithmException {
        List<Sha256Item> result = new ArrayList<>(files.size());
        for (File file : files) {
            result.add(new Sha256Item(this.appStore.getRelativePath(file), this.hashFile(file)));
        }
        return result;
    }

    /**
     * Общий хэш: SHA-256 от путей и хэшей всех файлов в порядке списка, так что и переименование,
     * и изменение содержимого меняют результат.
     */
    public Sha256Item getAppHash(List<File> files) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance(ALGORITHM);
        for (Sha256Item item : this.getAppFiles(files)) {
            // Lowercasing means a path that changes only in letter case leaves the result
            // unchanged.
            digest.update(item.getName().toLowerCase().getBytes(StandardCharsets.UTF_8));
            // The zero byte marks where the path ends and the digest begins.
            digest.update((byte) 0);
            digest.update(item.getHash());
        }
        return new Sha256Item(this.appStore.getRootFolder().getName(), digest.digest());
    }

    private byte[] hashFile(File file) throws IOException, NoSuchAlgorithmException {
        MessageDigest digest = MessageDigest.getInstance(ALGORITHM);
        byte[] buffer = new byte[8192];
        try (InputStream in = new FileInputStream(file)) {
            int n;
            // read returns -1 at end of file; the loop also stops on 0, which read(byte[]) returns
            // only for an empty buffer.
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
        }
        return digest.digest();
    }
}
