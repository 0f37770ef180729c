/*
 * Sends the client's documents that are in the ready status to the bank and applies the bank's
 * answer to each one. getRequest serializes every such document with its content text, signatures
 * and attachments and records its oid in clientRequests. processServerResponse registers a handler
 * that reads the bank's id, status and message for each document during parsing. The handler then
 * stores the document with a history entry, clears its pending-replication mark and reports the
 * outcome as a DOC.<id> message. The header carries the docs timestamp, not the general sync
 * timestamp.
 */
package com.melrinia.sinker.services.impl.synchronize;

import com.melrinia.pc_banking.xml.AbstractNodeHandler;
import com.melrinia.pc_banking.xml.XmlFileParser;
import com.melrinia.sinker.ActionInfo;
import com.melrinia.sinker.DocumentHandler;
import com.melrinia.sinker.Handler;
import com.melrinia.sinker.SyncParams;
import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.core.ClientSyncInfo;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.document.ActionType;
import com.melrinia.sinker.core.document.Status;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.sync.ClientRequests;
import com.melrinia.sinker.transport.ServerResponse;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.util.xml.XMLElement;

import java.io.ByteArrayOutputStream;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;

/**
 * Отправка подписанных документов (статус "Подписан") в банк: body/documents/document id type
 * externalId version с содержимым (текст KEY=value, по полю в строке) и подписями sign keyId
 * (CMS hex из атрибута SGN). Банк отвечает externalId, статусом и сообщением по каждому.
 */
class SyncDocsHelper extends AbstractSyncRequestHelper {

    SyncDocsHelper() {
        super("SYNCDOCS");
    }

    @Override
    protected String getTimestamp(SyncParams syncParams) {
        return syncParams.getDocsTimestamp();
    }

    @Override
    protected XMLElement getRequest(SyncParams syncParams, IVelnovioDao clientCtx, IVelnovioDao bankCtx,
                                    ClientRequests clientRequests, List<ServerResponse> clientMessages) throws Exception {
        XMLElement root = new XMLElement("sync");
        root.addChild(prepareHeader(clientCtx.loadClientSyncInfo(), syncParams));
        XMLElement body = new XMLElement("body");
        XMLElement documents = new XMLElement("documents");
        // Every document of the client is loaded and filtered here; only the ready status is sent,
        // and others are skipped without any record.
        for (PersistentDocument doc : clientCtx.list(PersistentDocument.class)) {
            if (doc.getStatus() != Status.READY.intValue()) {
                continue;
            }
            XMLElement xDoc = new XMLElement("document");
            // The local oid is sent as id so the reply can be matched back through
            // loadDocumentById; a missing external id is sent as an empty string, not left out.
            xDoc.setAttribute("id", String.valueOf(doc.oid));
            xDoc.setAttribute("type", doc.getType());
            xDoc.setAttribute("externalId", doc.getExternalID() == null ? "" : doc.getExternalID());
            xDoc.setAttribute("version", String.valueOf(doc.getVersion()));
            XMLElement content = new XMLElement("content");
            content.setContent(toText(doc));
            xDoc.addChild(content);
            // Each entry of the SGN attribute becomes one sign element; an empty list just gives a
            // document with no sign children.
            for (Content sign : ContentConverter.toContentList(doc.getAttribule("SGN"))) {
                XMLElement xSign = new XMLElement("sign");
                xSign.setAttribute("keyId", sign.get("KEY_ID"));
                xSign.setContent(sign.get("SIGN"));
                xDoc.addChild(xSign);
            }
            // the document's attachments (a letter's files) go with it: name and bytes in hex
            for (Content attach : ContentConverter.toContentList(doc.getAttribule("A"))) {
                XMLElement xAttach = new XMLElement("attach");
                xAttach.setAttribute("name", attach.get("NAME"));
                // Attachment bytes are loaded by the ID stored in the entry; a non-numeric ID
                // makes Long.valueOf throw and fails the whole step.
                xAttach.setContent(com.melrinia.util.Utils.bytesToHex(DocumentHandler.loadRawAttach(clientCtx, Long.valueOf(attach.get("ID")))));
                xDoc.addChild(xAttach);
            }
            documents.addChild(xDoc);
            // Marking happens while the request is built, so the logged count is the number of
            // documents placed in this request.
            clientRequests.addSentDocument(doc.oid);
        }
        body.addChild(documents);
        root.addChild(body);
        Handler.writeLog("Синхронизация: документов к отправке " + clientRequests.getSentDocuments().size());
        return root;
    }

    /**
     * Текстовая форма документа по его описанию: "поле=значение" в строке, cp1251.
     */
    static String toText(PersistentDocument doc) throws Exception {
        // The content goes through typed content and a map so the text follows the type's
        // description; the written bytes are read back as Cp1251.
        Map<String, Object> map = ContentConverter.convertTypedContentToMap(
                ContentConverter.toTypedContent(doc.getType(), doc.getContent()));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ContentConverter.toOutputStreamFromMap(map, out);
        return out.toString("Cp1251");
    }

    @Override
    protected void processServerResponse(ClientSyncInfo clientSyncInfo, boolean isAccess, XmlFileParser parser,
                                         List<ServerResponse> messages, ClientRequests clientRequests,
                                         IVelnovioDao clientCtx, IVelnovioDao bankCtx) throws Exception {
        // The handler walks the child elements it is given, one reply entry per sent document.
        parser.addNodeListener("sync/body/documents", new AbstractNodeHandler(true) {
            @Override
            public void handle(XMLElement node, Enumeration<XMLElement> documents) throws Exception {
                while (documents.hasMoreElements()) {
                    XMLElement xDoc = documents.nextElement();
                    Long id = Long.valueOf(xDoc.getStringAttribute("id"));
                    PersistentDocument doc = clientCtx.loadDocumentById(id);
                    doc.externalId = xDoc.getStringAttribute("externalId");
                    // The bank's status replaces the local one outright. The status then decides
                    // both the history action, REJECT for a rejected document and SUBMIT
                    // otherwise, and the ERR or OK flag of the message.
                    doc.status = xDoc.getIntAttribute("status");
                    String message = xDoc.getStringAttribute("message");
                    // Whatever message came, possibly null, goes to the COM attribute and into the
                    // history entry.
                    doc.setAttribule("COM", message);
                    DocumentHandler.addHistory(doc, doc.status == Status.REJECTED.intValue() ? ActionType.REJECT : ActionType.SUBMIT, message);
                    DocumentHandler.storeDocument(clientCtx, doc);
                    // документ отправлен: больше не ожидает отправки (SS списка документов)
                    clientCtx.deleteReplicationStatus(id);
                    Handler.writeLog("Документ " + id + " отправлен в банк: " + doc.externalId + ", статус " + doc.status + " " + message);
                    // The text joins the status description and the message as "description:
                    // message", or is just the description when the bank sent none.
                    messages.add(ActionInfo.makeUpdate("DOC." + id,
                            doc.status == Status.REJECTED.intValue() ? "ERR" : "OK",
                            Status.valueOf(doc.status).getDescription() + (message == null ? "" : ": " + message)));
                }
            }
        });
    }
}
