// Stand-in for the native signing library MELRINIASignerJni: GOST algorithm families it supports. Not the vendor's code.
package signerjni;

enum GostAlgorithm {
    GOST_2001("1.2.643.2.2.19", "1.2.643.2.2.19", "GOST R 34.10-2001", "1.2.643.2.2.9", "GOST R 34.11-94",
            "ECGOST3410", "GOST3411WITHECGOST3410", "GOST3411", "id-GostR3410-2001-CryptoPro-"),
    GOST_2012_256("1.2.643.7.1.1.3.2", "1.2.643.7.1.1.1.1", "GOST R 34.10-2012-256", "1.2.643.7.1.1.2.2", "GOST R 34.11-2012-256",
            "ECGOST3410-2012", "GOST3411-2012-256WITHECGOST3410-2012-256", "GOST3411-2012-256", "id-GostR3410-2012-256-CryptoPro-"),
    GOST_2012_512("1.2.643.7.1.1.3.3", "1.2.643.7.1.1.1.2", "GOST R 34.10-2012-512", "1.2.643.7.1.1.2.3", "GOST R 34.11-2012-512",
            "ECGOST3410-2012", "GOST3411-2012-512WITHECGOST3410-2012-512", "GOST3411-2012-512", "id-tc26-gost-3410-12-512-");

    final String signOid;
    final String publicKeyOid;
    final String name;
    final String digestOid;
    final String digestName;
    final String keyAlgorithm;
    final String signatureAlgorithm;
    final String digestAlgorithm;
    final String paramSetPrefix;

    GostAlgorithm(String signOid, String publicKeyOid, String name, String digestOid, String digestName,
                  String keyAlgorithm, String signatureAlgorithm, String digestAlgorithm, String paramSetPrefix) {
        this.signOid = signOid;
        this.publicKeyOid = publicKeyOid;
        this.name = name;
        this.digestOid = digestOid;
        this.digestName = digestName;
        this.keyAlgorithm = keyAlgorithm;
        this.signatureAlgorithm = signatureAlgorithm;
        this.digestAlgorithm = digestAlgorithm;
        this.paramSetPrefix = paramSetPrefix;
    }

    /** By the signature (or public key) algorithm OID. */
    static GostAlgorithm bySignOid(String oid) {
        for (GostAlgorithm a : values()) {
            if (a.signOid.equals(oid) || a.publicKeyOid.equals(oid)) {
                return a;
            }
        }
        throw new IllegalArgumentException("Алгоритм подписи " + oid + " не поддерживается");
    }

    /** By a parameter set name, as the program's own key store names the key's parameters. */
    static GostAlgorithm byParamSetName(String name) {
        for (GostAlgorithm a : values()) {
            if (name != null && name.startsWith(a.paramSetPrefix)) {
                return a;
            }
        }
        throw new IllegalArgumentException("Набор параметров " + name + " не поддерживается");
    }

    /** Parameter set OID for a parameter set name of this algorithm. */
    String paramOid(String paramSetName) {
        for (String oid : new String[] {"1.2.643.2.2.35.1", "1.2.643.2.2.35.2", "1.2.643.2.2.35.3", "1.2.643.2.2.36.0",
                "1.2.643.2.2.36.1", "1.2.643.7.1.2.1.2.1", "1.2.643.7.1.2.1.2.2", "1.2.643.7.1.2.1.2.3"}) {
            if ((this == GOST_2012_512) == oid.startsWith("1.2.643.7.1.2.1.2.") && paramSetName(oid).equals(paramSetName)) {
                return oid;
            }
        }
        throw new IllegalArgumentException("Набор параметров " + paramSetName + " не поддерживается");
    }

    static String digestAlgorithmByOid(String oid) {
        for (GostAlgorithm a : values()) {
            if (a.digestOid.equals(oid)) {
                return a.digestAlgorithm;
            }
        }
        throw new IllegalArgumentException("Алгоритм хэширования " + oid + " не поддерживается");
    }

    /** Curve name of the crypto provider for a parameter set OID. */
    String curveName(String paramOid) {
        String name = paramSetName(paramOid);
        return this == GOST_2012_512
                ? "Tc26-Gost-3410-12-512-" + name.substring(paramSetPrefix.length())
                : "GostR3410-2001-CryptoPro-" + name.substring(paramSetPrefix.length(), name.length() - "-ParamSet".length());
    }

    /** Parameter set name, e.g. id-GostR3410-2012-256-CryptoPro-A-ParamSet, for a parameter set OID. */
    String paramSetName(String paramOid) {
        String suffix;
        switch (paramOid) {
            case "1.2.643.2.2.35.1": suffix = "A"; break;
            case "1.2.643.2.2.35.2": suffix = "B"; break;
            case "1.2.643.2.2.35.3": suffix = "C"; break;
            case "1.2.643.2.2.36.0": suffix = "XchA"; break;
            case "1.2.643.2.2.36.1": suffix = "XchB"; break;
            case "1.2.643.7.1.2.1.2.1": suffix = "A"; break;
            case "1.2.643.7.1.2.1.2.2": suffix = "B"; break;
            case "1.2.643.7.1.2.1.2.3": suffix = "C"; break;
            default: throw new IllegalArgumentException("Набор параметров " + paramOid + " не поддерживается");
        }
        boolean tc26 = paramOid.startsWith("1.2.643.7.1.2.1.2.");
        if (tc26 != (this == GOST_2012_512)) {
            throw new IllegalArgumentException("Набор параметров " + paramOid + " не подходит для " + name);
        }
        return tc26 ? paramSetPrefix + "paramSet" + suffix : paramSetPrefix + suffix + "-ParamSet";
    }
}
