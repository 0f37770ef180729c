/*
 * Copies the five link parameters from the request into a map and hands them to a
 * LinkDocumentsCommand bound to the "$client_dao" DAO, which adds or removes the link between the
 * two documents.
 */
package com.melrinia.sinker;

import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.services.impl.transaction.CommandRequest;
import com.melrinia.sinker.services.impl.transaction.commands.LinkDocumentsCommand;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Связывание документов: action (add/remove), listenerType, listenerId, notifierType, notifierId.
 */
public class ProcessDocLinks implements RequestHandler {

	public Response invoke(Request request) throws Exception {
		Map<String, Object> params = new HashMap<>();
		for (String name : new String[]{"action", "listenerType", "listenerId", "notifierType", "notifierId"}) {
			params.put(name, request.param.getProperty(name));
		}
		new LinkDocumentsCommand((IVelnovioDao) request.param.get("$client_dao"))
				.execute(new CommandRequest(request.uid, params), new ArrayList<>());
		return new Response(request.uid, null, "object");
	}

	public boolean isReadOnly() {
		return false;
	}
}
