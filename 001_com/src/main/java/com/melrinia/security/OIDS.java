/*
 * Builds static lookup tables once, at class load. One maps algorithm names to OIDs. The other
 * maps parameter-set names to Params, each holding the set OID, the algorithm OID, the provider
 * curve name and the sign, key-generation and digest mechanisms. CryptoEngine looks up each
 * entry's stored paramsName here to choose engines and curves. add derives the mechanisms from the
 * algorithm OID, and add94 fixes them for the 94 algorithm. Both also add the set name to the
 * name-to-OID map used by getOID and getName.
 */
package com.melrinia.security;

import com.melrinia.security.gost.Mechanism;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Справочник OID алгоритмов ГОСТ и наборов параметров по именам.
 */
public final class OIDS {

    public static final String GOST_R3410_94 = "1.2.643.2.2.20";
    public static final String GOST_R3410_2001 = "1.2.643.2.2.19";
    public static final String GOST_R3410_2012_256 = "1.2.643.7.1.1.1.1";
    public static final String GOST_R3410_2012_512 = "1.2.643.7.1.1.1.2";
    public static final String GOST_R3411_94 = "1.2.643.2.2.9";
    public static final String GOST_R3411_2012_256 = "1.2.643.7.1.1.2.2";
    public static final String GOST_R3411_2012_512 = "1.2.643.7.1.1.2.3";

    /**
     * Insertion-ordered, so getName returns the first name registered for an OID.
     */
    private static final Map<String, String> OID_BY_NAME = new LinkedHashMap<>();
    /**
     * Keyed by parameter-set name, which is the string saved as params in each key store entry; an
     * entry whose name is missing here cannot be selected.
     */
    private static final Map<String, Params> PARAMS_BY_NAME = new LinkedHashMap<>();

    static {
        // Algorithm names are entered first, so an algorithm OID maps back to its algorithm name
        // before any parameter set.
        OID_BY_NAME.put("GOST R 34.10-94", GOST_R3410_94);
        OID_BY_NAME.put("GOST R 34.10-2001", GOST_R3410_2001);
        OID_BY_NAME.put("GOST R 34.10-2012-256", GOST_R3410_2012_256);
        OID_BY_NAME.put("GOST R 34.10-2012-512", GOST_R3410_2012_512);
        OID_BY_NAME.put("GOST R 34.11-94", GOST_R3411_94);
        OID_BY_NAME.put("GOST R 34.11-2012-256", GOST_R3411_2012_256);
        OID_BY_NAME.put("GOST R 34.11-2012-512", GOST_R3411_2012_512);

        add94("id-GostR3410-94-CryptoPro-A-ParamSet", "1.2.643.2.2.32.2");
        add94("id-GostR3410-94-CryptoPro-B-ParamSet", "1.2.643.2.2.32.3");
        add94("id-GostR3410-94-CryptoPro-C-ParamSet", "1.2.643.2.2.32.4");
        add("id-GostR3410-2001-CryptoPro-A-ParamSet", "1.2.643.2.2.35.1", GOST_R3410_2001, "GostR3410-2001-CryptoPro-A");
        add("id-GostR3410-2001-CryptoPro-B-ParamSet", "1.2.643.2.2.35.2", GOST_R3410_2001, "GostR3410-2001-CryptoPro-B");
        add("id-GostR3410-2001-CryptoPro-C-ParamSet", "1.2.643.2.2.35.3", GOST_R3410_2001, "GostR3410-2001-CryptoPro-C");
        add("id-GostR3410-2001-CryptoPro-XchA-ParamSet", "1.2.643.2.2.36.0", GOST_R3410_2001, "GostR3410-2001-CryptoPro-XchA");
        add("id-GostR3410-2001-CryptoPro-XchB-ParamSet", "1.2.643.2.2.36.1", GOST_R3410_2001, "GostR3410-2001-CryptoPro-XchB");
        // These 2012-256 sets reuse the OIDs and curve names of the matching 2001 sets and differ
        // only in algorithm OID and mechanisms. getName on such an OID therefore returns the 2001
        // set name, which was registered earlier.
        add("id-GostR3410-2012-256-CryptoPro-A-ParamSet", "1.2.643.2.2.35.1", GOST_R3410_2012_256, "GostR3410-2001-CryptoPro-A");
        add("id-GostR3410-2012-256-CryptoPro-B-ParamSet", "1.2.643.2.2.35.2", GOST_R3410_2012_256, "GostR3410-2001-CryptoPro-B");
        add("id-GostR3410-2012-256-CryptoPro-C-ParamSet", "1.2.643.2.2.35.3", GOST_R3410_2012_256, "GostR3410-2001-CryptoPro-C");
        add("id-GostR3410-2012-256-CryptoPro-XchA-ParamSet", "1.2.643.2.2.36.0", GOST_R3410_2012_256, "GostR3410-2001-CryptoPro-XchA");
        add("id-GostR3410-2012-256-CryptoPro-XchB-ParamSet", "1.2.643.2.2.36.1", GOST_R3410_2012_256, "GostR3410-2001-CryptoPro-XchB");
        add("id-tc26-gost-3410-12-256-paramSetA", "1.2.643.7.1.2.1.1.1", GOST_R3410_2012_256, "Tc26-Gost-3410-12-256-paramSetA");
        add("id-tc26-gost-3410-12-512-paramSetA", "1.2.643.7.1.2.1.2.1", GOST_R3410_2012_512, "Tc26-Gost-3410-12-512-paramSetA");
        add("id-tc26-gost-3410-12-512-paramSetB", "1.2.643.7.1.2.1.2.2", GOST_R3410_2012_512, "Tc26-Gost-3410-12-512-paramSetB");
        add("id-tc26-gost-3410-12-512-paramSetC", "1.2.643.7.1.2.1.2.3", GOST_R3410_2012_512, "Tc26-Gost-3410-12-512-paramSetC");
    }

    private OIDS() {
    }

    private static void add(String name, String oid, String algorithmOid, String curveName) {
        Mechanism sign;
        Mechanism digest;
        Mechanism keygen;
        // Any algorithm OID other than 2001 or 2012-256 falls through to the 512-bit mechanisms.
        if (GOST_R3410_2001.equals(algorithmOid)) {
            sign = Mechanism.SIGN_2001;
            // 2001 sets are paired with the 1994 digest mechanism.
            digest = Mechanism.DIGEST_1994;
            keygen = Mechanism.KEYGEN_2001;
        } else if (GOST_R3410_2012_256.equals(algorithmOid)) {
            sign = Mechanism.SIGN_2012_256;
            digest = Mechanism.DIGEST_2012_256;
            keygen = Mechanism.KEYGEN_2012;
        } else {
            sign = Mechanism.SIGN_2012_512;
            digest = Mechanism.DIGEST_2012_512;
            keygen = Mechanism.KEYGEN_2012;
        }
        PARAMS_BY_NAME.put(name, new Params(name, oid, algorithmOid, curveName, sign, keygen, digest));
        // putIfAbsent keeps an existing mapping for the same name, so an earlier entry is never
        // overwritten.
        OID_BY_NAME.putIfAbsent(name, oid);
    }

    private static void add94(String name, String oid) {
        // 94 sets have a null curve name.
        PARAMS_BY_NAME.put(name, new Params(name, oid, GOST_R3410_94, null,
                Mechanism.SIGN_94, Mechanism.KEYGEN_94, Mechanism.DIGEST_1994));
        OID_BY_NAME.putIfAbsent(name, oid);
    }

    /**
     * Набор параметров по имени; неизвестное имя дает IllegalArgumentException.
     */
    public static Params getParamsByName(String name) {
        Params params = PARAMS_BY_NAME.get(name);
        if (params == null) {
            // Unlike getOID and getName, an unknown or null name is an error here rather than a
            // null result.
            throw new IllegalArgumentException("Неизвестный набор параметров: " + name);
        }
        return params;
    }

    /**
     * OID по имени алгоритма или набора параметров; null для неизвестного имени.
     */
    public static String getOID(String name) {
        return name == null ? null : OID_BY_NAME.get(name);
    }

    /**
     * Имя по OID алгоритма; null для неизвестного OID.
     */
    public static String getName(String oid) {
        // Linear scan of all names; where names share an OID, the first in insertion order wins.
        for (Map.Entry<String, String> e : OID_BY_NAME.entrySet()) {
            if (e.getValue().equals(oid)) {
                return e.getKey();
            }
        }
        return null;
    }

    /**
     * Параметры ключа ГОСТ Р 34.10: набор параметров, алгоритм и механизмы подписи, генерации и хэширования.
     */
    public static final class Params {
        private final String name;
        private final String oid;
        private final String algorithmOid;
        /**
         * Null for the 94 parameter sets.
         */
        private final String curveName;
        private final Mechanism signMechanism;
        private final Mechanism keyGenMechanism;
        private final Mechanism digestMechanism;

        Params(String name, String oid, String algorithmOid, String curveName,
               Mechanism signMechanism, Mechanism keyGenMechanism, Mechanism digestMechanism) {
            this.name = name;
            this.oid = oid;
            this.algorithmOid = algorithmOid;
            this.curveName = curveName;
            this.signMechanism = signMechanism;
            this.keyGenMechanism = keyGenMechanism;
            this.digestMechanism = digestMechanism;
        }

        public String getName() {
            return name;
        }

        public String getOID() {
            return oid;
        }

        public String getAlgorithmOID() {
            return algorithmOid;
        }

        /** Имя кривой в терминах провайдера. */
        public String getCurveName() {
            return curveName;
        }

        public Mechanism getSignMechanism() {
            return signMechanism;
        }

        public Mechanism getKeyGenMechanism() {
            return keyGenMechanism;
        }

        public Mechanism getDigestMechanism() {
            return digestMechanism;
        }

        @Override
        public String toString() {
            // Returns the set name, the same string that getParamsByName accepts.
            return name;
        }
    }
}
