// Stand-in for the native signing library MELRINIASignerJni: a keystore kept as a properties file,
// with a PIN (PBKDF2 hash) and keys whose private parts are encrypted with the key password. Not the vendor's code.
package signerjni;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HexFormat;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

final class FileKeystore {

    static final int FILE_KEY_STORE = 1;
    private static final String EXT = ".mks";
    /** Header of the program's own key store file (keys.dat): the rest is salt | iv | AES-GCM under the keystore password. */
    private static final byte[] PROGRAM_MAGIC = "MKS1".getBytes(java.nio.charset.StandardCharsets.US_ASCII);

    private final String id;
    private final File file;
    private final Map<String, Key> keys = new LinkedHashMap<>();
    private String pinHash;
    private boolean loggedIn;
    /** Encrypted body of a key store in the program's own format; its keys are read at login with the PIN. */
    private byte[] programBody;

    private FileKeystore(String id, File file) {
        this.id = id;
        this.file = file;
    }

    static String[] list(int type) {
        if (type != FILE_KEY_STORE) {
            return new String[0];
        }
        List<String> ids = new ArrayList<>();
        File[] files = SignerDevice.home().listFiles((d, n) -> n.endsWith(EXT));
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                ids.add(f.getName().substring(0, f.getName().length() - EXT.length()));
            }
        }
        return ids.toArray(new String[0]);
    }

    static FileKeystore open(int type, String id, boolean create) throws IOException {
        if (type != FILE_KEY_STORE) {
            throw new IllegalArgumentException("Тип хранилища ключей " + type + " не поддерживается");
        }
        if (id == null || id.trim().isEmpty()) {
            throw new IllegalArgumentException("Не задан идентификатор хранилища ключей");
        }
        File f = new File(id);
        // A relative name is a store of the signer's home, unless it names an existing file (the
        // program's key store, which the page saves under the name the user gave it).
        if (!f.isAbsolute() && !f.isFile()) {
            f = new File(SignerDevice.home(), id + EXT);
        }
        FileKeystore ks = new FileKeystore(id, f);
        if (create) {
            if (f.exists()) {
                throw new IllegalStateException("Хранилище ключей " + id + " уже существует");
            }
            ks.save();
        } else {
            if (!f.isFile()) {
                throw new IllegalStateException("Хранилище ключей " + id + " не найдено");
            }
            ks.load();
        }
        return ks;
    }

    String getId() {
        return id;
    }

    Object info() {
        return SignerDevice.entity("KeystoreInfo", id, FILE_KEY_STORE, true, "", file.getName(), false,
                pinHash == null && programBody == null, false, false, SignerDevice.CRYPTO_TYPE, SignerDevice.CRYPTO_NAME);
    }

    /** The first PIN given to a new keystore becomes its PIN; after that a wrong PIN is refused. */
    void login(String pin) throws IOException {
        if (pin == null || pin.isEmpty()) {
            throw new IllegalArgumentException("PIN-код не задан");
        }
        if (programBody != null) {
            loggedIn = false;
            loadProgramKeys(pin);
        } else if (pinHash == null) {
            pinHash = hashPin(pin, null);
            save();
        } else if (!MessageDigest.isEqual(pinHash.getBytes(), hashPin(pin, pinHash).getBytes())) {
            loggedIn = false;
            throw new SecurityException("Неверный PIN-код");
        }
        loggedIn = true;
    }

    void changePin(String newPin) throws IOException {
        requireLogin();
        if (newPin == null || newPin.isEmpty()) {
            throw new IllegalArgumentException("PIN-код не задан");
        }
        pinHash = hashPin(newPin, null);
        save();
    }

    void requireLogin() {
        if (!loggedIn) {
            throw new SecurityException("Требуется ввод PIN-кода хранилища ключей");
        }
    }

    List<Key> keys() {
        requireLogin();
        return new ArrayList<>(keys.values());
    }

    Key key(String alias) {
        requireLogin();
        Key k = keys.get(alias);
        if (k == null) {
            throw new IllegalArgumentException("Ключ \"" + alias + "\" не найден");
        }
        return k;
    }

    void add(Key key) throws IOException {
        requireLogin();
        if (keys.containsKey(key.alias)) {
            throw new IllegalArgumentException("Ключ \"" + key.alias + "\" уже существует");
        }
        keys.put(key.alias, key);
        save();
    }

    void rename(Key key, String alias) throws IOException {
        requireLogin();
        if (keys.containsKey(alias)) {
            throw new IllegalArgumentException("Ключ \"" + alias + "\" уже существует");
        }
        keys.remove(key.alias);
        key.alias = alias;
        keys.put(alias, key);
        save();
    }

    void remove(Key key) throws IOException {
        requireLogin();
        keys.remove(key.alias);
        save();
    }

    void save() throws IOException {
        if (programBody != null) {
            throw new IOException("Хранилище ключей " + id + " программы открыто только для чтения");
        }
        Properties p = new Properties();
        if (pinHash != null) {
            p.setProperty("pin", pinHash);
        }
        int i = 0;
        for (Key k : keys.values()) {
            p.setProperty(i + ".alias", k.alias);
            p.setProperty(i + ".sign", k.algorithm.signOid);
            p.setProperty(i + ".params", k.paramOid);
            p.setProperty(i + ".system", String.valueOf(k.systemId));
            p.setProperty(i + ".id", String.valueOf(k.id));
            p.setProperty(i + ".public", Base64.getEncoder().encodeToString(k.publicKey));
            p.setProperty(i + ".private", Base64.getEncoder().encodeToString(k.encryptedPrivate));
            p.setProperty(i + ".hasPassword", String.valueOf(k.hasPassword));
            i++;
        }
        p.setProperty("count", String.valueOf(i));
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            p.store(out, "melrinia signer stand-in keystore");
        }
    }

    private void load() throws IOException {
        byte[] raw = java.nio.file.Files.readAllBytes(file.toPath());
        if (raw.length > PROGRAM_MAGIC.length && Arrays.equals(Arrays.copyOf(raw, PROGRAM_MAGIC.length), PROGRAM_MAGIC)) {
            programBody = Arrays.copyOfRange(raw, PROGRAM_MAGIC.length, raw.length);
            return;
        }
        Properties p = new Properties();
        p.load(new ByteArrayInputStream(raw));
        pinHash = p.getProperty("pin");
        int count = Integer.parseInt(p.getProperty("count", "0"));
        for (int i = 0; i < count; i++) {
            Key k = new Key();
            k.alias = p.getProperty(i + ".alias");
            k.algorithm = GostAlgorithm.bySignOid(p.getProperty(i + ".sign"));
            k.paramOid = p.getProperty(i + ".params");
            k.systemId = Integer.parseInt(p.getProperty(i + ".system"));
            k.id = Long.parseLong(p.getProperty(i + ".id"));
            k.publicKey = Base64.getDecoder().decode(p.getProperty(i + ".public"));
            k.encryptedPrivate = Base64.getDecoder().decode(p.getProperty(i + ".private"));
            k.hasPassword = Boolean.parseBoolean(p.getProperty(i + ".hasPassword"));
            keys.put(k.alias, k);
        }
    }

    /** Keys of the program's own key store: the PIN opens the file, each private key has its key password. */
    private void loadProgramKeys(String pin) throws IOException {
        Properties p = new Properties();
        try {
            p.load(new ByteArrayInputStream(decrypt(programBody, pin)));
        } catch (SecurityException e) {
            throw new SecurityException("Неверный PIN-код");
        }
        keys.clear();
        int count = Integer.parseInt(p.getProperty("count", "0"));
        for (int i = 0; i < count; i++) {
            Key k = new Key();
            k.alias = p.getProperty(i + ".alias");
            String params = p.getProperty(i + ".params");
            k.algorithm = GostAlgorithm.byParamSetName(params);
            k.paramOid = k.algorithm.paramOid(params);
            k.systemId = Integer.parseInt(p.getProperty(i + ".systemId", "0"));
            String keyId = p.getProperty(i + ".keyId", "");
            k.id = keyId.matches("\\d{1,18}") ? Long.parseLong(keyId) : 0;
            k.publicKey = HexFormat.of().parseHex(p.getProperty(i + ".public"));
            k.encryptedPrivate = HexFormat.of().parseHex(p.getProperty(i + ".private"));
            k.hasPassword = true;
            keys.put(k.alias, k);
        }
    }

    private static String hashPin(String pin, String stored) {
        byte[] salt;
        if (stored == null) {
            salt = new byte[16];
            new SecureRandom().nextBytes(salt);
        } else {
            salt = Base64.getDecoder().decode(stored.substring(0, stored.indexOf(':')));
        }
        return Base64.getEncoder().encodeToString(salt) + ":" + Base64.getEncoder().encodeToString(pbkdf2(pin, salt));
    }

    private static byte[] pbkdf2(String secret, byte[] salt) {
        try {
            return SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
                    .generateSecret(new PBEKeySpec(secret.toCharArray(), salt, 10000, 256)).getEncoded();
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    /** salt | iv | AES-GCM under a key derived from the password. */
    static byte[] encrypt(byte[] data, String password) {
        try {
            byte[] salt = new byte[16];
            byte[] iv = new byte[12];
            SecureRandom rnd = new SecureRandom();
            rnd.nextBytes(salt);
            rnd.nextBytes(iv);
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(pbkdf2(password, salt), "AES"), new GCMParameterSpec(128, iv));
            byte[] enc = c.doFinal(data);
            byte[] out = new byte[28 + enc.length];
            System.arraycopy(salt, 0, out, 0, 16);
            System.arraycopy(iv, 0, out, 16, 12);
            System.arraycopy(enc, 0, out, 28, enc.length);
            return out;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static byte[] decrypt(byte[] data, String password) {
        try {
            Cipher c = Cipher.getInstance("AES/GCM/NoPadding");
            c.init(Cipher.DECRYPT_MODE, new SecretKeySpec(pbkdf2(password, Arrays.copyOf(data, 16)), "AES"),
                    new GCMParameterSpec(128, Arrays.copyOfRange(data, 16, 28)));
            return c.doFinal(data, 28, data.length - 28);
        } catch (AEADBadTagException e) {
            throw new SecurityException("Неверный пароль ключа");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    static final class Key {
        String alias;
        GostAlgorithm algorithm;
        String paramOid;
        int systemId;
        long id;
        byte[] publicKey;
        byte[] encryptedPrivate;
        boolean hasPassword;

        Object info() {
            return SignerDevice.entity("KeyInfo", alias, paramOid, algorithm.paramSetName(paramOid), systemId,
                    algorithm.signOid, algorithm.name, algorithm.digestOid, algorithm.digestName,
                    SignerDevice.CRYPTO_TYPE, id, hasPassword);
        }
    }
}
