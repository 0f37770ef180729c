// Stand-in for the native signing library MELRINIASignerJni: DER encoding of a CMS SignedData
// (RFC 5652) with signed attributes. Not the vendor's code.
package signerjni;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Signature;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

final class Cms {

    private static final String SIGNED_DATA = "1.2.840.113549.1.7.2";
    private static final String DATA = "1.2.840.113549.1.7.1";
    private static final String CONTENT_TYPE = "1.2.840.113549.1.9.3";
    private static final String MESSAGE_DIGEST = "1.2.840.113549.1.9.4";
    private static final String SIGNING_TIME = "1.2.840.113549.1.9.5";

    private Cms() {
    }

    static byte[] signedData(FileKeystore.Key key, PrivateKey privateKey, byte[] hash, byte[] content, Object[] attributes) throws Exception {
        List<byte[]> attrs = new ArrayList<>();
        attrs.add(attribute(CONTENT_TYPE, oid(DATA)));
        attrs.add(attribute(SIGNING_TIME, utcTime(new Date())));
        attrs.add(attribute(MESSAGE_DIGEST, tlv(0x04, hash)));
        if (attributes != null) {
            for (Object a : attributes) {
                int tag = (Integer) SignerDevice.property(a, "getAsn1Tag");
                byte[] value = ((String) SignerDevice.property(a, "getValue")).getBytes(StandardCharsets.UTF_8);
                attrs.add(attribute((String) SignerDevice.property(a, "getOid"), tlv(tag, value)));
            }
        }
        byte[] signedAttrs = setOf(attrs);

        Signature s = Signature.getInstance(key.algorithm.signatureAlgorithm, SignerDevice.PROVIDER);
        s.initSign(privateKey);
        s.update(signedAttrs);
        byte[] signature = s.sign();

        byte[] digestAlg = tlv(0x30, oid(key.algorithm.digestOid));
        byte[] keyId = MessageDigest.getInstance("SHA-1").digest(key.publicKey);
        byte[] signerInfo = tlv(0x30,
                integer(3),
                tlv(0x80, keyId),
                digestAlg,
                retag(signedAttrs, 0xA0),
                tlv(0x30, oid(key.algorithm.publicKeyOid)),
                tlv(0x04, signature));
        byte[] encap = content == null
                ? tlv(0x30, oid(DATA))
                : tlv(0x30, oid(DATA), tlv(0xA0, tlv(0x04, content)));
        byte[] signedData = tlv(0x30,
                integer(3),
                tlv(0x31, digestAlg),
                encap,
                tlv(0x31, signerInfo));
        return tlv(0x30, oid(SIGNED_DATA), tlv(0xA0, signedData));
    }

    private static byte[] attribute(String oid, byte[] value) {
        return tlv(0x30, oid(oid), tlv(0x31, value));
    }

    /** DER SET OF: elements sorted by their encodings. */
    private static byte[] setOf(List<byte[]> items) {
        items.sort(Arrays::compareUnsigned);
        return tlv(0x31, items.toArray(new byte[0][]));
    }

    private static byte[] retag(byte[] der, int tag) {
        byte[] copy = der.clone();
        copy[0] = (byte) tag;
        return copy;
    }

    static byte[] tlv(int tag, byte[]... parts) {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        for (byte[] p : parts) {
            body.write(p, 0, p.length);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(tag);
        int len = body.size();
        if (len < 0x80) {
            out.write(len);
        } else {
            byte[] l = BigInteger.valueOf(len).toByteArray();
            int off = l[0] == 0 ? 1 : 0;
            out.write(0x80 | (l.length - off));
            out.write(l, off, l.length - off);
        }
        out.write(body.toByteArray(), 0, body.size());
        return out.toByteArray();
    }

    static byte[] oid(String oid) {
        String[] arcs = oid.split("\\.");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(Integer.parseInt(arcs[0]) * 40 + Integer.parseInt(arcs[1]));
        for (int i = 2; i < arcs.length; i++) {
            long v = Long.parseLong(arcs[i]);
            int shift = 63 - Long.numberOfLeadingZeros(v | 1);
            for (int bits = shift / 7 * 7; bits > 0; bits -= 7) {
                out.write((int) ((v >>> bits) & 0x7F) | 0x80);
            }
            out.write((int) (v & 0x7F));
        }
        return tlv(0x06, out.toByteArray());
    }

    private static byte[] integer(long v) {
        return tlv(0x02, BigInteger.valueOf(v).toByteArray());
    }

    private static byte[] utcTime(Date date) {
        SimpleDateFormat f = new SimpleDateFormat("yyMMddHHmmss'Z'");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return tlv(0x17, f.format(date).getBytes(StandardCharsets.US_ASCII));
    }
}
