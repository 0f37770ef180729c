/*
 * Pass-through from the page to the SinkerTransportBridgeService each bridge instance holds. It
 * covers mounting and unmounting the client database, its password and sync state, local requests,
 * and transport shutdown or re-initialization. Each method is a single call with arguments and
 * result unchanged, so all behaviour and errors come from the service.
 */
package com.melrinia.pc_banking.engine.bridge;

import com.melrinia.sinker.services.impl.bridge.SinkerTransportBridgeService;
import com.melrinia.sinker.web.protocol.Response;

/**
 * Локальные запросы страницы и база клиента; передает вызовы REST-сервису
 * {@link SinkerTransportBridgeService}.
 */
@Bridge(threadsCount = 1)
public class SinkerTransportBridge {

	private final SinkerTransportBridgeService service = new SinkerTransportBridgeService();

	@BridgeMethod
	public void unmountClientDB() throws Exception {
		service.unmountClientDB();
	}

	@BridgeMethod
	public void mountClientDB(String clientId, String password) throws Exception {
		service.mountClientDB(clientId, password);
	}

	@BridgeMethod
	public boolean isClientDbMount() {
		return service.isClientDbMount();
	}

	@BridgeMethod
	public boolean isNeedSynchronize() throws Exception {
		return service.isNeedSynchronize();
	}

	@BridgeMethod
	public Response doRequest(String request) throws Exception {
		return service.doRequest(request);
	}

	@BridgeMethod
	public void setDBPassword(String password) throws Exception {
		service.setDBPassword(password);
	}

	@BridgeMethod
	public void shutdown() {
		service.shutdown();
	}

	@BridgeMethod
	public void reInitTransportSystem() {
		service.reInitTransportSystem();
	}
}
