/*
 * Keeps a registry of contexts, each holding a server's RSA public key, under a host:port key.
 * open runs a one-message handshake: 64 random bytes are encrypted with that key and sent after a
 * length prefix. The same bytes are then split into an AES key and two counter IVs, one for each
 * direction. Contexts are registered with putContext before IBTPConnection looks them up by host
 * and port.
 */
package com.melrinia.net.gsl;

import com.melrinia.security.rsa.RSAPublic;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Защищенный канал с сервером банка: клиент создает сеансовый ключ AES, передает его зашифрованным
 * открытым ключом RSA банка, после чего поток в каждую сторону шифруется AES/CTR.
 * Контексты хранятся по адресу host:port.
 */
public class GSLContext {

    /**
     * Keys are host + ":" + port, so "bank" and 443 give "bank:443". The host string is used as
     * given, so a name and its IP address are separate entries.
     */
    private static final Map<String, GSLContext> CONTEXTS = new ConcurrentHashMap<>();

    private final RSAPublic serverKey;

    private GSLContext(RSAPublic serverKey) {
        this.serverKey = serverKey;
    }

    public static GSLContext createContext(RSAPublic serverKey) {
        return new GSLContext(serverKey);
    }

    public static void putContext(String host, int port, GSLContext context) {
        // Null removes the entry, because a ConcurrentHashMap cannot store null values.
        if (context == null) {
            CONTEXTS.remove(host + ":" + port);
        } else {
            CONTEXTS.put(host + ":" + port, context);
        }
    }

    public static GSLContext getContext(String host, int port) {
        return CONTEXTS.get(host + ":" + port);
    }

    /**
     * Открывает защищенный канал поверх потоков соединения.
     *
     * @return поток чтения и поток записи канала
     */
    public Channel open(InputStream in, OutputStream out) throws IOException {
        try {
            // Bytes 0-31 become the AES-256 key, 32-47 the IV for sending, and 48-63 the IV for
            // receiving.
            byte[] secret = new byte[64];
            new SecureRandom().nextBytes(secret);
            Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
            rsa.init(Cipher.ENCRYPT_MODE, serverKey.toPublicKey());
            // With PKCS#1 v1.5 padding, a 64-byte secret fits only if the server key's modulus is
            // at least 75 bytes long.
            byte[] wrapped = rsa.doFinal(secret);
            DataOutputStream handshake = new DataOutputStream(out);
            // The length prefix lets the peer read exactly the wrapped key before encrypted
            // traffic begins.
            handshake.writeInt(wrapped.length);
            handshake.write(wrapped);
            // Flushed before the cipher streams exist, so the handshake is written out ahead of
            // any encrypted data.
            handshake.flush();
            SecretKeySpec key = new SecretKeySpec(secret, 0, 32, "AES");
            Cipher enc = Cipher.getInstance("AES/CTR/NoPadding");
            // The directions use different IVs, so the shared key never runs the same counter
            // stream both ways. The peer has to encrypt with 48-63 and decrypt with 32-47.
            enc.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(secret, 32, 16));
            Cipher dec = Cipher.getInstance("AES/CTR/NoPadding");
            dec.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(secret, 48, 16));
            // CTR adds no padding, so each plaintext byte maps to one byte on the wire and the
            // framing written above it carries over unchanged.
            return new Channel(new CipherInputStream(in, dec), new CipherOutputStream(out, enc));
        } catch (GeneralSecurityException e) {
            // Security errors are rethrown as IOException, so IBTPConnection.connect closes the
            // socket through its usual IOException path.
            throw new IOException("Ошибка установки защищенного соединения: " + e.getMessage(), e);
        }
    }

    /** Потоки защищенного канала. */
    public static final class Channel {
        public final InputStream in;
        public final OutputStream out;

        Channel(InputStream in, OutputStream out) {
            this.in = in;
            this.out = out;
        }
    }
}
