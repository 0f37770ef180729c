/*
 * Handles the request that deletes a client's comment on a document: it requires ID and passes the
 * work to DocumentCommentProcessor with the client DAO, the operation name, the error message key
 * and the DELETE_COMMENT action. It returns an empty object response.
 */
package com.melrinia.sinker;

import com.melrinia.sinker.core.document.ActionType;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.services.impl.document.DocumentCommentProcessor;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.Response;

/**
 * Удаление комментария клиента к документу: ID.
 */
public class DelDocumentComment implements RequestHandler {

	public Response invoke(Request request) throws Exception {
		String id = request.param.getProperty("ID");
		if (id == null) {
			throw new SinkerException(4, Messages.get("ParamNotFound", "ID"));
		}
		// Long.valueOf throws NumberFormatException when ID is not a number, before any processing
		// starts.
		new DocumentCommentProcessor((IVelnovioDao) request.param.get("$client_dao"), "DelDocumentComment",
				"CanNotDeleteComment", ActionType.DELETE_COMMENT).processComment(Long.valueOf(id));
		return new Response(request.uid, null, "object");
	}

	public boolean isReadOnly() {
		return false;
	}
}
