// Stand-in for the bank's server (a server that can't be had): checks the client's CMS signatures
// (GOST R 34.10-2001/2012) with the public keys it registered. Bouncy Castle is loaded by name at run
// time as the JCA provider "BC"; the CMS structure is read here (BER). Not the bank's code.
package bankserver;

import java.io.ByteArrayOutputStream;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

final class Signatures {

    private static final String PROVIDER = "BC";

    private Signatures() {
    }

    static void ensureProvider() {
        if (Security.getProvider(PROVIDER) == null) {
            try {
                Security.addProvider((Provider) Class.forName("org.bouncycastle.jce.provider.BouncyCastleProvider")
                        .getDeclaredConstructor().newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("Bouncy Castle (bcprov-jdk18on) нет на classpath сервера", e);
            }
        }
    }

    /** Public key from its SubjectPublicKeyInfo (the "encoded" of the registration). */
    static PublicKey publicKey(byte[] spki) throws Exception {
        ensureProvider();
        Asn1 info = Asn1.parse(spki);
        String oid = info.child(0).child(0).oid();
        String alg = "1.2.643.2.2.19".equals(oid) ? "ECGOST3410" : "ECGOST3410-2012";
        return KeyFactory.getInstance(alg, PROVIDER).generatePublic(new X509EncodedKeySpec(spki));
    }

    /** Key algorithm OID of a SubjectPublicKeyInfo. */
    static String keyOid(byte[] spki) {
        return Asn1.parse(spki).child(0).child(0).oid();
    }

    /**
     * Checks a CMS SignedData (attached, or detached over one of the candidate contents) with the key.
     *
     * @return null when the signature holds, otherwise the reason
     */
    static String verifyCms(byte[] cms, PublicKey key, byte[]... detachedCandidates) {
        try {
            ensureProvider();
            Asn1 contentInfo = Asn1.parse(cms);
            if (!"1.2.840.113549.1.7.2".equals(contentInfo.child(0).oid())) {
                return "не CMS SignedData";
            }
            Asn1 signedData = contentInfo.child(1).child(0);
            Asn1 encap = signedData.child(2);
            byte[] attached = encap.children.size() > 1 ? encap.child(1).child(0).octets() : null;
            Asn1 signerInfos = signedData.children.get(signedData.children.size() - 1);
            List<byte[]> contents = new ArrayList<>();
            if (attached != null) {
                contents.add(attached);
            } else {
                contents.addAll(Arrays.asList(detachedCandidates));
            }
            String reason = "подпись не найдена";
            for (Asn1 signer : signerInfos.children) {
                for (byte[] content : contents) {
                    reason = verifySigner(signer, key, content);
                    if (reason == null) {
                        return null;
                    }
                }
            }
            return reason;
        } catch (Exception e) {
            return "ошибка разбора подписи: " + e.getMessage();
        }
    }

    /** A bare GOST signature (not CMS) over data. */
    static boolean verifyRaw(byte[] signature, PublicKey key, byte[] data, String keyOid) {
        try {
            Signature s = Signature.getInstance(signatureAlgorithm(defaultDigestOid(keyOid)), PROVIDER);
            s.initVerify(key);
            s.update(data);
            return s.verify(signature);
        } catch (Exception e) {
            return false;
        }
    }

    private static String verifySigner(Asn1 signer, PublicKey key, byte[] content) throws Exception {
        String digestOid = signer.child(2).child(0).oid();
        Asn1 signedAttrs = null;
        Asn1 signature = null;
        for (Asn1 part : signer.children.subList(3, signer.children.size())) {
            if (part.tag == 0xA0) {
                signedAttrs = part;
            } else if (part.tag == 0x04) {
                signature = part;
            }
        }
        if (signature == null) {
            return "нет значения подписи";
        }
        byte[] signedBytes = content;
        if (signedAttrs != null) {
            byte[] digest = MessageDigest.getInstance(digestAlgorithm(digestOid), PROVIDER).digest(content);
            byte[] messageDigest = null;
            ByteArrayOutputStream set = new ByteArrayOutputStream();
            for (Asn1 attr : signedAttrs.children) {
                set.write(attr.raw);
                if ("1.2.840.113549.1.9.4".equals(attr.child(0).oid())) {
                    messageDigest = attr.child(1).child(0).octets();
                }
            }
            if (messageDigest == null || !MessageDigest.isEqual(messageDigest, digest)) {
                return "хэш подписанных данных не совпадает";
            }
            signedBytes = Asn1.tlv(0x31, set.toByteArray());
        }
        Signature s = Signature.getInstance(signatureAlgorithm(digestOid), PROVIDER);
        s.initVerify(key);
        s.update(signedBytes);
        return s.verify(signature.octets()) ? null : "подпись неверна";
    }

    private static String defaultDigestOid(String keyOid) {
        switch (keyOid) {
            case "1.2.643.7.1.1.1.1": return "1.2.643.7.1.1.2.2";
            case "1.2.643.7.1.1.1.2": return "1.2.643.7.1.1.2.3";
            default: return "1.2.643.2.2.9";
        }
    }

    private static String digestAlgorithm(String digestOid) {
        switch (digestOid) {
            case "1.2.643.7.1.1.2.2": return "GOST3411-2012-256";
            case "1.2.643.7.1.1.2.3": return "GOST3411-2012-512";
            case "1.2.643.2.2.9": return "GOST3411";
            default: throw new IllegalArgumentException("Алгоритм хэширования " + digestOid + " не поддерживается");
        }
    }

    private static String signatureAlgorithm(String digestOid) {
        switch (digestOid) {
            case "1.2.643.7.1.1.2.2": return "GOST3411-2012-256WITHECGOST3410-2012-256";
            case "1.2.643.7.1.1.2.3": return "GOST3411-2012-512WITHECGOST3410-2012-512";
            case "1.2.643.2.2.9": return "GOST3411WITHECGOST3410";
            default: throw new IllegalArgumentException("Алгоритм хэширования " + digestOid + " не поддерживается");
        }
    }

    /** A BER element: tag, its whole encoding and, when constructed, its children. */
    static final class Asn1 {
        int tag;
        byte[] raw;
        byte[] content;
        final List<Asn1> children = new ArrayList<>();

        static Asn1 parse(byte[] data) {
            int[] pos = {0};
            return read(data, pos);
        }

        private static Asn1 read(byte[] d, int[] pos) {
            int start = pos[0];
            Asn1 a = new Asn1();
            a.tag = d[pos[0]++] & 0xFF;
            if ((a.tag & 0x1F) == 0x1F) {
                throw new IllegalArgumentException("многобайтовые теги не поддерживаются");
            }
            int len = d[pos[0]++] & 0xFF;
            boolean constructed = (a.tag & 0x20) != 0;
            if (len == 0x80) {
                while (!(d[pos[0]] == 0 && d[pos[0] + 1] == 0)) {
                    a.children.add(read(d, pos));
                }
                pos[0] += 2;
                ByteArrayOutputStream c = new ByteArrayOutputStream();
                for (Asn1 ch : a.children) {
                    c.writeBytes(ch.raw);
                }
                a.content = c.toByteArray();
            } else {
                if (len > 0x80) {
                    int n = len & 0x7F;
                    len = 0;
                    for (int i = 0; i < n; i++) {
                        len = (len << 8) | (d[pos[0]++] & 0xFF);
                    }
                }
                a.content = Arrays.copyOfRange(d, pos[0], pos[0] + len);
                int end = pos[0] + len;
                if (constructed) {
                    while (pos[0] < end) {
                        a.children.add(read(d, pos));
                    }
                }
                pos[0] = end;
            }
            a.raw = Arrays.copyOfRange(d, start, pos[0]);
            return a;
        }

        Asn1 child(int i) {
            return children.get(i);
        }

        /** OCTET STRING value, joined from the pieces of a constructed one. */
        byte[] octets() {
            if ((tag & 0x20) == 0) {
                return content;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            for (Asn1 c : children) {
                out.writeBytes(c.octets());
            }
            return out.toByteArray();
        }

        String oid() {
            StringBuilder sb = new StringBuilder();
            long v = 0;
            for (int i = 0; i < content.length; i++) {
                v = (v << 7) | (content[i] & 0x7F);
                if ((content[i] & 0x80) == 0) {
                    if (sb.length() == 0) {
                        sb.append(v < 80 ? v / 40 : 2).append('.').append(v < 80 ? v % 40 : v - 80);
                    } else {
                        sb.append('.').append(v);
                    }
                    v = 0;
                }
            }
            return sb.toString();
        }

        static byte[] tlv(int tag, byte[] value) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            out.write(tag);
            int len = value.length;
            if (len < 0x80) {
                out.write(len);
            } else if (len < 0x100) {
                out.write(0x81);
                out.write(len);
            } else if (len < 0x10000) {
                out.write(0x82);
                out.write(len >> 8);
                out.write(len);
            } else {
                out.write(0x83);
                out.write(len >> 16);
                out.write(len >> 8);
                out.write(len);
            }
            out.writeBytes(value);
            return out.toByteArray();
        }
    }
}
