package com.melrinia.imp.core.objects;

import java.util.HashMap;
import java.util.Map;

/**
 * Параметры текущего импорта.
 */
public class ImportSession {

    private final ImportFlow flow;
    private final String clientDocType;
    private final boolean synchronizeDocuments;
    private final Map<String, Object> attributes = new HashMap<>();

    public ImportSession(ImportFlow flow, String clientDocType, boolean synchronizeDocuments) {
        this.flow = flow;
        this.clientDocType = clientDocType;
        this.synchronizeDocuments = synchronizeDocuments;
    }

    public ImportFlow getFlow() {
        return flow;
    }

    public ImportFormat getImportFormat() {
        return flow.getImportFormat();
    }

    /**
     * Тип документа, выбранный клиентом для импорта (может отсутствовать).
     */
    public String getClientDocType() {
        return clientDocType;
    }

    public boolean isSynchronizeDocuments() {
        return synchronizeDocuments;
    }

    public void addAttribute(String name, Object value) {
        attributes.put(name, value);
    }

    public Object getAttribute(String name) {
        return attributes.get(name);
    }
}
