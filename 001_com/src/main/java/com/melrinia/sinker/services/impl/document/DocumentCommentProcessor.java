/*
 * Sets or clears a document's CC attribute, records the configured action in the document's
 * history, and saves the document back through the DAO. Failures are logged and rethrown with the
 * configured message. The handler name, message key and action are fixed per instance, so one
 * processor serves one kind of comment operation.
 */
package com.melrinia.sinker.services.impl.document;

import com.melrinia.sinker.DocumentHandler;
import com.melrinia.sinker.Handler;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.document.ActionType;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.util.Messages;

/**
 * Запись или удаление комментария клиента (атрибут CC) с записью действия в историю.
 */
public class DocumentCommentProcessor {
    private final IVelnovioDao dao;
    private final String handlerName;
    private final String errorKey;
    private final ActionType action;

    public DocumentCommentProcessor(IVelnovioDao dao, String handlerName, String errorKey, ActionType action) {
        this.dao = dao;
        this.handlerName = handlerName;
        this.errorKey = errorKey;
        this.action = action;
    }

    /**
     * Удаляет комментарий.
     */
    public void processComment(Long docId) throws SinkerException {
        processComment(docId, null);
    }

    public void processComment(Long docId, String text) throws SinkerException {
        try {
            PersistentDocument doc = dao.findDocument(String.valueOf(docId));
            // Null and the empty string both clear the attribute: "" and null store null, while "
            // " is stored as given.
            doc.setAttribule("CC", text == null || text.isEmpty() ? null : text);
            // History is added before the store call, so the action is written in the same save as
            // the new comment.
            DocumentHandler.addHistory(doc, action, null);
            DocumentHandler.storeDocument(dao, doc);
        } catch (SinkerException e) {
            Handler.writeLog(handlerName + ": " + Messages.get(errorKey), e);
            // Rewraps with code 4 and puts the localized message before the original text, keeping
            // the cause. Only SinkerException is caught here; other exceptions pass through
            // without this log line.
            throw new SinkerException(4, Messages.get(errorKey) + ": " + e.getMessage(), e);
        }
    }
}
