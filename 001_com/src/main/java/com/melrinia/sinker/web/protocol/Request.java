/*
 * Carries one local page request: an id, the uid that selects the handler, the parameters and an
 * arbitrary data payload.
 */
package com.melrinia.sinker.web.protocol;

import java.util.Properties;

/**
 * Локальный запрос страницы к обработчику Handler по ключу uid.
 */
public class Request {

    public String id;
    public String uid;
    public RequestParam param;
    public Object data;

    public Request() {
    }

    public Request(String id, String uid, Properties params, Object data) {
        this.id = id;
        this.uid = uid;
        // Params are copied into a RequestParam, and null gives an empty one; the no-arg
        // constructor leaves param null.
        this.param = new RequestParam(params);
        this.data = data;
    }

    public String getUid() {
        return uid;
    }

    public RequestParam getParam() {
        return param;
    }

    public Object getData() {
        return data;
    }
}
