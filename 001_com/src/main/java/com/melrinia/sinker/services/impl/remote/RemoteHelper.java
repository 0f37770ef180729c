/*
 * Sends a request through the transport layer and unwraps the reply, turning a server-side error
 * object into an exception.
 */
package com.melrinia.sinker.services.impl.remote;

import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.transport.ServerRequest;
import com.melrinia.sinker.transport.ServerResponse;
import com.melrinia.sinker.transport.TransportSystem;

/**
 * Передает запрос серверу банка и возвращает данные ответа.
 */
public class RemoteHelper {

    /**
     * A Throwable in the reply becomes SinkerException code 4 carrying only its message. Any other
     * value, null included, is returned unchanged.
     */
    public Object delegate(ServerRequest request) throws SinkerException {
        ServerResponse response = TransportSystem.doRequest(request);
        Object data = response.getData();
        if (data instanceof Throwable) {
            throw new SinkerException(4, ((Throwable) data).getMessage());
        }
        return data;
    }
}
