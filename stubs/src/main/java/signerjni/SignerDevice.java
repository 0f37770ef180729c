// Stand-in for the native signing library MELRINIASignerJni (Java side of the stand-in, called from
// stubs/src/main/native/signer_jni.c): not the vendor's code. Keystores are files; GOST keys and
// signatures come from the Bouncy Castle provider found on the classpath at run time, by name.
package signerjni;

import java.io.File;
import java.lang.reflect.Array;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.security.Provider;
import java.security.Security;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

public final class SignerDevice {

    static final String CRYPTO_TYPE = "std";
    static final String CRYPTO_NAME = "Программное СКЗИ (Bouncy Castle)";
    static final String PROVIDER = "BC";

    private static final Map<String, DeviceSession> SESSIONS = new ConcurrentHashMap<>();
    private static final AtomicLong IDS = new AtomicLong();
    private static volatile int language;
    private static volatile String libraryFolder;

    private SignerDevice() {
    }

    /** Entry point for every native method: runs the static method of the same name. */
    public static Object call(String name, Object[] args) throws Throwable {
        for (Method m : SignerDevice.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length && !m.getName().equals("call")) {
                try {
                    return m.invoke(null, args);
                } catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        }
        throw new UnsatisfiedLinkError("Unknown signer method " + name);
    }

    static File home() {
        File home = new File(System.getProperty("melrinia.signer.home", System.getProperty("user.home") + "/.melrinia-signer"));
        home.mkdirs();
        return home;
    }

    static void ensureProvider() {
        if (Security.getProvider(PROVIDER) == null) {
            try {
                Security.addProvider((Provider) Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider")
                        .getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Криптопровайдер Bouncy Castle не найден", e);
            }
        }
    }

    /** Creates a project entity (com.melrinia.signer.entities.*) through its constructor. */
    static Object entity(String simpleName, Object... args) {
        try {
            for (Constructor<?> c : entityClass(simpleName).getConstructors()) {
                if (c.getParameterCount() == args.length) {
                    return c.newInstance(args);
                }
            }
            throw new IllegalStateException("No constructor for " + simpleName);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static Object entityArray(String simpleName, List<Object> items) {
        try {
            Object array = Array.newInstance(entityClass(simpleName), items.size());
            for (int i = 0; i < items.size(); i++) {
                Array.set(array, i, items.get(i));
            }
            return array;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    private static Class<?> entityClass(String simpleName) throws ClassNotFoundException {
        ClassLoader loader = Thread.currentThread().getContextClassLoader();
        return Class.forName("com.melrinia.signer.entities." + simpleName, true,
                loader != null ? loader : SignerDevice.class.getClassLoader());
    }

    static Object property(Object target, String getter) {
        try {
            return target.getClass().getMethod(getter).invoke(target);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static DeviceSession session(String id) {
        DeviceSession s = id == null ? null : SESSIONS.get(id);
        if (s == null) {
            throw new IllegalStateException("Сессия " + id + " не открыта");
        }
        return s;
    }

    // ---- Signer

    static String getVersion() {
        ensureProvider();
        return "stand-in 1.0 (" + Security.getProvider(PROVIDER).getInfo() + ")";
    }

    static void setLanguage(Integer code) {
        language = code;
    }

    static String openSession(Boolean interactive) {
        String id = String.valueOf(IDS.incrementAndGet());
        SESSIONS.put(id, new DeviceSession());
        return id;
    }

    static void closeSession(String id) {
        if (SESSIONS.remove(id) == null) {
            throw new IllegalStateException("Сессия " + id + " не открыта");
        }
    }

    static void setLoadLibraryFolder(String path) {
        libraryFolder = path;
    }

    // ---- EnvInfo

    static String getComputerName() throws Exception {
        return InetAddress.getLocalHost().getHostName();
    }

    static String getUserName() {
        return System.getProperty("user.name");
    }

    static String getLocalIp() throws Exception {
        return InetAddress.getLocalHost().getHostAddress();
    }

    static String[] getMacAdresses() throws Exception {
        List<String> macs = new ArrayList<>();
        Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
        while (interfaces != null && interfaces.hasMoreElements()) {
            byte[] mac = interfaces.nextElement().getHardwareAddress();
            if (mac != null && mac.length > 0) {
                StringBuilder sb = new StringBuilder();
                for (byte b : mac) {
                    sb.append(sb.length() > 0 ? "-" : "").append(String.format("%02X", b));
                }
                macs.add(sb.toString());
            }
        }
        return macs.toArray(new String[0]);
    }

    static Object getOsInfo() {
        String os = System.getProperty("os.name", "");
        String type = os.startsWith("Windows") ? "Windows" : os.startsWith("Mac") ? "MacOS" : os;
        boolean admin = !os.startsWith("Windows") && "root".equals(System.getProperty("user.name"));
        return entity("OsInfo", admin, type, System.getProperty("os.version"), false, "");
    }

    // ---- Session

    static String[] getAvailableCrypto(String id, String[] filter) {
        session(id);
        if (filter == null || filter.length == 0) {
            return new String[]{CRYPTO_TYPE};
        }
        for (String f : filter) {
            if (CRYPTO_TYPE.equals(f)) {
                return new String[]{CRYPTO_TYPE};
            }
        }
        return new String[0];
    }

    static String getCryptoTypeVersion(String id, String cryptoType) {
        session(id);
        checkCryptoType(cryptoType);
        ensureProvider();
        return Security.getProvider(PROVIDER).getVersionStr();
    }

    static Object getCryptoTypeInfo(String id, String cryptoType) {
        return entity("CryptoTypeInfo", cryptoType, CRYPTO_NAME, getCryptoTypeVersion(id, cryptoType));
    }

    static void checkCryptoType(String cryptoType) {
        if (!CRYPTO_TYPE.equals(cryptoType)) {
            throw new IllegalArgumentException("Криптосредство " + cryptoType + " не поддерживается");
        }
    }

    static String[] getKeyStoreList(String id, Integer type) {
        session(id);
        return FileKeystore.list(type);
    }

    static Object setKeystore(String id, Integer type, String ksId, Boolean create) throws Exception {
        return session(id).setKeystore(type, ksId, create);
    }

    static void setPin(String id, String pin) throws Exception {
        session(id).keystore().login(pin);
    }

    static void changePin(String id, String pin) throws Exception {
        session(id).keystore().changePin(pin);
    }

    static String getKeystoreId(String id) {
        return session(id).keystore().getId();
    }

    static Object getKeystoreInfo(String id) {
        return session(id).keystore().info();
    }

    static void forgetKeystore(String id) {
        session(id).forgetKeystore();
    }

    static Object listKeys(String id) {
        return session(id).listKeys();
    }

    static Object setKey(String id, String alias) {
        return session(id).setKey(alias);
    }

    static void setKeyPassword(String id, String password) throws Exception {
        session(id).setKeyPassword(password);
    }

    static Object getKeyInfo(String id) {
        return session(id).key().info();
    }

    static byte[] getPublicKey(String id) {
        return session(id).key().publicKey;
    }

    static void createNewKey(String id, String alias, Integer systemId, String signOid, String paramOid, String password) throws Exception {
        session(id).createNewKey(alias, systemId, signOid, paramOid, password);
    }

    static Object sendKeyPressEvent(String id, Integer code) {
        return session(id).keyPress(code);
    }

    static void setKeyId(String id, String keyId) throws Exception {
        session(id).setKeyId(Long.parseLong(keyId));
    }

    static void changeKeyAlias(String id, String alias) throws Exception {
        session(id).changeKeyAlias(alias);
    }

    static void changeKeyPassword(String id, String password) throws Exception {
        session(id).changeKeyPassword(password);
    }

    static void deleteKey(String id) throws Exception {
        session(id).deleteKey();
    }

    static void forgetKey(String id) {
        session(id).forgetKey();
    }

    static byte[] rawSign(String id, byte[] data) throws Exception {
        return session(id).rawSign(data);
    }

    static byte[] cmsSign(String id, Object signData) throws Exception {
        return session(id).cmsSign(signData);
    }

    static byte[][] groupCmsSign(String id, Object[] signData) throws Exception {
        DeviceSession s = session(id);
        byte[][] result = new byte[signData.length][];
        for (int i = 0; i < signData.length; i++) {
            result[i] = s.cmsSign(signData[i]);
        }
        return result;
    }

    static void initDigestByCurrentKey(String id) throws Exception {
        DeviceSession s = session(id);
        s.initDigest(s.key().algorithm.digestOid);
    }

    static void initDigest(String id, String cryptoType, String digestOid) throws Exception {
        checkCryptoType(cryptoType);
        session(id).initDigest(digestOid);
    }

    static void updateDigest(String id, byte[] data) {
        session(id).updateDigest(data);
    }

    static byte[] finalizeDigest(String id) {
        return session(id).finalizeDigest();
    }

    /** A file keystore has no trust screen, so the font size is not applied. */
    static Boolean setTrustSignFontSize(String id, Integer size) {
        session(id).keystore();
        return Boolean.FALSE;
    }
}
