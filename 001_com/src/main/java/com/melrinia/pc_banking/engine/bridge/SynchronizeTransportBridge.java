/*
 * Hands a raw synchronization request string from the page to a SynchronizeTransportBridgeService
 * and returns its ServerResponse unchanged, exceptions included.
 */
package com.melrinia.pc_banking.engine.bridge;

import com.melrinia.sinker.services.impl.bridge.SynchronizeTransportBridgeService;
import com.melrinia.sinker.transport.ServerResponse;

/**
 * Запросы синхронизации; передает вызовы REST-сервису {@link SynchronizeTransportBridgeService}.
 */
@Bridge(threadsCount = 1)
public class SynchronizeTransportBridge {

	private final SynchronizeTransportBridgeService service = new SynchronizeTransportBridgeService();

	@BridgeMethod
	public ServerResponse doRequest(String rawRequest) throws Exception {
		return service.doRequest(rawRequest);
	}
}
