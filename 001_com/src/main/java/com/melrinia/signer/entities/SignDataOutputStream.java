/*
 * Feeds written bytes into a digest held by its own session, whose algorithm follows the given
 * key's crypto type and digest algorithm name. The digest is finalized once and cached, by
 * getDigest or by close, and close then ends the session.
 */
package com.melrinia.signer.entities;

import com.melrinia.signer.MelriniaSigner;
import com.melrinia.signer.MelriniaSignerSession;

import java.io.OutputStream;

/**
 * Stream that computes digest of written data.
 * The digest is used by CmsSign function.
 */
public class SignDataOutputStream extends OutputStream {
    private final MelriniaSignerSession session;
    private byte[] digest;

    public SignDataOutputStream(KeyInfo keyInfo) {
        session = MelriniaSigner.getInstance().openSession();
        try {
            session.initDigest(keyInfo.getCryptoType(), DigestAlgorithm.getByAlgName(keyInfo.getDigestAlgorithmName()));
        } catch (Exception ex) {
            //при ошибке инициализации дайджеста нужно закрыть сессию
            session.close();
            // Rethrown unchanged after closing, so a failed constructor leaves no session open.
            throw ex;
        }
    }

    @Override
    public void write(int b) {
        write(new byte[]{(byte) b});
    }

    @Override
    public void write(byte[] b) {
        session.updateDigest(b);
    }


    @Override
    public void write(byte[] b, int off, int len) {
        // The slice is copied because updateDigest takes a whole array; e.g. off 2 and len 3 pass
        // b[2] to b[4].
        final byte[] buff = new byte[len];
        System.arraycopy(b, off, buff, 0, len);
        write(buff);
    }

    @Override
    public void close() {
        //дайджест финализируется один раз, ошибки финализации игнорируются
        try {
            if (digest == null) {
                digest = session.finalizeDigest();
            }
        } catch (Exception ignored) {
        }
        session.close();
    }

    byte[] getDigest() {
        return digest != null ? digest : (digest = session.finalizeDigest());
    }
}
