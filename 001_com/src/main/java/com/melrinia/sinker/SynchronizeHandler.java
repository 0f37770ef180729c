/*
 * Maps synchronization request uids to handlers: three fixed handlers are created in the
 * constructor, CLIENT_INFO is forwarded to the bank server without local parameters, and
 * getRequestHandler looks them up.
 */
package com.melrinia.sinker;

import com.melrinia.sinker.services.impl.synchronize.SynchronizeProcessor;
import com.melrinia.sinker.transport.ServerRequest;
import com.melrinia.sinker.transport.TransportSystem;
import com.melrinia.sinker.update.CheckUpdates;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Обработчики запросов /synchronizeTransportBridge/doRequest по uid.
 */
public class SynchronizeHandler {

	/**
	 * Filled only in the constructor, so the same handler instances serve every request made
	 * through this object.
	 */
	private final Map<String, ServerRequestHandler> handlers = new HashMap<>();

	public SynchronizeHandler() {
		handlers.put("SYNCHRONIZER", new SynchronizeProcessor());
		handlers.put("CHECK_UPDATES", new CheckUpdates());
		handlers.put("REG_KEY", new SyncRegisterKey());
		// Сведения о клиенте с сервера банка передаются странице как есть.
		handlers.put("CLIENT_INFO", request -> TransportSystem.doRequest(
				new ServerRequest(request.uid, withoutLocal(request.param), request.data)));
	}

	public ServerRequestHandler getRequestHandler(String uid) throws SinkerException {
		ServerRequestHandler handler = handlers.get(uid);
		// An unknown uid raises code 4 with the uid in the text instead of returning null.
		if (handler == null) {
			throw new SinkerException(4, "Неизвестный запрос синхронизации: " + uid);
		}
		return handler;
	}

	/**
	 * Параметры без локальных объектов ("$client_dao", "$ibank_dao"): остальное уходит серверу.
	 */
	static Properties withoutLocal(Properties param) {
		Properties result = new Properties();
		if (param != null) {
			for (Map.Entry<Object, Object> e : param.entrySet()) {
				// Keys are compared as text, so "$client_dao" is dropped and "INN" is kept; a null
				// param gives an empty Properties, and entrySet does not include defaults of the
				// source.
				if (!String.valueOf(e.getKey()).startsWith("$")) {
					result.put(e.getKey(), e.getValue());
				}
			}
		}
		return result;
	}
}
