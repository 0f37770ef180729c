/*
 * Query parameters of a confirmation-session request, with a conversion into the Properties that
 * are sent to the server.
 */
package com.melrinia.sinker.services.impl.remote.confirm;

import com.melrinia.sinker.services.rest.QueryParam;
import com.melrinia.sinker.services.rest.validation.NotEmpty;

import java.util.Properties;

/**
 * Параметры сессии подтверждения документов одноразовым паролем (параметры запроса).
 */
public class ConfirmationInfoRequest {

    @QueryParam("confirmType")
    @NotEmpty(message = "Не указан способ подтверждения")
    private String confirmType;

    @QueryParam("docType")
    @NotEmpty(message = "Не указан тип документа")
    private String docType;

    @QueryParam("group")
    private String group;

    public String getConfirmType() {
        return confirmType;
    }

    public String getDocType() {
        return docType;
    }

    public String getGroup() {
        return group;
    }

    /**
     * Properties is a Hashtable, so setProperty throws NullPointerException on a null value. This
     * means confirmType and docType must be present, as the NotEmpty rules ensure after
     * validation, while group is added only when set. For example, values A, B and a null group
     * give two entries.
     */
    public Properties toProperties() {
        Properties properties = new Properties();
        properties.setProperty("confirmType", confirmType);
        properties.setProperty("docType", docType);
        if (group != null) {
            properties.setProperty("group", group);
        }
        return properties;
    }
}
