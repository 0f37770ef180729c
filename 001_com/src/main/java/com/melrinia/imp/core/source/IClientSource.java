/*
 * Supplies details of the client the import runs for: names, id, attributes by ClientFieldKey,
 * named properties and assigned multiclients. The default methods reduce attribute and property
 * lookups to strings.
 */
package com.melrinia.imp.core.source;

import com.melrinia.imp.core.utils.ClientField;
import com.melrinia.imp.core.utils.ClientFieldKey;

import java.util.Map;

/**
 * Сведения о клиенте, от имени которого выполняется импорт.
 */
public interface IClientSource {

    boolean isBankCorrespondent();

    ClientField getClientAttribute(ClientFieldKey key);

    String getClientProperty(String propName);

    String getClientName();

    String getClientEngName();

    long getClientId();

    Map<Long, String> getAssignedMulticlients();

    default String getClientField(ClientFieldKey key) {
        // getClientAttribute has to return an object here, because getAsString is called on it; a
        // ClientField that holds null gives null.
        return getClientAttribute(key).getAsString();
    }

    /**
     * Пустое или отсутствующее свойство заменяется значением по умолчанию.
     */
    default String getClientProperty(String propName, String defaultValue) {
        String value = getClientProperty(propName);
        // Null and the empty string both count as missing; a value made only of spaces is returned
        // as it is.
        return value == null || value.isEmpty() ? defaultValue : value;
    }
}
