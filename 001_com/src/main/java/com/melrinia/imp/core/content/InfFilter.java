/*
 * Equality filter over case-insensitive field names. matches walks every condition and rejects a
 * record as soon as one value differs, so an empty filter accepts every record. Empty and null
 * values on either side are turned into null before comparing.
 */
package com.melrinia.imp.core.content;

import java.util.Map;
import java.util.Objects;
import java.util.TreeMap;

/**
 * Фильтр записей справочника: все условия на равенство полей должны выполняться. Пустое значение
 * записи равно отсутствующему.
 */
public class InfFilter extends TreeMap<String, String> {

    public InfFilter() {
        super(String.CASE_INSENSITIVE_ORDER);
    }

    public InfFilter(String key, String value) {
        this();
        put(key, value);
    }

    public InfFilter set(String key, String value) {
        put(key, value);
        return this;
    }

    /**
     * With the condition INN="" a record that has no INN key, or an empty INN, matches; a record
     * with INN "123" does not.
     */
    public boolean matches(Map<String, String> topic) {
        for (Map.Entry<String, String> condition : entrySet()) {
            if (!Objects.equals(normalize(condition.getValue()), normalize(topic.get(condition.getKey())))) {
                return false;
            }
        }
        return true;
    }

    private static String normalize(String value) {
        return value == null || value.isEmpty() ? null : value;
    }
}
