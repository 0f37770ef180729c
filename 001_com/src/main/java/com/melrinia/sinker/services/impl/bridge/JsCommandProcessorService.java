/*
 * Lets the browser side poll the JsCommandProcessor singleton for a pending command and post back
 * its result, through two POST endpoints under /jsCommandProcessor.
 */
package com.melrinia.sinker.services.impl.bridge;

import com.melrinia.pc_banking.engine.JsCommandProcessor;
import com.melrinia.sinker.services.rest.IService;
import com.melrinia.sinker.services.rest.POST;
import com.melrinia.sinker.services.rest.Path;
import com.melrinia.sinker.services.rest.ServiceMessage;

import java.util.HashMap;
import java.util.Map;

@Path("/jsCommandProcessor")
public class JsCommandProcessorService implements IService {

	@POST
	@Path("/check")
	@ServiceMessage(message = "Проверка наличие команды, которую нужно выполнить в браузере")
	public Map<String, Object> check() throws Exception {
		// Stays null when check finds no pending command, so the poller gets an empty response.
		Map<String, Object> params = null;
		JsCommandProcessor.Command command = JsCommandProcessor.getInstance().check();
		if (command != null) {
			params = new HashMap<>();
			params.put("commandId", command.commandId);
			params.put("commandData", command.payload);
		}
		return params;
	}

	@POST
	@Path("/result")
	@ServiceMessage(message = "Результат выполнения команды")
	public void result(Map<String, Object> params) throws Exception {
		// Hands the posted result value to the processor's free method.
		JsCommandProcessor.getInstance().free(params.get("result"));
	}
}
