/*
 * Runs a REST service request in-process. doRequest splits the URL into a path and decoded query
 * parameters, fills a ServiceRequest with the method and body, and wraps the processor's result in
 * a ServiceResponse.
 */
package com.melrinia.pc_banking.engine.bridge;

import com.melrinia.sinker.services.rest.ServiceProcessor;
import com.melrinia.sinker.services.rest.ServiceRequest;
import com.melrinia.sinker.services.rest.ServiceResponse;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Вызов REST-сервисов (классов с {@code @Path}) без HTTP: запрос передается тому же
 * {@link ServiceProcessor}, что обслуживает /protected/services на локальном сервере.
 */
@Bridge(threadsCount = 1)
public class ServiceTransportBridge {

	private final ServiceProcessor processor = new ServiceProcessor();

	/**
	 * @param httpMethod метод HTTP сервиса (POST, GET, DELETE)
	 * @param url        путь сервиса, например "/clientPropertiesBridge/getClientAllProps",
	 *                   параметры запроса - после "?"
	 * @param body       тело запроса (JSON) или null
	 * @return результат метода сервиса
	 */
	@BridgeMethod
	public ServiceResponse doRequest(String httpMethod, String url, String body) throws Exception {
		ServiceRequest request = new ServiceRequest();
		// Only the first '?' splits: "/a/b?x=1" gives path "/a/b" and query "x=1". A URL without
		// '?' sets no query parameters at all.
		int query = url.indexOf('?');
		request.setUrl(query < 0 ? url : url.substring(0, query));
		if (query >= 0) {
			request.setQueryParams(parseQuery(url.substring(query + 1)));
		}
		request.setHttpMethod(httpMethod);
		request.setBody(body);
		return new ServiceResponse(processor.process(request));
	}

	private static Map<String, String> parseQuery(String query) {
		Map<String, String> params = new HashMap<>();
		// Empty pairs from "a=1&&b=2" or a trailing '&' are skipped. A name without '=' gets an
		// empty value, so "?flag" yields flag = "".
		for (String pair : query.split("&")) {
			if (pair.isEmpty()) {
				continue;
			}
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq);
			String value = eq < 0 ? "" : pair.substring(eq + 1);
			// Names and values are URL-decoded, so "a%20b=c+d" gives name "a b" with value "c d".
			// A repeated name keeps its last value.
			params.put(URLDecoder.decode(name, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
		}
		return params;
	}
}
