/*
 * Contract for local page request handlers: invoke turns a Request into a Response, and isReadOnly
 * tells whether the handler may run during synchronization.
 */
package com.melrinia.sinker;

import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.Response;

/**
 * Обработчик локального запроса страницы (ключ Handler).
 */
public interface RequestHandler {

    Response invoke(Request request) throws Exception;

    /**
     * @return true, если обработчик только читает данные и может работать во время синхронизации
     */
    boolean isReadOnly();
}
