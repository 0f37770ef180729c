/*
 * Forwards dial-up calls from the page to the DialupTransportBridgeService that each bridge
 * instance holds. Dialing passes entry, user name and password as a string map under fixed keys.
 */
package com.melrinia.pc_banking.engine.bridge;

import com.melrinia.sinker.services.impl.bridge.DialupTransportBridgeService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Коммутируемые соединения; передает вызовы REST-сервису {@link DialupTransportBridgeService}.
 */
@Bridge(threadsCount = 1)
public class DialupTransportBridge {

	private final DialupTransportBridgeService service = new DialupTransportBridgeService();

	@BridgeMethod
	public List<String> getEntries() {
		return service.getEntries();
	}

	@BridgeMethod
	public void dialConnection(String entry, String userName, String password) {
		// Keys must match the names the service reads; a null argument is stored as a null value,
		// which HashMap allows.
		Map<String, String> data = new HashMap<>();
		data.put("entry", entry);
		data.put("userName", userName);
		data.put("password", password);
		service.dialConnection(data);
	}

	@BridgeMethod
	public void hangUpConnection() {
		service.hangUpConnection();
	}
}
