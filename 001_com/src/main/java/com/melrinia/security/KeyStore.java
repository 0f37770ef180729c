/*
 * Keeps key entries in an insertion-ordered map keyed by alias, and persists them as one file. The
 * file is a fixed ASCII marker followed by salt, IV and the AES-GCM ciphertext of a Properties
 * text. Each entry is written as indexed properties with its key bytes in hex. CryptoEngine fills
 * the private key bytes with the output of encrypt under the key password. The mutating methods
 * change only memory until save rewrites the whole file.
 */
package com.melrinia.security;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;
import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Файловое хранилище ключей ЭП. Файл зашифрован паролем хранилища, закрытый ключ каждой записи
 * дополнительно зашифрован паролем ключа.
 */
public class KeyStore {

    /**
     * The file must begin with these bytes; load rejects anything else with ParseException before
     * trying the password.
     */
    private static final byte[] MAGIC = "MKS1".getBytes(StandardCharsets.US_ASCII);
    private static final int SALT_LENGTH = 16;
    /**
     * Salt and IV have fixed sizes, so decrypt can split them off the front without a length
     * field.
     */
    private static final int IV_LENGTH = 12;

    private URL url;
    /**
     * Insertion order fixes the numbering that save writes. Putting an existing alias replaces
     * that entry in place.
     */
    private final Map<String, Entry> entries = new LinkedHashMap<>();

    public KeyStore(URL url) {
        this.url = url;
    }

    /**
     * Есть ли обработчик URL для протокола (например, "mskey" у драйверов токенов).
     */
    public static boolean isAvailableUrlProtocol(String protocol) {
        try {
            // Constructing a URL needs a registered handler for its scheme, so
            // MalformedURLException means no such handler is installed.
            new URL(protocol + ":///");
            return true;
        } catch (MalformedURLException e) {
            return false;
        }
    }

    public URL getURL() {
        return url;
    }

    public void setURL(URL url) {
        this.url = url;
    }

    public static KeyStore load(URL url, char[] password) throws IOException, ParseException, AuthenticationException {
        File file = toFile(url);
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getPath());
        }
        byte[] raw = Files.readAllBytes(file.toPath());
        if (raw.length < MAGIC.length || !Arrays.equals(Arrays.copyOf(raw, MAGIC.length), MAGIC)) {
            throw new ParseException("Not keystore.", 0);
        }
        Properties props = new Properties();
        // A wrong password or an altered file fails the GCM tag. Properties.load reads the
        // ISO-8859-1 text with unicode escapes that store writes, so non-Latin aliases round-trip.
        props.load(new ByteArrayInputStream(decrypt(Arrays.copyOfRange(raw, MAGIC.length, raw.length), password)));
        KeyStore ks = new KeyStore(url);
        // A missing count gives an empty store, and a repeated alias overwrites the earlier entry.
        int count = Integer.parseInt(props.getProperty("count", "0"));
        for (int i = 0; i < count; i++) {
            Entry e = new Entry();
            e.alias = props.getProperty(i + ".alias");
            e.keyId = props.getProperty(i + ".keyId");
            String systemId = props.getProperty(i + ".systemId");
            // Missing optional properties stay null; a non-numeric systemId throws
            // NumberFormatException.
            e.systemId = systemId == null ? null : Integer.valueOf(systemId);
            e.systemName = props.getProperty(i + ".systemName");
            e.paramsName = props.getProperty(i + ".params");
            e.publicKey = com.melrinia.security.util.Utils.hexToBytes(props.getProperty(i + ".public"));
            e.privateKey = com.melrinia.security.util.Utils.hexToBytes(props.getProperty(i + ".private"));
            ks.entries.put(e.alias, e);
        }
        return ks;
    }

    public void save(char[] password) throws IOException {
        if (url == null) {
            throw new IOException("Не задан путь к хранилищу ключей");
        }
        Properties props = new Properties();
        // Entries are renumbered from 0 on every save. For example, after deleting the first of
        // three, the other two are written as 0 and 1 with count 2.
        int i = 0;
        for (Entry e : entries.values()) {
            props.setProperty(i + ".alias", e.alias);
            if (e.keyId != null) {
                props.setProperty(i + ".keyId", e.keyId);
            }
            if (e.systemId != null) {
                props.setProperty(i + ".systemId", String.valueOf(e.systemId));
            }
            if (e.systemName != null) {
                props.setProperty(i + ".systemName", e.systemName);
            }
            props.setProperty(i + ".params", e.paramsName);
            props.setProperty(i + ".public", com.melrinia.security.util.Utils.bytesToHex(e.publicKey));
            props.setProperty(i + ".private", com.melrinia.security.util.Utils.bytesToHex(e.privateKey));
            i++;
        }
        props.setProperty("count", String.valueOf(i));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        props.store(out, null);
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        file.write(MAGIC);
        file.write(encrypt(out.toByteArray(), password));
        File target = toFile(url);
        if (target.getParentFile() != null) {
            // Missing parent folders are created, and Files.write then replaces any existing file.
            target.getParentFile().mkdirs();
        }
        Files.write(target.toPath(), file.toByteArray());
    }

    public boolean containsAlias(String alias) {
        return entries.containsKey(alias);
    }

    public Enumeration<String> aliases() {
        // Returns an enumeration over a snapshot, so entries can be added or removed while
        // iterating.
        return Collections.enumeration(new ArrayList<>(entries.keySet()));
    }

    public Entry getEntry(String alias) {
        return entries.get(alias);
    }

    public void putEntry(Entry entry) {
        entries.put(entry.alias, entry);
    }

    public Entry removeEntry(String alias) {
        return entries.remove(alias);
    }

    static File toFile(URL url) throws IOException {
        if (url == null || !"file".equals(url.getProtocol())) {
            throw new IOException("Хранилище ключей должно быть файлом: " + url);
        }
        try {
            // toURI fails on URLs with characters such as unescaped spaces, and File(URI) rejects
            // URIs that have an authority or query. In those cases the raw path from getFile is
            // used.
            return new File(url.toURI());
        } catch (URISyntaxException | IllegalArgumentException e) {
            return new File(url.getFile());
        }
    }

    /** salt | iv | AES-GCM, ключ из пароля по PBKDF2. */
    static byte[] encrypt(byte[] data, char[] password) {
        try {
            SecureRandom rnd = new SecureRandom();
            byte[] salt = new byte[SALT_LENGTH];
            byte[] iv = new byte[IV_LENGTH];
            rnd.nextBytes(salt);
            rnd.nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            // The output is salt (16) + iv (12) + ciphertext with a 128-bit tag, so an empty input
            // gives 44 bytes. A fresh salt and IV are used each time.
            cipher.init(Cipher.ENCRYPT_MODE, deriveKey(password, salt), new GCMParameterSpec(128, iv));
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(salt);
            out.write(iv);
            out.write(cipher.doFinal(data));
            return out.toByteArray();
        } catch (GeneralSecurityException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] decrypt(byte[] data, char[] password) throws AuthenticationException {
        try {
            byte[] salt = Arrays.copyOfRange(data, 0, SALT_LENGTH);
            byte[] iv = Arrays.copyOfRange(data, SALT_LENGTH, SALT_LENGTH + IV_LENGTH);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, deriveKey(password, salt), new GCMParameterSpec(128, iv));
            return cipher.doFinal(data, SALT_LENGTH + IV_LENGTH, data.length - SALT_LENGTH - IV_LENGTH);
        } catch (AEADBadTagException e) {
            // A tag mismatch is the only sign of a wrong password and becomes
            // AuthenticationException; other crypto errors become IllegalStateException.
            throw new AuthenticationException("Неверный пароль");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    private static SecretKeySpec deriveKey(char[] password, byte[] salt) throws GeneralSecurityException {
        // PBKDF2 with HMAC-SHA256 and 10000 iterations gives a 256-bit AES key. The same password
        // and salt always give the same key, so the stored salt is enough to decrypt. A null
        // password is treated as empty.
        PBEKeySpec spec = new PBEKeySpec(password == null ? new char[0] : password, salt, 10000, 256);
        byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
        return new SecretKeySpec(key, "AES");
    }

    /**
     * Запись хранилища: ключевая пара ГОСТ с данными о ключе; закрытый ключ (PKCS#8) зашифрован паролем ключа.
     */
    public static final class Entry {
        public String alias;
        public String keyId;
        public Integer systemId;
        public String systemName;
        public String paramsName;
        public byte[] publicKey;
        public byte[] privateKey;

        public Entry copy(String newAlias) {
            Entry e = new Entry();
            e.alias = newAlias;
            e.keyId = keyId;
            e.systemId = systemId;
            e.systemName = systemName;
            e.paramsName = paramsName;
            e.publicKey = publicKey;
            // The key arrays are shared with the original entry, not copied.
            e.privateKey = privateKey;
            return e;
        }
    }
}
