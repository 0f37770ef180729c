/*
 * Wraps a PersistentDocument for the print forms. Field values come from the document's content
 * through the inherited lookups. Ids, status, comments, attachments and history come from the
 * document's attributes and accessors. The history is parsed from "H" on first request and then
 * cached, and getStateTime combines it with the current status.
 */
package com.melrinia.sinker.export.data;

import com.melrinia.ibank.print.document.data.InfAttach;
import com.melrinia.ibank.print.document.data.InfDocumentMeta;
import com.melrinia.ibank.print.document.data.InfExportDocument;
import com.melrinia.ibank.print.document.data.InfHistory;
import com.melrinia.ibank.print.document.data.InfHistoryRecord;
import com.melrinia.ibank.print.document.data.InfStatus;
import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.content.ContentMeta;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.web.protocol.Content;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * A stored document seen by the print forms. Attributes of the document: "A" attachments, "H"
 * history, "BID" branch id, "CC" client comment, "COM" bank comment. Without a definition the
 * one of the document type is used.
 */
public class InfExportDocumentImpl extends InfExportContentImpl implements InfExportDocument {

    private final PersistentDocument document;
    /**
     * history is filled by getHistory on first use and never reset. Later changes to the
     * document's "H" attribute are therefore not seen by this object.
     */
    private InfHistory history;

    public InfExportDocumentImpl(ContentMeta meta, PersistentDocument document) {
        // The definition has to be chosen inside the super call, because the base stores meta as a
        // final field.
        super(document.getType(), meta != null ? meta : ContentConverter.getDocDef(document.getType()),
                document.getContent());
        this.document = document;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <NativeImpl> NativeImpl castToNative() {
        return (NativeImpl) document;
    }

    /**
     * Time of the change to the current state in the last cycle of the history.
     */
    @Override
    public Date getStateTime() {
        // getHistory parses on the first call, so a malformed history throws
        // IllegalArgumentException here as well.
        InfHistoryRecord record = getHistory().getStateChangeRecordInLastCycle(getStateCode());
        return record == null ? null : record.getActionTime();
    }

    @Override
    public Long getBranchId() {
        // A missing or empty BID gives null. A non-numeric one throws NumberFormatException from
        // toLong.
        return toLong(document.getAttribule("BID"));
    }

    @Override
    public InfStatus getStateCode() {
        // getStatus's value is passed straight to InfStatus.valueOf.
        return InfStatus.valueOf(document.getStatus());
    }

    @Override
    public boolean hasAttachments() {
        // Checking for attachments parses the whole attachment list each time.
        return !getAttachments().isEmpty();
    }

    @Override
    public Long getId() {
        // With no external id, both getId and getDocId return null.
        return toLong(document.getExternalID());
    }

    /**
     * The stamp's document id is the bank's one; a document the bank has not yet answered has
     * none, so its stamp carries no id.
     */
    @Override
    public String getDocId() {
        Long id = getId();
        return id == null ? null : id.toString();
    }

    @Override
    public InfDocumentMeta getMeta() {
        return meta;
    }

    @Override
    public String getClientComment() {
        return document.getAttribule("CC");
    }

    @Override
    public String getComment() {
        return document.getAttribule("COM");
    }

    @Override
    public List<InfAttach> getAttachments() {
        List<InfAttach> attachments = new ArrayList<>();
        String attachContent = document.getAttribule("A");
        if (attachContent != null && !attachContent.isEmpty()) {
            for (Content attach : ContentConverter.toContentList(attachContent)) {
                // Each attachment entry must carry a numeric "ID"; Long.parseLong throws on a
                // missing or non-numeric one.
                attachments.add(new InfAttach(Long.parseLong(attach.get("ID")), attach.get("NAME")));
            }
        }
        return attachments;
    }

    /**
     * The offline client holds one organization; documents carry no owner of their own, so the
     * owner is the CLIENT_ID field where the definition has one and 0 otherwise.
     */
    @Override
    public Long getOwnerId() {
        // The definition is checked first, so when it has no CLIENT_ID field the owner is 0 and no
        // value is read.
        Object clientId = meta.getField("CLIENT_ID") == null ? null : get("CLIENT_ID");
        Long owner = clientId == null ? null : toLong(clientId.toString());
        // A CLIENT_ID of "15" gives 15. An empty value gives 0, just like a missing field.
        return owner == null ? 0L : owner;
    }

    @Override
    public InfHistory getHistory() {
        if (history == null) {
            history = HistoryParser.parseHistory(document.getAttribule("H"));
        }
        return history;
    }

    @Override
    public Long getRecipientId() {
        // Unlike the owner, a missing or empty recipient stays null.
        Object recipientId = meta.getField("RECIPIENT_ID") == null ? null : get("RECIPIENT_ID");
        return recipientId == null ? null : toLong(recipientId.toString());
    }

    private static Long toLong(String value) {
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        // Long.valueOf throws NumberFormatException for non-numeric text, and nothing in this
        // class catches it.
        return Long.valueOf(value.trim());
    }
}
