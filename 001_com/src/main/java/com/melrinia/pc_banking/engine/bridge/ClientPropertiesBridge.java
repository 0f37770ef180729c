/*
 * Page-facing facade over the client properties service. Each bridge method forwards to one
 * ClientPropertiesBridgeService call, packing arguments into a string map where the service
 * expects one. The single eager instance means all callers share one service object.
 */
package com.melrinia.pc_banking.engine.bridge;

import com.melrinia.sinker.services.impl.bridge.ClientPropertiesBridgeService;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Клиентские свойства; передает вызовы REST-сервису {@link ClientPropertiesBridgeService}.
 * Один экземпляр на приложение.
 */
@Bridge(threadsCount = 1)
public class ClientPropertiesBridge {

	private static final ClientPropertiesBridge INSTANCE = new ClientPropertiesBridge();

	private final ClientPropertiesBridgeService service = new ClientPropertiesBridgeService();

	private ClientPropertiesBridge() {
	}

	public static ClientPropertiesBridge getInstance() {
		return INSTANCE;
	}

	@BridgeMethod
	public Properties getClientAllProps() {
		return service.getClientAllProps();
	}

	@BridgeMethod
	public void setClientProperty(String key, String value, boolean shared) {
		// The service receives every value as a string, so shared becomes "true" or "false".
		Map<String, String> data = new HashMap<>();
		data.put("key", key);
		data.put("value", value);
		data.put("shared", String.valueOf(shared));
		service.setClientProperty(data);
	}

	@BridgeMethod
	public void removeClientProperty(String key) {
		service.removeClientProperty(key);
	}
}
