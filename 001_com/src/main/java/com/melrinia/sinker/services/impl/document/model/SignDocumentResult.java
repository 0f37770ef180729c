/*
 * Outcome of signing one document in a group: the document id, SUCCESS or ERROR, the resulting
 * status code and an error text.
 */
package com.melrinia.sinker.services.impl.document.model;

import com.melrinia.sinker.core.document.Status;

/**
 * Результат подписи одного документа из группы.
 */
public class SignDocumentResult {
    public enum SignCode {
        SUCCESS, ERROR
    }

    private final long docId;
    private final SignCode code;
    private final Integer status;
    private final String error;

    public SignDocumentResult(long docId, SignCode code, Status status, String error) {
        this.docId = docId;
        this.code = code;
        // Stores the status as its int code, so a Status whose intValue is 3 is kept as 3. A null
        // Status stays null rather than becoming a default code.
        this.status = status == null ? null : status.intValue();
        this.error = error;
    }

    public long getDocId() {
        return docId;
    }

    public SignCode getCode() {
        return code;
    }

    public Integer getStatus() {
        return status;
    }

    public String getError() {
        return error;
    }
}
