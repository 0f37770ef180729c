/*
 * Immutable answer carrying one document for display: identity, type, status and version numbers,
 * field values, bank and client comments, a read flag, attachments and signers. Each value is kept
 * as passed to the constructor and returned by reference, so the content map and the attachment
 * list are shared with whoever built the response.
 */
package com.melrinia.sinker.services.impl.document;

import java.util.List;
import java.util.Map;

/**
 * Документ для страницы: поля, состояние, версия, комментарии, вложения и история.
 */
public class DocumentResponse {
    private final long docId;
    private final String docType;
    private final int status;
    private final int version;
    private final Map<String, Object> content;
    private final String bankComment;
    private final String clientComment;
    private final boolean readed;
    private final List<Map<String, String>> attachments;
    /**
     * A single String rather than a list, so several signers must be combined before construction.
     */
    private final String signers;

    /**
     * Takes ten positional arguments, several of the same type. bankComment and clientComment are
     * both String, so swapping them still compiles and puts each comment in the wrong place.
     */
    public DocumentResponse(long docId, String docType, int status, int version, Map<String, Object> content,
                            String bankComment, String clientComment, boolean readed,
                            List<Map<String, String>> attachments, String signers) {
        this.docId = docId;
        this.docType = docType;
        this.status = status;
        this.version = version;
        this.content = content;
        this.bankComment = bankComment;
        this.clientComment = clientComment;
        this.readed = readed;
        this.attachments = attachments;
        this.signers = signers;
    }

    public long getDocId() {
        return docId;
    }

    public String getDocType() {
        return docType;
    }

    public int getStatus() {
        return status;
    }

    public int getVersion() {
        return version;
    }

    public Map<String, Object> getContent() {
        return content;
    }

    public String getBankComment() {
        return bankComment;
    }

    public String getClientComment() {
        return clientComment;
    }

    public boolean isReaded() {
        return readed;
    }

    public List<Map<String, String>> getAttachments() {
        return attachments;
    }

    public String getSigners() {
        return signers;
    }
}
