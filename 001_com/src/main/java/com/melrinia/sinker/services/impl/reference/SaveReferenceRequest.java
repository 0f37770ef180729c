/*
 * Request body for saving a reference-book article. Fields are filled only by reflective binding,
 * because the class has no setters.
 */
package com.melrinia.sinker.services.impl.reference;

import java.util.Map;

/**
 * Запрос сохранения статьи справочника: идентификатор статьи (пустой у новой) и значения полей.
 */
public class SaveReferenceRequest {
    /** идентификатор статьи; пустой - новая статья */
    private String topicId;
    /** значения полей по именам (или номерам) полей справочника */
    private Map<String, String> content;

    public String getTopicId() {
        return topicId;
    }

    /**
     * Null if the body omitted it; no check is made here.
     */
    public Map<String, String> getContent() {
        return content;
    }
}
