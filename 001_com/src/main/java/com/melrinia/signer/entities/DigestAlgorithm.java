/*
 * Maps the GOST hash algorithms to their OIDs, which the session's initDigest passes to the native
 * layer.
 */
package com.melrinia.signer.entities;

public enum DigestAlgorithm {
    GOST_R_34_11_1994("1.2.643.2.2.9"),
    GOST_R_34_11_2012_256("1.2.643.7.1.1.2.2"),
    GOST_R_34_11_2012_512("1.2.643.7.1.1.2.3");

    private String oid;

    DigestAlgorithm(String oid) {
        this.oid = oid;
    }

    /**
     * Accepts a signature, hash or combined signature/hash name and picks the hash of matching
     * strength, e.g. GOST R 34.10-2012-512 gives GOST_R_34_11_2012_512; matching is exact, other
     * names throw IllegalArgumentException, and null throws NullPointerException.
     */
    public static DigestAlgorithm getByAlgName(String algName) {
        switch (algName) {
            case "GOST R 34.10-2001/GOST R 34.11-94":
            case "GOST R 34.10-2001":
            case "GOST R 34.11-94":
            case "GOST ECR 3410":
                return GOST_R_34_11_1994;
            case "GOST R 34.10-2012-256/GOST R 34.11-2012-256":
            case "GOST R 34.10-2012-256":
            case "GOST R 34.11-2012-256":
                return GOST_R_34_11_2012_256;
            case "GOST R 34.10-2012-512/GOST R 34.11-2012-512":
            case "GOST R 34.10-2012-512":
            case "GOST R 34.11-2012-512":
                return GOST_R_34_11_2012_512;
            default:
                throw new IllegalArgumentException("Unsupported alg name: " + algName);
        }
    }

    public String getOid() {
        return oid;
    }
}
