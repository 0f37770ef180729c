/*
 * Immutable registration result read from the bank's reply map, with every value turned into a
 * string.
 */
package com.melrinia.sinker.services.impl.remote.registry;

import java.util.Map;

/**
 * Ответ банка на регистрацию: идентификатор клиента в системе, его наименование и номер ключа.
 */
public class RegistryResponse {

    private final String systemId;
    private final String systemName;
    private final String keyId;

    /**
     * Accepts any map type. A null map or missing keys leave the fields null rather than failing.
     */
    public RegistryResponse(Map<?, ?> data) {
        this.systemId = value(data, "systemId");
        this.systemName = value(data, "systemName");
        this.keyId = value(data, "keyId");
    }

    /**
     * Values go through toString, so a numeric systemId becomes its decimal text.
     */
    private static String value(Map<?, ?> data, String key) {
        Object v = data == null ? null : data.get(key);
        return v == null ? null : v.toString();
    }

    public String getSystemId() {
        return systemId;
    }

    public String getSystemName() {
        return systemName;
    }

    public String getKeyId() {
        return keyId;
    }
}
