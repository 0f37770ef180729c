/*
 * Query parameters of a request for a client's name by key. They are copied into an ordered map
 * that serves as the server request body.
 */
package com.melrinia.sinker.services.impl.remote.registry;

import com.melrinia.sinker.services.rest.QueryParam;
import com.melrinia.sinker.services.rest.validation.NotEmpty;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Запрос наименования клиента по ключу: номер ключа, сообщение и его подпись этим ключом (параметры запроса).
 */
public class ClientInfoRequest {

    /**
     * Bound from the keyId query parameter. Validation rejects it when empty, and the same applies
     * to message and signature.
     */
    @QueryParam("keyId")
    @NotEmpty(message = "Не указан номер ключа")
    private String keyId;

    @QueryParam("message")
    @NotEmpty(message = "Не указано сообщение")
    private String message;

    @QueryParam("signature")
    @NotEmpty(message = "Не указана подпись")
    private String signature;

    public String getKeyId() {
        return keyId;
    }

    public String getMessage() {
        return message;
    }

    public String getSignature() {
        return signature;
    }

    /**
     * Тело запроса к серверу (строки KEY=value).
     */
    public Map<String, Object> toMap() {
        // LinkedHashMap keeps the keys in the order keyId, message, signature when the body is
        // written out.
        Map<String, Object> map = new LinkedHashMap<>();
        map.put("keyId", keyId);
        map.put("message", message);
        map.put("signature", signature);
        return map;
    }
}
