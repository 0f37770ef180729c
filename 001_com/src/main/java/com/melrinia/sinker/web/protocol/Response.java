/*
 * A handler's reply: the uid it answers, the payload and its type as plain text. The fields are
 * public, and the no-arg constructor leaves them null.
 */
package com.melrinia.sinker.web.protocol;

/**
 * Ответ обработчика: тип "object", "list" или "error".
 */
public class Response {

    public String uid;
    public Object data;
    public String type;

    public Response() {
    }

    public Response(String uid, Object data, String type) {
        this.uid = uid;
        this.data = data;
        this.type = type;
    }

    public String getUid() {
        return uid;
    }

    public Object getData() {
        return data;
    }

    public String getType() {
        return type;
    }
}
