/*
 * Adds the document id to the inherited sign, timestamp and key, so each request names the
 * document it signs.
 */
package com.melrinia.sinker.services.impl.document.model;

/**
 * Подпись одного документа из группы.
 */
public class GroupSignDocumentRequest extends SignDocumentRequest {
    private long docId;

    public long getDocId() {
        return docId;
    }
}
