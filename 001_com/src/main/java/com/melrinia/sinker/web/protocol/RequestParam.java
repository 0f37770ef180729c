/*
 * Holds request parameters and service objects in one map. String lookups see only String values,
 * and toProperties exports only those.
 */
package com.melrinia.sinker.web.protocol;

import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Параметры запроса и служебные объекты ("$client_dao", "$ibank_dao", "$local_requestor").
 * В отличие от Properties допускает значения null.
 */
public class RequestParam extends HashMap<Object, Object> {

    public RequestParam() {
        super();
    }

    public RequestParam(Map<?, ?> params) {
        super();
        // A null map gives an empty parameter set instead of failing.
        if (params != null) {
            putAll(params);
        }
    }

    /**
     * @return строковое значение параметра или null, если параметр не задан или не является строкой
     */
    public String getProperty(String key) {
        Object value = get(key);
        // A non-String value, such as a stored service object, reads as null here, the same as a
        // missing key.
        return value instanceof String ? (String) value : null;
    }

    public String getProperty(String key, String defaultValue) {
        String value = getProperty(key);
        return value == null ? defaultValue : value;
    }

    public Object setProperty(String key, String value) {
        return put(key, value);
    }

    /**
     * Строковые параметры в виде Properties (значения null пропускаются).
     */
    public Properties toProperties() {
        Properties properties = new Properties();
        for (Map.Entry<Object, Object> entry : entrySet()) {
            // Properties is a Hashtable and rejects null keys and values, so such entries are left
            // out, along with every non-String value.
            if (entry.getKey() != null && entry.getValue() instanceof String) {
                properties.put(entry.getKey(), entry.getValue());
            }
        }
        return properties;
    }
}
