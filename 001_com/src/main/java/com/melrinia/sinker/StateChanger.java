/*
 * Changes a document's status from the page: invoke checks ID and STATUS and loads the document,
 * then processDocumentStateChange maps the code to Status, clears signatures when the document
 * returns to new, writes history and stores the document.
 */
package com.melrinia.sinker;

import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.document.ActionType;
import com.melrinia.sinker.core.document.Status;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.Response;

/**
 * Смена состояния документа: ID, STATUS (код), MOTIVE. Переход записывается в историю.
 */
public class StateChanger implements RequestHandler {

	public Response invoke(Request request) throws Exception {
		String id = request.param.getProperty("ID");
		String status = request.param.getProperty("STATUS");
		// When both are missing, the error names ID, because it is checked first.
		if (id == null || status == null) {
			throw new SinkerException(4, Messages.get("ParamNotFound", id == null ? "ID" : "STATUS"));
		}
		IVelnovioDao dao = (IVelnovioDao) request.param.get("$client_dao");
		long docId = Long.parseLong(id);
		int code;
		try {
			// STATUS is trimmed before parsing, so " 3 " becomes 3; non-numeric text becomes an
			// InvalidParam error with code 4.
			code = Integer.parseInt(status.trim());
		} catch (NumberFormatException e) {
			throw new SinkerException(4, Messages.get("InvalidParam", "STATUS", status));
		}
		processDocumentStateChange(dao, docId, dao.loadDocumentById(docId), code, request.param.getProperty("MOTIVE"));
		return new Response(request.uid, null, "object");
	}

	public void processDocumentStateChange(IVelnovioDao dao, long docId, PersistentDocument doc, int status,
			String motive) throws SinkerException {
		if (doc == null) {
			throw new SinkerException(4, Messages.get("NoDoc", String.valueOf(docId)));
		}
		Status newStatus;
		try {
			// A number that Status.valueOf rejects with IllegalArgumentException gets the same
			// InvalidParam message as non-numeric text.
			newStatus = Status.valueOf(status);
		} catch (IllegalArgumentException e) {
			throw new SinkerException(4, Messages.get("InvalidParam", "STATUS", String.valueOf(status)));
		}
		// The status is assigned before the history entry is added and storeDocument runs last, so
		// the stored document carries both changes.
		doc.status = newStatus.intValue();
		// Документ, возвращенный в новые, подписывается заново
		if (newStatus == Status.NEW || newStatus == Status.NEW_LOCAL) {
			doc.signGroups = 0;
			doc.setAttribule("SGS", null);
			doc.setAttribule("SGN", null);
		}
		// Only REJECTED is recorded as REJECT; every other target, NEW included, is recorded as
		// SUBMIT, and MOTIVE may be null.
		DocumentHandler.addHistory(doc, newStatus == Status.REJECTED ? ActionType.REJECT : ActionType.SUBMIT, motive);
		DocumentHandler.storeDocument(dao, doc);
	}

	public boolean isReadOnly() {
		return false;
	}
}
