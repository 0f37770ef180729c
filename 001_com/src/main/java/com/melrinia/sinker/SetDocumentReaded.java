/*
 * Sets the document's read flag, kept in attribute "R" as "true" or "false", and adds a
 * READ_DOCUMENT history entry only when a document becomes read.
 */
package com.melrinia.sinker;

import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.document.ActionType;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.Response;

/**
 * Признак прочтения документа: ID, READED ("1"/"true" - прочитан).
 */
public class SetDocumentReaded implements RequestHandler {

	public Response invoke(Request request) throws Exception {
		String id = request.param.getProperty("ID");
		if (id == null) {
			throw new SinkerException(4, Messages.get("ParamNotFound", "ID"));
		}
		// READED defaults to "1", so leaving it out marks the document read; the match is
		// case-sensitive, so "TRUE" or "yes" mean unread.
		String readed = request.param.getProperty("READED", "1");
		setRead(id, (IVelnovioDao) request.param.get("$client_dao"), "1".equals(readed) || "true".equals(readed));
		return new Response(request.uid, null, "object");
	}

	public void setRead(String docId, IVelnovioDao dao, boolean readed) throws SinkerException {
		PersistentDocument doc = dao.findDocument(docId);
		// If "R" already holds the same text, nothing is stored and no history is added, so
		// repeating a call changes nothing.
		if (String.valueOf(readed).equals(doc.getAttribule("R"))) {
			return;
		}
		doc.setAttribule("R", String.valueOf(readed));
		if (readed) {
			DocumentHandler.addHistory(doc, ActionType.READ_DOCUMENT, null);
		}
		DocumentHandler.storeDocument(dao, doc);
	}

	public boolean isReadOnly() {
		return false;
	}
}
