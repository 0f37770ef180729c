package com.melrinia.sinker.transport;

/**
 * Транспорт до сервера банка (IBTP или HTTPS).
 */
public interface ITransport {

    ServerResponse doRequest(ServerRequest request) throws Exception;
}
