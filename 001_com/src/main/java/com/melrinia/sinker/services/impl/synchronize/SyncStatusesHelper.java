/*
 * Runs the document-status step of a bank sync. The request carries the documents' timestamp. The
 * response handler gathers the whole sync element and walks body/statuses/document. It matches
 * each entry to a client document by externalId, or stores it as a new incoming document when the
 * bank created it. It applies any new status with a history entry and without queuing it for
 * sending back. Afterwards it moves clientSyncInfo.docsTimestamp to the header timestamp.
 */
package com.melrinia.sinker.services.impl.synchronize;

import com.melrinia.pc_banking.xml.AbstractNodeHandler;
import com.melrinia.pc_banking.xml.XmlFileParser;
import com.melrinia.sinker.ActionInfo;
import com.melrinia.sinker.DocumentHandler;
import com.melrinia.sinker.Handler;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.SyncParams;
import com.melrinia.sinker.core.ClientSyncInfo;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.document.ActionType;
import com.melrinia.sinker.core.document.Status;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.sync.ClientRequests;
import com.melrinia.sinker.transport.ServerResponse;
import com.melrinia.util.xml.XMLElement;

import java.util.Enumeration;
import java.util.List;

/**
 * Статусы документов, измененные банком после отметки времени документов клиента
 * (ClientSyncInfo.docsTimestamp): body/statuses/document externalId status message; у документа,
 * созданного банком, еще type и поля по именам описания типа.
 */
class SyncStatusesHelper extends AbstractSyncRequestHelper {

    SyncStatusesHelper() {
        super("SYNCSTATUSES");
    }

    @Override
    protected String getTimestamp(SyncParams syncParams) {
        // Limits the server's answer to statuses changed after the documents' timestamp, which the
        // handler below advances.
        return syncParams.getDocsTimestamp();
    }

    @Override
    protected void processServerResponse(ClientSyncInfo clientSyncInfo, boolean isAccess, XmlFileParser parser,
                                         List<ServerResponse> messages, ClientRequests clientRequests,
                                         IVelnovioDao clientCtx, IVelnovioDao bankCtx) throws Exception {
        parser.addNodeListener("sync", new AbstractNodeHandler(true) {
            @Override
            public void handle(XMLElement root, Enumeration<XMLElement> children) throws Exception {
                while (children.hasMoreElements()) {
                    // The handler receives the children as an enumeration; attaching them to root
                    // lets the body and header path lookups below find them.
                    root.addChild(children.nextElement());
                }
                int changed = 0;
                Enumeration<XMLElement> docs = root.getNodes("body/statuses/document");
                // A missing statuses element leaves docs null, and the step still reports zero
                // changes.
                while (docs != null && docs.hasMoreElements()) {
                    XMLElement xDoc = docs.nextElement();
                    PersistentDocument doc;
                    boolean fromBank = false;
                    try {
                        // Throws SinkerException when no client document has this externalId.
                        doc = clientCtx.loadExistDocumentByExtId(xDoc.getStringAttribute("externalId"));
                    } catch (SinkerException e) {
                        // документ удален у клиента или создан не здесь; документ, созданный банком (тип и поля его
                        // описания, например входящее платежное требование на акцепте), - новый входящий документ
                        if (xDoc.getStringAttribute("type") == null) {
                            // Without a type the entry cannot become a new document and is
                            // ignored.
                            continue;
                        }
                        doc = SyncOpersHelper.storeBankDocument(clientCtx, xDoc);
                        fromBank = true;
                    }
                    int status = xDoc.getIntAttribute("status");
                    // a new document from the bank gets its status record even when stored in that status (delivered, 2)
                    if (fromBank || doc.status != status) {
                        // Reached only for a bank document or a real status change. For example,
                        // an existing document stored with status 2 and receiving 2 is skipped and
                        // not counted.
                        doc.status = status;
                        // The bank's message replaces the COM attribute, including with null when
                        // the attribute is absent.
                        doc.setAttribule("COM", xDoc.getStringAttribute("message"));
                        // A rejected status is logged as REJECT and any other status as SUBMIT,
                        // with the bank's message as the history text.
                        DocumentHandler.addHistory(doc, doc.status == Status.REJECTED.intValue() ? ActionType.REJECT : ActionType.SUBMIT, xDoc.getStringAttribute("message"));
                        // Storing comes before deleteReplicationStatus, so that deletion is the
                        // last write for this document and the bank's status is not sent back as a
                        // client change.
                        DocumentHandler.storeDocument(clientCtx, doc);
                        // статус пришел из банка, это не изменение клиента для отправки
                        clientCtx.deleteReplicationStatus(doc.oid);
                        changed++;
                        Handler.writeLog("Документ " + doc.oid + " (" + doc.externalId + "): статус " + status);
                    }
                }
                // Added even when nothing changed, so the page always sees the count.
                messages.add(ActionInfo.makeUpdate("STATUSES", "OK", "Изменено статусов документов: " + changed));
                XMLElement xTimestamp = root.getSingleNode("header/timestamp");
                // Without a header timestamp the old one is kept, and the next sync asks from the
                // same point again.
                if (xTimestamp != null) {
                    clientSyncInfo.docsTimestamp = xTimestamp.getContent();
                }
            }
        });
    }
}
