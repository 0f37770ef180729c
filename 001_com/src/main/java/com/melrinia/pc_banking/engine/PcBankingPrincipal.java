/*
 * HTTP server authenticator that accepts a request only when its remote address is a loopback
 * address, giving it a fixed principal named "local". Any other request, including one without an
 * address, is refused with 403.
 */
package com.melrinia.pc_banking.engine;

import com.sun.net.httpserver.Authenticator;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpPrincipal;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;

/**
 * Допускает к серверу приложения только запросы с этого же компьютера: сервер слушает все
 * адреса, поэтому запрос с другого адреса отклоняется (403).
 */
public class PcBankingPrincipal extends Authenticator {

	private static final String REALM = "pc-banking";

	@Override
	public Result authenticate(HttpExchange exchange) {
		InetSocketAddress remote = exchange.getRemoteAddress();
		// Both null checks send a missing or unresolved remote address to Failure instead of
		// throwing.
		if (remote != null && remote.getAddress() != null && remote.getAddress().isLoopbackAddress()) {
			return new Success(new HttpPrincipal("local", REALM));
		}
		return new Failure(HttpURLConnection.HTTP_FORBIDDEN);
	}
}
