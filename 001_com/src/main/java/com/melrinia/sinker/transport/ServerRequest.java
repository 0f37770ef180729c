package com.melrinia.sinker.transport;

import java.util.Properties;

/**
 * Запрос к серверу банка: идентификатор службы (uid из transport.xml), параметры (уходят
 * заголовками запроса) и тело.
 */
public class ServerRequest {

    public String uid;

    public Properties param;

    public Object data;

    public ServerRequest() {
    }

    public ServerRequest(String uid, Properties param) {
        this(uid, param, null);
    }

    public ServerRequest(String uid, Properties param, Object data) {
        this.uid = uid;
        this.param = param;
        this.data = data;
    }

    @Override
    public String toString() {
        return "ServerRequest[uid=" + uid + "]";
    }
}
