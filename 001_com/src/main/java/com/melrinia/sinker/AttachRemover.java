/*
 * Write handler that deletes one attachment of a document. It reads DOC_ID and ID and passes both
 * as Longs, together with the client DAO, to DocumentHandler.deleteAttach.
 */
package com.melrinia.sinker;

import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.Response;

/**
 * Удаление вложения документа: DOC_ID, ID.
 */
public class AttachRemover implements RequestHandler {

	public Response invoke(Request request) throws Exception {
		String docId = request.param.getProperty("DOC_ID");
		String id = request.param.getProperty("ID");
		if (docId == null || id == null) {
			// The error names whichever parameter is missing, checking DOC_ID first.
			throw new SinkerException(4, Messages.get("ParamNotFound", docId == null ? "DOC_ID" : "ID"));
		}
		// A non-numeric value makes Long.valueOf throw NumberFormatException, which is not
		// converted to SinkerException here.
		DocumentHandler.deleteAttach((IVelnovioDao) request.param.get("$client_dao"), Long.valueOf(docId), Long.valueOf(id));
		return new Response(request.uid, null, "object");
	}

	public boolean isReadOnly() {
		return false;
	}
}
