/*
 * Runs a batch of commands from the request data one after another against the client database DAO
 * and returns a list with each command's response values. The data is either a JSON string parsed
 * into a list or an object that is already a list; each element is a map with a command name and a
 * params map. Every command receives the responses of the commands before it, so later commands
 * can use earlier results. An exception from any command ends the batch, and no response is
 * returned.
 */
package com.melrinia.sinker;

import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.services.impl.transaction.CommandRequest;
import com.melrinia.sinker.services.impl.transaction.CommandResponse;
import com.melrinia.sinker.services.impl.transaction.commands.ICommand;
import com.melrinia.sinker.services.impl.transaction.commands.LinkDocumentsCommand;
import com.melrinia.sinker.services.impl.transaction.commands.SaveRecipientsCommand;
import com.melrinia.sinker.services.impl.transaction.commands.SignDocumentCommand;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.Response;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Выполняет по порядку команды из data: [{"command": "SIGN"|"SAVE_RECIPIENTS"|"LINK_DOCUMENTS",
 * "params": {...}}]. Ответ - значения ответов команд.
 */
public class ExecuteTransactionEmulator implements RequestHandler {

	public Response invoke(Request request) throws Exception {
		IVelnovioDao dao = (IVelnovioDao) request.param.get("$client_dao");
		// A string is parsed as JSON into a List; any other value is used as is, so a value that
		// is not a list is caught by the check below.
		Object data = request.data instanceof String ? OfflineUtils.parseObject((String) request.data, List.class) : request.data;
		if (!(data instanceof List)) {
			throw new SinkerException(4, Messages.get("DataNotFound"));
		}
		List<CommandResponse> responses = new ArrayList<>();
		List<Map<String, Object>> result = new ArrayList<>();
		for (Object o : (List<?>) data) {
			Map<String, Object> item = (Map<String, Object>) o;
			// String.valueOf turns a missing command key into the text "null", which getCommand
			// rejects as an unknown action.
			String name = String.valueOf(item.get("command"));
			CommandResponse response = getCommand(name, dao)
					.execute(new CommandRequest(name, (Map<String, Object>) item.get("params")), responses);
			// Added only after the command has run, so each command sees the responses of earlier
			// commands but not its own.
			responses.add(response);
			result.add(response.getValues());
		}
		return new Response(request.uid, result, "list");
	}

	/**
	 * Creates a new command object for every element, bound to the given DAO; any other name
	 * raises error code 4 with the ActionNotFound message.
	 */
	private static ICommand getCommand(String name, IVelnovioDao dao) throws SinkerException {
		switch (name) {
			case "SIGN":
				return new SignDocumentCommand(dao);
			case "SAVE_RECIPIENTS":
				return new SaveRecipientsCommand(dao);
			case "LINK_DOCUMENTS":
				return new LinkDocumentsCommand(dao);
			default:
				throw new SinkerException(4, Messages.get("ActionNotFound"));
		}
	}

	public boolean isReadOnly() {
		return false;
	}
}
