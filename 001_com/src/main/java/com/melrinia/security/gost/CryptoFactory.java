/*
 * Keeps a process-wide set of allowed crypto types and, for a requested Mechanism, picks the first
 * loaded provider among them that supports it. allowCrypto loads a type's provider before adding
 * the type. getProviders gathers the distinct loaded providers in enum order. getEngine walks that
 * list and wraps the first match in an Engine, which creates JCA objects bound to that exact
 * provider. FaultlessCryptoFactory does the same lookup but returns an Engine on
 * CryptoProvider.NONE instead of throwing, so the failure appears at the first newX call. All
 * static state is read and written under the CryptoFactory class lock.
 */
package com.melrinia.security.gost;

import com.melrinia.security.OIDS;
import com.melrinia.sinker.transport.Crypto;
import com.melrinia.sinker.transport.Protocol;

import java.security.GeneralSecurityException;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.Signature;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Разрешенные типы СКЗИ и выбор криптопровайдера для механизмов ГОСТ.
 */
public class CryptoFactory {

    /** Способ хранения ключей типа СКЗИ. */
    public enum KeystoreType {
        FILE, MSKEY
    }

    /** Тип СКЗИ; идентификаторы совпадают с {@link Crypto}. */
    public enum CryptoType {
        STANDARD("std"), AGAVA("agava"), CRC("crc"), CRC2("crc2"), CCOM("ccom"), CCOM33("ccom33"),
        CCOM34("ccom34"), CCOM341("ccom341"), IBANK2KEY("ibank2key"), RUTOKEN("rutoken"),
        RUTOKEN2("rutoken_2"), RUTOKEN2100("rutoken_2100"), RUTOKEN3000("rutoken_3000"),
        RUTOKEN3("rutoken_3"), JACARTA("jacarta"), CRYPTOKENEP("cryptokenep"), MSKEY5("mskey5"),
        MSKEY5_ANGARA("angara"), TRUSTSCREEN_VERSION_1("trustscreen_1");

        private final String id;
        /**
         * Cached per enum constant, so the choice is made once per JVM and shared by every caller;
         * every MSKEY type gets the same TOKEN instance, while each other non-standard type gets
         * its own vendor instance.
         */
        private CryptoProvider provider;

        CryptoType(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        public String getName() {
            String name = Crypto.getCryptographyNameById(id);
            // Falls back to the id when Crypto reports no name, either null or empty.
            return name == null || name.isEmpty() ? id : name;
        }

        public KeystoreType getKeystoreType() {
            // Any protocol other than MSKEY_PROTOCOL, including null, counts as FILE.
            return Crypto.getProtocolForCryptography(id) == Protocol.MSKEY_PROTOCOL ? KeystoreType.MSKEY : KeystoreType.FILE;
        }

        /**
         * Стандартный тип работает на программном провайдере, остальные файловые типы требуют
         * криптосредства банка, токены - драйвера токенов.
         */
        public synchronized CryptoProvider getProvider() {
            // Once set, the provider is never recomputed, so a later change in what Crypto reports
            // for this id has no effect.
            if (provider == null) {
                if (this == STANDARD) {
                    provider = CryptoProvider.SOFTWARE;
                } else if (getKeystoreType() == KeystoreType.MSKEY) {
                    provider = CryptoProvider.TOKEN;
                } else {
                    provider = CryptoProvider.vendor(id, getName());
                }
            }
            return provider;
        }

        /** Тип по идентификатору; null для неизвестного. */
        public static CryptoType getById(String id) {
            // Linear search over all constants; a null id matches nothing, because type.id is
            // never null, so it returns null.
            for (CryptoType type : values()) {
                if (type.id.equals(id)) {
                    return type;
                }
            }
            return null;
        }
    }

    /**
     * EnumSet iterates in declaration order, not insertion order: allowing RUTOKEN and then
     * STANDARD still yields "std,rutoken" and puts the STANDARD provider first. The set itself is
     * not synchronized, so every access goes through a static synchronized method.
     */
    private static final Set<CryptoType> ALLOWED = EnumSet.noneOf(CryptoType.class);
    private static final CryptoFactory INSTANCE = new CryptoFactory();
    private static final FaultlessCryptoFactory FAULTLESS = new FaultlessCryptoFactory();

    protected CryptoFactory() {
    }

    public static CryptoFactory getInstance() {
        return INSTANCE;
    }

    public static FaultlessCryptoFactory getFaultlessInstance() {
        return FAULTLESS;
    }

    public static synchronized void disallowAllCrypto() {
        ALLOWED.clear();
    }

    public static synchronized void disallowCrypto(CryptoType type) {
        // Only removes the type from the set; its provider stays loaded and registered, and other
        // types that share it, such as the token types, keep using it.
        ALLOWED.remove(type);
    }

    /**
     * Загружает провайдер типа и разрешает тип.
     */
    public static synchronized boolean allowCrypto(CryptoType type) throws FaultyCryptoException {
        // Loading comes before adding, so a FaultyCryptoException leaves the type out of ALLOWED;
        // a provider that is already loaded is not loaded again.
        type.getProvider().load();
        // True both when the type is newly added and when it was already present.
        return ALLOWED.add(type) || ALLOWED.contains(type);
    }

    public static synchronized boolean isAllowedCrypto(CryptoType type) {
        return ALLOWED.contains(type);
    }

    /**
     * Проверяет, что тип разрешен.
     */
    public static synchronized void checkAllowed(CryptoType type) throws ForbiddenCryptoException {
        if (!ALLOWED.contains(type)) {
            throw new ForbiddenCryptoException(type);
        }
    }

    /** Идентификаторы разрешенных типов через запятую. */
    public static synchronized String getAllowedCrypto() {
        return ALLOWED.stream().map(CryptoType::getId).collect(Collectors.joining(","));
    }

    /** Провайдеры разрешенных типов без повторов, в порядке типов. */
    public static synchronized List<CryptoProvider> getProviders() {
        List<CryptoProvider> providers = new ArrayList<>();
        // Duplicates are found with List.contains; CryptoProvider does not override equals, so
        // this compares identity. Three token types therefore contribute TOKEN only once.
        for (CryptoType type : ALLOWED) {
            CryptoProvider p = type.getProvider();
            if (p.isLoaded() && !providers.contains(p)) {
                providers.add(p);
            }
        }
        // Returns a fresh list on each call, so callers may change it without touching the
        // factory's state.
        return providers;
    }

    public Engine getEngine(Mechanism mechanism) throws UnsupportedMechanismException {
        // The first match wins, so priority follows enum order. If STANDARD and CRC are both
        // allowed and both support DIGEST_2012_256, the Bouncy Castle provider is chosen.
        for (CryptoProvider provider : getProviders()) {
            if (provider.supports(mechanism)) {
                return new Engine(provider, mechanism);
            }
        }
        throw new UnsupportedMechanismException(mechanism);
    }

    public Engine getSignEngine(OIDS.Params params) throws UnsupportedMechanismException {
        return getEngine(params.getSignMechanism());
    }

    public Engine getKeyGenerator(OIDS.Params params) throws UnsupportedMechanismException {
        return getEngine(params.getKeyGenMechanism());
    }

    /** ГОСТ Р 34.11-94. */
    public Engine getDigestEngine() throws UnsupportedMechanismException {
        return getEngine(Mechanism.DIGEST_1994);
    }

    /** ГОСТ Р 34.11-2012 с длиной хэша 32 или 64 байта. */
    public Engine getDigestEngine2012(int length) throws UnsupportedMechanismException {
        // A length of 48, for example, throws IllegalArgumentException before any provider is
        // consulted.
        if (length != 32 && length != 64) {
            throw new IllegalArgumentException("Длина хэша ГОСТ Р 34.11-2012: 32 или 64 байта, указано " + length);
        }
        return getEngine(length == 32 ? Mechanism.DIGEST_2012_256 : Mechanism.DIGEST_2012_512);
    }

    /**
     * Фабрика, которая при отсутствии механизма возвращает механизм провайдера {@link CryptoProvider#NONE}.
     */
    public static class FaultlessCryptoFactory {

        FaultlessCryptoFactory() {
        }

        public Engine getSignEngine(OIDS.Params params) {
            return faultless(params.getSignMechanism());
        }

        public Engine getKeyGenerator(OIDS.Params params) {
            return faultless(params.getKeyGenMechanism());
        }

        public Engine getDigestEngine() {
            return faultless(Mechanism.DIGEST_1994);
        }

        public Engine getDigestEngine2012(int length) {
            // Does no range check: 32 selects the 256-bit mechanism and any other value, for
            // example 48, selects the 512-bit one.
            return faultless(length == 32 ? Mechanism.DIGEST_2012_256 : Mechanism.DIGEST_2012_512);
        }

        private Engine faultless(Mechanism mechanism) {
            try {
                return INSTANCE.getEngine(mechanism);
            } catch (UnsupportedMechanismException e) {
                // NONE never loads, so its getProvider stays null and every newX call on this
                // Engine throws GeneralSecurityException.
                return new Engine(CryptoProvider.NONE, mechanism);
            }
        }
    }

    /**
     * Механизм, выполняемый выбранным провайдером.
     */
    public static final class Engine {
        private final CryptoProvider provider;
        private final Mechanism mechanism;

        Engine(CryptoProvider provider, Mechanism mechanism) {
            this.provider = provider;
            this.mechanism = mechanism;
        }

        public CryptoProvider getProvider() {
            return provider;
        }

        public Mechanism getMechanism() {
            return mechanism;
        }

        public Signature newSignature() throws GeneralSecurityException {
            // Passing the Provider object binds the instance to that exact provider instead of
            // looking one up by name or priority.
            return Signature.getInstance(mechanism.getAlgorithm(), requireProvider());
        }

        public KeyPairGenerator newKeyPairGenerator() throws GeneralSecurityException {
            return KeyPairGenerator.getInstance(mechanism.getAlgorithm(), requireProvider());
        }

        /** Фабрика ключей алгоритма генерации ключей. */
        public java.security.KeyFactory newKeyFactory() throws GeneralSecurityException {
            // Passes the mechanism's algorithm name to KeyFactory, so it is intended for engines
            // from getKeyGenerator, whose names are ECGOST3410, ECGOST3410-2012 or GOST3410.
            return java.security.KeyFactory.getInstance(mechanism.getAlgorithm(), requireProvider());
        }

        public MessageDigest newDigest() throws GeneralSecurityException {
            return MessageDigest.getInstance(mechanism.getAlgorithm(), requireProvider());
        }

        private java.security.Provider requireProvider() throws GeneralSecurityException {
            if (provider.getProvider() == null) {
                throw new GeneralSecurityException("Нет криптосредства с поддержкой " + mechanism);
            }
            return provider.getProvider();
        }
    }
}
