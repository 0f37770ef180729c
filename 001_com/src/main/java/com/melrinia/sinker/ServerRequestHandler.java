/*
 * Contract for synchronization handlers, turning a ServerRequest into a ServerResponse;
 * SynchronizeHandler picks one by the request uid.
 */
package com.melrinia.sinker;

import com.melrinia.sinker.transport.ServerRequest;
import com.melrinia.sinker.transport.ServerResponse;

/**
 * Обработчик запроса синхронизации.
 */
public interface ServerRequestHandler {

    ServerResponse invoke(ServerRequest request) throws Exception;
}
