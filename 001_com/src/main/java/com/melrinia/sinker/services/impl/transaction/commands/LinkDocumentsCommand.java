/*
 * Creates or removes a link between a notifier document and a listener document, recording each
 * change with a replication status row. The request's action, types and ids are read first and
 * copied into one DocLinks object, where the notifier becomes the linked side and the listener the
 * target side. ADD refuses a notifier that already has links unless it is a cash request, clears
 * an earlier row for the same pair found with the value 9002, then inserts the link with an "add"
 * status. REMOVE deletes every row for the pair and, for rows without a status, writes a
 * 9002-marked copy with a "delete" status.
 */
package com.melrinia.sinker.services.impl.transaction.commands;

import __.px;

import com.melrinia.sinker.Handler;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.core.DocLinks;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.ReplicationStatus;
import com.melrinia.sinker.core.document.LinkAction;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.services.impl.transaction.CommandRequest;
import com.melrinia.sinker.services.impl.transaction.CommandResponse;
import com.melrinia.sinker.util.Messages;

import java.util.List;

public class LinkDocumentsCommand implements ICommand {
    /**
     * DAO through which every lookup, insert and delete in both branches runs.
     */
    private final IVelnovioDao clientDao;

    public LinkDocumentsCommand(IVelnovioDao clientDao) {
        this.clientDao = clientDao;
    }

    @Override
    public CommandResponse execute(CommandRequest request, List<CommandResponse> previous) throws Exception {
        String action = request.getRequiredValue("action", String.class, previous);
        String     listener_type = request.getRequiredValue("listenerType", String.class, previous);
        String     listener_id   = request.getRequiredValue("listenerId", String.class, previous);
        String     notifier_type = request.getRequiredValue("notifierType", String.class, previous);
        String     notifier_id   = request.getRequiredValue("notifierId", String.class, previous);
        // Both ids must be decimal strings; anything else makes Long.valueOf throw
        // NumberFormatException before any database work.
        Long targetId       = Long.valueOf(listener_id);
        Long linkedId       = Long.valueOf(notifier_id);

        DocLinks docLink  = new DocLinks();
        docLink.linkedType = notifier_type;
        docLink.linkedId   = linkedId;
        docLink.targetType = listener_type;
        docLink.targetId   = targetId;

        // The action is upper-cased, so "add" and "Add" both select ADD; a string naming no
        // LinkAction constant makes valueOf throw IllegalArgumentException, so the default branch
        // is reached only by other constants of the enum.
        LinkAction    currentAction = LinkAction.valueOf(action.toUpperCase());
        switch (currentAction) {
            case ADD:
                try	{
                    // Looks up links by the notifier id alone, with null for the next two
                    // arguments, so any link of this document counts, whatever its target.
                    List<DocLinks> existingLinks =
                                        clientDao.listDocLinks(linkedId, null, null, Long.valueOf(9002));
                    // For a cash request that already has links, the cleanup in the else branch is
                    // skipped and the new link is inserted beside the existing ones.
                    if (!existingLinks.isEmpty()) {
                        // если у документа уже есть связи и он не заявка на наличные — ругаемся
                        if (!"doc/cash_request".equals(notifier_type)) {
                            // Only the first existing link builds the error message: the documents
                            // on both of its sides are loaded and described by their NUM_DOC value
                            // and their type description.
                            DocLinks docLinksItem      = existingLinks.get(0);
                            PersistentDocument linkedDoc      = clientDao.loadDocumentById(docLinksItem.linkedId);
                            PersistentDocument targetDoc      = clientDao.loadDocumentById(docLinksItem.targetId);

                            String linkedNumDoc  =  linkedDoc.getStringValue("NUM_DOC");
                            String targetNumDoc  =  targetDoc.getStringValue("NUM_DOC");

                            String linkedDocName =  ContentConverter.getDocDef(linkedDoc.getType()).getDescription();
                            String targetDocName =  ContentConverter.getDocDef(targetDoc.getType()).getDescription();

                            throw new SinkerException(4, Messages.get("DocumentLinkedToAnotherDocument",
                                    new Object[]{linkedDocName, linkedNumDoc, targetDocName, targetNumDoc}));
                        }
                    } else {
                        // если есть помеченная на удаление версия этой связи,
                        // удаляем её вместе со статусом репликации
                        List<DocLinks> deletedLinks =
                                        clientDao.listDocLinks(linkedId, targetId, Long.valueOf(9002), null);
                        // Only the first match is removed, and its oid is used for both the row
                        // and its replication status.
                        if (!deletedLinks.isEmpty()) {
                            Long delOid = deletedLinks.get(0).oid;
                            clientDao.deleteOrm(delOid);
                            clientDao.deleteReplicationStatus(delOid.longValue());
                        }
                    }
                    // insertOrm returns the new row's oid, which keys the ReplicationStatus tagged
                    // "add"; the status is written only after the link row exists.
                    Long oid = clientDao.insertOrm(docLink);
                    ReplicationStatus rstatus = new ReplicationStatus(oid, "add");
                    clientDao.insertOrm(rstatus);
                }  catch(px ex)	{
                    // Failures of type px are wrapped in a SinkerException with code 4 and the
                    // CanNotLinkDocument message; other exception types propagate as they are.
                    Handler.writeLog("[LinkDocumentsCommand] : связывание документов "+docLink.toString());
                    String msg = Messages.get("CanNotLinkDocument");
                    throw new SinkerException(4, msg, ex);
                } finally {
                    // The finally block logs on every outcome, success or failure.
                    Handler.writeLog("[LinkDocumentsCommand] : связывание документов "+docLink.toString());
                }
                break;
            case REMOVE:
                try	{
                    // The two-argument lookup takes the pair with no status filter; if it returns
                    // nothing, no row changes and the command still succeeds.
                    List<DocLinks> removeDocLinks = clientDao.listDocLinks(linkedId, targetId);

                    for(DocLinks docLinksItem : removeDocLinks) {
                        Long oid = docLinksItem.oid;
                        clientDao.deleteOrm(oid);
                        // A row that still has a replication status has that status deleted too
                        // and leaves nothing behind; only a row without one gets a replacement
                        // row.
                        ReplicationStatus rstatus = clientDao.loadReplicationStatus(oid);
                        if (rstatus != null) {
                            clientDao.deleteOrm(rstatus.oid);
                        }  else {
                            // сохраняем связь с пометкой об удалении для репликации
                            docLink.xstatus       = 9002L;
                            Long addedOid      = clientDao.insertOrm(docLink);
                            ReplicationStatus status = new ReplicationStatus(addedOid, "delete");
                            clientDao.insertOrm(status);
                        }
                    }
                }  catch(px ex)	{
                    Handler.writeLog("[LinkDocumentsCommand] : удаление связи документа linkedId = "+notifier_id + " targetId = " + listener_id);
                    String msg = Messages.get("CanNotDeleteLink");
                    throw new SinkerException(4, msg, ex);
                } finally {
                    Handler.writeLog("[LinkDocumentsCommand] : удаление связи документа linkedId = "+notifier_id + " targetId = " + listener_id);
                }
                break;
            default:
                String msg = Messages.get("ActionNotFound");
                throw new SinkerException(4, msg);
        }

        // The response carries only the request; neither branch adds values to it.
        return new CommandResponse(request);
    }
}
