/*
 * Asks the bank server for the confirmation means bound to the key's employee and checks that the
 * reply is a map.
 */
package com.melrinia.sinker.services.impl.remote;

import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.transport.ServerRequest;

import java.util.Map;
import java.util.Properties;

/**
 * Средства подтверждения (токены, СМС), привязанные банком к сотруднику ключа.
 */
public class SyncGetClientTokensHelper {

    /**
     * Sends GET_CLIENT_TOKENS with no parameters. Any non-Map reply, null included, fails with
     * code 4 and the reply in the message. The cast is unchecked, so key and value types are not
     * verified.
     */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getClientTokens() throws SinkerException {
        Object data = new RemoteHelper().delegate(new ServerRequest("GET_CLIENT_TOKENS", new Properties()));
        if (!(data instanceof Map)) {
            throw new SinkerException(4, "Неверный ответ сервера: " + data);
        }
        return (Map<String, Object>) data;
    }
}
