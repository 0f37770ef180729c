/*
 * Finds a stored operator key certificate by key id in the client database.
 */
package com.melrinia.sinker.util;

import com.melrinia.sinker.Handler;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.core.CertificateInfo;
import com.melrinia.sinker.dao.DaoFactory;
import com.melrinia.sinker.dao.IVelnovioDao;

import java.util.List;

/**
 * Сертификаты ключей ЭП сотрудников банка, полученные при синхронизации (CertificateInfo в БД клиента).
 */
public final class KeyCertificateUtils {

    private KeyCertificateUtils() {
    }

    /**
     * @return XML сертификата ключа или null, если сертификата с таким идентификатором нет
     */
    public static String getPublicOperatorKeyCertificate(String keyId) throws SinkerException {
        try {
            IVelnovioDao dao = (IVelnovioDao) DaoFactory.createDao(IVelnovioDao.class, Handler.getClientDatabase());
            // Every certificate is loaded and scanned in order; the first one with an equal keyId
            // wins, so later duplicates are never seen.
            List<CertificateInfo> certificates = dao.list(CertificateInfo.class);
            for (CertificateInfo certificate : certificates) {
                if (keyId.equals(certificate.keyId)) {
                    return certificate.cert;
                }
            }
            return null;
        } catch (Exception e) {
            // Any failure, whether in the DAO or in the lookup, is reported as one SinkerException
            // that names the key id and keeps the cause.
            throw new SinkerException(4, Messages.get("CanNotLoadKeyCertificate", keyId), e);
        }
    }
}
