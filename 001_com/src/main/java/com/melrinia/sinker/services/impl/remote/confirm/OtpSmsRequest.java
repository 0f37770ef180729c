/*
 * Body of a request to send a one-time password by SMS. All three fields are NotEmpty, so
 * validation rejects a request that lacks any of them.
 */
package com.melrinia.sinker.services.impl.remote.confirm;

import com.melrinia.sinker.services.rest.validation.NotEmpty;

/**
 * Отправка одноразового пароля по СМС для документов ids (через запятую) сессии sessionId.
 */
public class OtpSmsRequest {

    @NotEmpty(message = "Не указана сессия подтверждения")
    private String sessionId;

    @NotEmpty(message = "Не указаны документы")
    private String ids;

    @NotEmpty(message = "Не указан тип документов")
    private String contentType;

    public String getSessionId() {
        return sessionId;
    }

    /**
     * Comma-separated list, passed on as one string.
     */
    public String getIds() {
        return ids;
    }

    public String getContentType() {
        return contentType;
    }
}
