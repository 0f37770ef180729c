/*
 * Outcome of deleting one document: its id, SUCCESS or ERROR, and an optional message.
 */
package com.melrinia.sinker.services.impl.document.model;

/**
 * Результат удаления одного документа из списка.
 */
public class DeleteDocResult {
    /**
     * Only two outcomes exist, so a caller that looks for failures checks for ERROR.
     */
    public enum RemovalCode {
        SUCCESS, ERROR
    }

    private final Long docId;
    private final RemovalCode code;
    private final String message;

    /**
     * The shorter form leaves the message null.
     */
    public DeleteDocResult(Long docId, RemovalCode code) {
        this(docId, code, null);
    }

    public DeleteDocResult(Long docId, RemovalCode code, String message) {
        this.docId = docId;
        this.code = code;
        this.message = message;
    }

    public Long getDocId() {
        return docId;
    }

    public RemovalCode getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
