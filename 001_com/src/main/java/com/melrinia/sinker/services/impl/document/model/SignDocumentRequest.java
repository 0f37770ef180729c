/*
 * A signature made on the page: sign, timestamp and key id. All three are kept as strings with no
 * parsing here. GroupSignDocumentRequest extends this with a document id.
 */
package com.melrinia.sinker.services.impl.document.model;

/**
 * Подпись документа, сделанная на странице: подпись (hex), время подписи и ключ.
 */
public class SignDocumentRequest {
    private String sign;
    private String timestamp;
    private String keyId;

    public String getSign() {
        return sign;
    }

    public String getTimestamp() {
        return timestamp;
    }

    public String getKeyId() {
        return keyId;
    }
}
