/*
 * Builds an immutable confirmation result from the bank's reply map, turning each reply value into
 * a string.
 */
package com.melrinia.sinker.services.impl.remote.confirm;

import java.util.Map;

/**
 * Итог подтверждения: code "0" - документы подтверждены; otpcode - результат проверки пароля
 * ("1" неверный, "2" попытки исчерпаны); msg - сообщение банка.
 */
public class ConfirmDocResponse {

    private final String code;
    private final String otpcode;
    private final String msg;
    private final String ids;

    /**
     * ids is taken from the caller, not from the reply.
     */
    public ConfirmDocResponse(Map<String, Object> reply, String ids) {
        this.code = value(reply, "code");
        this.otpcode = value(reply, "otpcode");
        this.msg = value(reply, "msg");
        this.ids = ids;
    }

    /**
     * A null reply or a missing key gives null. Other values go through toString, so an Integer 0
     * under "code" reads as "0".
     */
    private static String value(Map<String, Object> reply, String key) {
        Object v = reply == null ? null : reply.get(key);
        return v == null ? null : v.toString();
    }

    public String getCode() {
        return code;
    }

    public String getOtpcode() {
        return otpcode;
    }

    public String getMsg() {
        return msg;
    }

    public String getIds() {
        return ids;
    }
}
