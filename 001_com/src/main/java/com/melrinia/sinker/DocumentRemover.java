/*
 * Deletes one or more documents whose ids come in ID separated by ";". Each id goes through
 * DocumentHandler.deleteDocument, which checks the status and either removes the document or marks
 * it deleted. Blank pieces are skipped, so "5;;7;" deletes 5 and 7. The first failure stops the
 * loop, and documents earlier in the list have already been processed.
 */
package com.melrinia.sinker;

import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.Response;

/**
 * Удаление документов: ID - id документа или несколько через ";".
 */
public class DocumentRemover implements RequestHandler {

	public Response invoke(Request request) throws Exception {
		String ids = request.param.getProperty("ID");
		if (ids == null) {
			throw new SinkerException(4, Messages.get("ParamNotFound", "ID"));
		}
		IVelnovioDao dao = (IVelnovioDao) request.param.get("$client_dao");
		for (String id : ids.split(";")) {
			if (!id.trim().isEmpty()) {
				DocumentHandler.deleteDocument(dao, Long.valueOf(id.trim()));
			}
		}
		return new Response(request.uid, null, "object");
	}

	public boolean isReadOnly() {
		return false;
	}
}
