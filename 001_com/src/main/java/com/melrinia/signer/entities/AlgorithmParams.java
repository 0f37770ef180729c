/*
 * Lists the supported GOST R 34.10 signature parameter sets, each tying a parameter-set name to a
 * signature algorithm OID, a parameter-set OID and an algorithm name. The session's createNewKey
 * passes getSignAlgorithmOid and getOid to the native layer, and getByName turns a parameter-set
 * name back into a constant.
 */
package com.melrinia.signer.entities;

public enum AlgorithmParams {
    CRYPTOPRO_2001_A("id-GostR3410-2001-CryptoPro-A-ParamSet", "1.2.643.2.2.19", "1.2.643.2.2.35.1", "GOST R 34.10-2001"),
    CRYPTOPRO_2001_B("id-GostR3410-2001-CryptoPro-B-ParamSet", "1.2.643.2.2.19", "1.2.643.2.2.35.2", "GOST R 34.10-2001"),
    CRYPTOPRO_2001_C("id-GostR3410-2001-CryptoPro-C-ParamSet", "1.2.643.2.2.19", "1.2.643.2.2.35.3", "GOST R 34.10-2001"),
    CRYPTOPRO_2001_XCHA("id-GostR3410-2001-CryptoPro-XchA-ParamSet", "1.2.643.2.2.19", "1.2.643.2.2.36.0", "GOST R 34.10-2001"),
    CRYPTOPRO_2001_XCHB("id-GostR3410-2001-CryptoPro-XchB-ParamSet", "1.2.643.2.2.19", "1.2.643.2.2.36.1", "GOST R 34.10-2001"),
    CRYPTOPRO_2012_256_A("id-GostR3410-2012-256-CryptoPro-A-ParamSet", "1.2.643.7.1.1.3.2", "1.2.643.2.2.35.1", "GOST R 34.10-2012-256"),
    CRYPTOPRO_2012_256_B("id-GostR3410-2012-256-CryptoPro-B-ParamSet", "1.2.643.7.1.1.3.2", "1.2.643.2.2.35.2", "GOST R 34.10-2012-256"),
    CRYPTOPRO_2012_256_C("id-GostR3410-2012-256-CryptoPro-C-ParamSet", "1.2.643.7.1.1.3.2", "1.2.643.2.2.35.3", "GOST R 34.10-2012-256"),
    CRYPTOPRO_2012_256_XCHA("id-GostR3410-2012-256-CryptoPro-XchA-ParamSet", "1.2.643.7.1.1.3.2", "1.2.643.2.2.36.0", "GOST R 34.10-2012-256"),
    CRYPTOPRO_2012_256_XCHB("id-GostR3410-2012-256-CryptoPro-XchB-ParamSet", "1.2.643.7.1.1.3.2", "1.2.643.2.2.36.1", "GOST R 34.10-2012-256"),
    TC26_2012_512_A("id-tc26-gost-3410-12-512-paramSetA", "1.2.643.7.1.1.3.3", "1.2.643.7.1.2.1.2.1", "GOST R 34.10-2012-512"),
    TC26_2012_512_B("id-tc26-gost-3410-12-512-paramSetB", "1.2.643.7.1.1.3.3", "1.2.643.7.1.2.1.2.2", "GOST R 34.10-2012-512");


    private final String name;
    private final String oid;
    private final String signAlgorithmOid;
    private final String algName;

    /**
     * Argument order differs from field order: the second argument is the signature algorithm OID
     * and the third the parameter-set OID, so the second column is the same for every constant of
     * one algorithm.
     */
    AlgorithmParams(String name, String signAlgorithmOid, String oid, String algName) {
        this.name = name;
        this.signAlgorithmOid = signAlgorithmOid;
        this.oid = oid;
        this.algName = algName;
    }

    public String getName() {
        return name;
    }

    /**
     * Parameter-set OID; constants of different algorithms can share one, e.g. CRYPTOPRO_2001_A
     * and CRYPTOPRO_2012_256_A.
     */
    public String getOid() {
        return oid;
    }

    public String getSignAlgorithmOid() {
        return signAlgorithmOid;
    }

    public String getAlgName() {
        return algName;
    }

    public static AlgorithmParams getByName(String name) {
        // The four exchange names are matched before the general lookup and resolve to the A or C
        // constant of the same algorithm, so getByName never returns an XCHA or XCHB constant;
        // e.g. id-GostR3410-2012-256-CryptoPro-XchB-ParamSet gives CRYPTOPRO_2012_256_C. A null
        // name throws NullPointerException from the switch.
        switch (name) {
            case "id-GostR3410-2001-CryptoPro-XchA-ParamSet":
                return CRYPTOPRO_2001_A;
            case "id-GostR3410-2001-CryptoPro-XchB-ParamSet":
                return CRYPTOPRO_2001_C;
            case "id-GostR3410-2012-256-CryptoPro-XchA-ParamSet":
                return CRYPTOPRO_2012_256_A;
            case "id-GostR3410-2012-256-CryptoPro-XchB-ParamSet":
                return CRYPTOPRO_2012_256_C;
            default:
                for (AlgorithmParams ap : AlgorithmParams.values()) {
                    if (ap.getName().equals(name))
                        return ap;
                }
                // Any other name without an exact, case-sensitive match is rejected here.
                throw new IllegalArgumentException("Набор параметров алгоритма \"" + name + "\" не поддерживается");
        }
    }

}
