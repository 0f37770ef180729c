/*
 * Saves a document's recipient list. invoke splits RCPT on ";" and calls saveRecipients, which
 * normalises each id, joins them into RCPT, sets the RCPT_CH flag, records SAVE_RECIPIENTS in
 * history and saves through DocumentHandler.storeDocument, so the version rises and replication is
 * marked.
 */
package com.melrinia.sinker;

import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.document.ActionType;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.Response;

import java.util.Arrays;
import java.util.List;

/**
 * Получатели документа: ID, RCPT (id получателей через ";"). Хранятся в атрибуте RCPT, признак
 * изменения - RCPT_CH.
 */
public class DocumentRecipientsSaver implements RequestHandler {

	public Response invoke(Request request) throws Exception {
		String id = request.param.getProperty("ID");
		if (id == null) {
			throw new SinkerException(4, Messages.get("ParamNotFound", "ID"));
		}
		// A missing RCPT becomes "", which splits to a single empty entry that is dropped. RCPT
		// then becomes null, which clears the recipients.
		String rcpt = request.param.getProperty("RCPT", "");
		saveRecipients(Long.parseLong(id), Arrays.asList(rcpt.split(";")), (IVelnovioDao) request.param.get("$client_dao"));
		return new Response(request.uid, null, "object");
	}

	public void saveRecipients(long docId, List<?> recipientIds, IVelnovioDao dao) throws SinkerException {
		PersistentDocument doc = dao.findDocument(String.valueOf(docId));
		StringBuilder sb = new StringBuilder();
		for (Object r : recipientIds) {
			// id числом из JSON (TRANSACTION) - Double: 7.0 хранится как 7
			String s = r == null ? "" : r instanceof Number ? String.valueOf(((Number) r).longValue()) : String.valueOf(r).trim();
			if (!s.isEmpty()) {
				sb.append(sb.length() == 0 ? "" : ";").append(s);
			}
		}
		doc.setAttribule("RCPT", sb.length() == 0 ? null : sb.toString());
		// RCPT_CH is set to "1" on every save, even when the list is unchanged or empty.
		doc.setAttribule("RCPT_CH", "1");
		DocumentHandler.addHistory(doc, ActionType.SAVE_RECIPIENTS, null);
		DocumentHandler.storeDocument(dao, doc);
	}

	public boolean isReadOnly() {
		return false;
	}
}
