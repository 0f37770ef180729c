/*
 * Immutable triple describing one signed PKCS#9 attribute: its OID, the ASN.1 tag under which the
 * value is encoded, and the value as a string. Nothing here checks that the tag fits the value.
 */
package com.melrinia.signer.entities;

/**
 * Подписываемый атрибут PKCS#9: OID, тег ASN.1 значения (например, 12 - UTF8String) и значение.
 */
public class Pkcs9Attribute {
    private final String oid;
    private final int asn1Tag;
    private final String value;

    public Pkcs9Attribute(String oid, int asn1Tag, String value) {
        this.oid = oid;
        this.asn1Tag = asn1Tag;
        this.value = value;
    }

    public String getOid() {
        return oid;
    }

    public int getAsn1Tag() {
        return asn1Tag;
    }

    public String getValue() {
        return value;
    }
}
