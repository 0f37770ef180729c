/*
 * Keeps one CryptoHelper per name in a shared map, each with its own CryptoEngine, and a volatile
 * name for the default instance. Each instance also holds a random session password that freeze()
 * pins. getInstance registers unknown names on first use, so lookups never fail; only
 * setDefaultInstance requires that the name already exists.
 */
package com.melrinia.security;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Экземпляры ключевого движка по именам и пароль сессии с сервером банка.
 */
public class CryptoHelper {

    private static final String DEFAULT = "default";
    private static final Map<String, CryptoHelper> INSTANCES = new ConcurrentHashMap<>();
    private static volatile String defaultInstance = DEFAULT;

    private final CryptoEngine engine = new CryptoEngine();
    private byte[] sessionPassword;
    private boolean frozen;

    private CryptoHelper() {
    }

    /** Регистрирует экземпляр под именем, если его еще нет. */
    public static CryptoHelper register(String root) {
        // computeIfAbsent ensures that concurrent first calls for the same name all get one
        // instance.
        return INSTANCES.computeIfAbsent(root, r -> new CryptoHelper());
    }

    public static void setDefaultInstance(String root) {
        // The name default is not in the map until getInstance() or register has been called with
        // it, so setting it before then throws.
        if (!INSTANCES.containsKey(root)) {
            throw new IllegalArgumentException("Экземпляр " + root + " не зарегистрирован");
        }
        defaultInstance = root;
    }

    public static CryptoHelper getInstance() {
        return getInstance(defaultInstance);
    }

    public static CryptoHelper getInstance(String root) {
        return register(root);
    }

    public static CryptoEngine getEngine() {
        return getInstance().engine;
    }

    public static CryptoEngine getEngine(String root) {
        return getInstance(root).engine;
    }

    public synchronized byte[] getSessionPassword() {
        // Returns the internal array, not a copy. It is null before the first nextSessionPassword
        // and after an unfrozen reset.
        return sessionPassword;
    }

    /** Новый случайный пароль сессии (32 байта); при заморозке пароль не меняется. */
    public synchronized void nextSessionPassword() {
        if (frozen) {
            return;
        }
        sessionPassword = new byte[32];
        new SecureRandom().nextBytes(sessionPassword);
    }

    /** Сбрасывает пароль сессии; при заморозке пароль сохраняется. */
    public synchronized void resetSessionPassword() {
        if (!frozen) {
            sessionPassword = null;
        }
    }

    /** Запрещает смену пароля сессии. */
    public synchronized void freeze() {
        frozen = true;
    }

    public synchronized void unfreeze() {
        frozen = false;
    }
}
