/*
 * Immutable holder of what one document export needs: id, document type, recall flag, and optional
 * client and filter ids. Every constructor delegates to the five-argument one; shorter forms pass
 * null for the missing ids.
 */
package com.melrinia.ibank.print;

import java.util.Map;

public class ExportRequest {
    public static final String RECALL_TYPE = "doc/recall";
    private final long id;
    private final String docType;
    private final boolean isRecall;
    private final Long clientId;
    private final String filterId;

    public ExportRequest(long id, String type, Map<String, Object> boTypes, String filterId) {
        // For type "doc/recall" the document type comes from boTypes under "RECALL_DOC_TYPE" and
        // isRecall is true; otherwise type is kept and boTypes is never read, so it may be null.
        this(id, RECALL_TYPE.equals(type) ? (String)boTypes.get("RECALL_DOC_TYPE") : type, RECALL_TYPE.equals(type), null, filterId);
    }

    public ExportRequest(long id, String docType, boolean isRecall) {
        this(id, docType, isRecall, null, null);
    }

    public ExportRequest(long id, String docType, boolean isRecall, Long clientId) {
        this(id, docType, isRecall, clientId, null);
    }

    /**
     * This form always sets isRecall to false.
     */
    public ExportRequest(long id, String docType, Long clientId, String filterId) {
        this(id, docType, false, clientId, filterId);
    }

    public ExportRequest(long id, String docType, boolean isRecall, Long clientId, String filterId) {
        this.id = id;
        this.docType = docType;
        this.isRecall = isRecall;
        this.clientId = clientId;
        this.filterId = filterId;
    }

    public long getId() {
        return id;
    }

    public String getDocType() {
        return docType;
    }

    public boolean isRecall() {
        return isRecall;
    }

    public Long getClientId() {
        return clientId;
    }

    public String getFilterId() {
        return filterId;
    }
}
