/*
 * Carries a document to save: identity, expected version, field values, draft flag and client
 * comment, all read through getters.
 */
package com.melrinia.sinker.services.impl.document.model;

import java.util.Map;

/**
 * Документ для сохранения: id (нет - новый документ), версия, поля, черновик или документ и
 * комментарий клиента.
 */
public class SaveDocumentRequest {
    private Long docId;
    /**
     * The version is a boxed Integer, so it can be null. The primitive draft flag reads false when
     * not set.
     */
    private Integer version;
    private Map<String, Object> content;
    private boolean draft;
    private String clientComment;

    public Long getDocId() {
        return docId;
    }

    public Integer getVersion() {
        return version;
    }

    public Map<String, Object> getContent() {
        return content;
    }

    public boolean isDraft() {
        return draft;
    }

    public String getClientComment() {
        return clientComment;
    }
}
