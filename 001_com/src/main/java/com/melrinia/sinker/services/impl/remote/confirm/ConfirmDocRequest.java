/*
 * Body of a request to confirm documents with a one-time password. Every field except serialId
 * carries a NotEmpty rule, so after validation only serialId may be missing.
 */
package com.melrinia.sinker.services.impl.remote.confirm;

import com.melrinia.sinker.services.rest.validation.NotEmpty;

/**
 * Подтверждение документов ids (через запятую) одноразовым паролем otp способа otpt.
 */
public class ConfirmDocRequest {

    @NotEmpty(message = "Не указан тип документов")
    private String contentType;

    @NotEmpty(message = "Не указаны документы")
    private String ids;

    @NotEmpty(message = "Не указан одноразовый пароль")
    private String otp;

    @NotEmpty(message = "Не указан способ подтверждения")
    private String otpt;

    @NotEmpty(message = "Не указана сессия подтверждения")
    private String sessionId;

    /**
     * Has no validation rule, so it may be null.
     */
    private String serialId;

    public String getContentType() {
        return contentType;
    }

    /**
     * One comma-separated string; it is not split here.
     */
    public String getIds() {
        return ids;
    }

    public String getOtp() {
        return otp;
    }

    public String getOtpt() {
        return otpt;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getSerialId() {
        return serialId;
    }
}
