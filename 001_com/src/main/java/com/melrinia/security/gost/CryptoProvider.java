/*
 * Wraps one JCA Provider and loads it on demand in one of three ways: by class name for the
 * software provider, through ServiceLoader from <id>.jar in the vendor folder, or as an empty
 * placeholder Provider for tokens when the mskey URL protocol is available. getProvider and
 * supports are only useful after load succeeds. NONE never loads and acts as the fallback for
 * FaultlessCryptoFactory.
 */
package com.melrinia.security.gost;

import com.melrinia.security.KeyStore;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.Provider;
import java.security.Security;
import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * Криптопровайдер (СКЗИ), выполняющий механизмы ГОСТ. Программная реализация передается
 * провайдеру JCA Bouncy Castle, криптосредства банка загружаются из папки
 * workspace/lib/native/crypto, токены доступны через протокол "mskey".
 */
public final class CryptoProvider {

    /** Папка с файлами криптосредств, полученными от банка. */
    public static final String NATIVE_CRYPTO_FOLDER = "workspace/lib/native/crypto";

    public static final CryptoProvider SOFTWARE = new CryptoProvider("bc", "Bouncy Castle",
            "org.bouncycastle.jce.provider.BouncyCastleProvider", false);
    public static final CryptoProvider TOKEN = new CryptoProvider("mskey", "Драйвер токенов и смарт-карт", null, true);
    /** Провайдер-заглушка, возвращаемый при отсутствии подходящего криптосредства. */
    public static final CryptoProvider NONE = new CryptoProvider("none", "Отсутствует", null, false);

    private final String id;
    private final String name;
    private final String providerClass;
    private final boolean token;
    /**
     * Written only inside the synchronized load and read without a lock by isLoaded, getProvider
     * and supports; volatile makes the write visible to those readers.
     */
    private volatile Provider provider;

    private CryptoProvider(String id, String name, String providerClass, boolean token) {
        this.id = id;
        this.name = name;
        this.providerClass = providerClass;
        this.token = token;
    }

    /** Криптосредство банка, поставляемое в виде JCA-провайдера в файле &lt;id&gt;.jar. */
    static CryptoProvider vendor(String id, String name) {
        return new CryptoProvider(id, name, null, false);
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * Загружает провайдер; повторная загрузка не выполняется.
     */
    public synchronized void load() throws FaultyCryptoException {
        // Repeated calls after a successful load return at once, and NONE never gets a provider.
        if (provider != null || this == NONE) {
            return;
        }
        try {
            if (token) {
                if (!KeyStore.isAvailableUrlProtocol(id)) {
                    throw new IllegalStateException("Отсутствуют драйверы для работы с токенами/смарт-картами");
                }
                // An anonymous subclass is needed because the Provider constructor is protected.
                // It has no services and is not added to Security, so supports is false for every
                // Mechanism on TOKEN.
                provider = new Provider(id, "1.0", name) {
                };
                return;
            }
            Provider p;
            if (providerClass != null) {
                p = (Provider) Class.forName(providerClass).getDeclaredConstructor().newInstance();
            } else {
                // The path is relative to the working directory; for id "crc" the file is
                // workspace/lib/native/crypto/crc.jar.
                File jar = new File(NATIVE_CRYPTO_FOLDER, id + ".jar");
                if (!jar.isFile()) {
                    throw new IllegalStateException("Не найден файл " + jar.getPath());
                }
                ClassLoader loader = new URLClassLoader(new URL[]{jar.toURI().toURL()}, getClass().getClassLoader());
                Iterator<Provider> it = ServiceLoader.load(Provider.class, loader).iterator();
                if (!it.hasNext()) {
                    throw new IllegalStateException("Файл " + jar.getPath() + " не содержит криптопровайдера");
                }
                // Only the first provider that ServiceLoader finds in the jar is used; any others
                // are ignored.
                p = it.next();
            }
            // If a provider with the same name is already registered, that instance is kept and
            // the new one is dropped, so each name is registered once.
            Provider installed = Security.getProvider(p.getName());
            if (installed == null) {
                // addProvider appends at the lowest priority; this does not affect Engine, which
                // passes the Provider object explicitly.
                Security.addProvider(p);
                installed = p;
            }
            provider = installed;
        } catch (Throwable e) {
            throw new FaultyCryptoException(this, e);
        }
    }

    public boolean isLoaded() {
        return provider != null;
    }

    /** Провайдер JCA; null, пока провайдер не загружен. */
    public Provider getProvider() {
        return provider;
    }

    public boolean supports(Mechanism mechanism) {
        Provider p = provider;
        // Reads the volatile field once, so the null check and the lookup use the same value.
        return p != null && p.getService(mechanism.getServiceType(), mechanism.getAlgorithm()) != null;
    }

    @Override
    public String toString() {
        return name;
    }
}
