/*
 * A string-only map for name-value records; the extra put overload turns any value into its String
 * form so callers can store numbers or objects directly.
 */
package com.melrinia.sinker.web.protocol;

import java.util.HashMap;
import java.util.Map;

/**
 * Запись из строковых полей "имя - значение".
 */
public class Content extends HashMap<String, String> {

    public Content() {
        super();
    }

    public Content(Map<String, String> map) {
        super(map);
    }

    /**
     * Значение любого типа сохраняется как строка (null остается null).
     */
    public String put(String key, Object value) {
        // Example: put("sum", 5) stores "5", while a null value stays null rather than becoming
        // "null".
        return super.put(key, value == null ? null : String.valueOf(value));
    }
}
