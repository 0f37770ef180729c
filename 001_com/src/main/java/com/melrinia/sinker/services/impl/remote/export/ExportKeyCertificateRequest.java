/*
 * Body of a key-certificate export request; its only field may be null or empty.
 */
package com.melrinia.sinker.services.impl.remote.export;

/**
 * Экспорт сертификата ключа keyId (без номера - ключа, которым выполнен вход).
 */
public class ExportKeyCertificateRequest {

    private String keyId;

    public String getKeyId() {
        return keyId;
    }
}
