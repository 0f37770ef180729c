/*
 * Holds the values one transaction command produced. Later commands read them through "$n.key"
 * references.
 */
package com.melrinia.sinker.services.impl.transaction;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Ответ команды транзакции: имя команды и значения.
 */
public class CommandResponse {
    private final String name;
    private final Map<String, Object> values = new LinkedHashMap<>();

    public CommandResponse(CommandRequest request) {
        this.name = request.getName();
    }

    public String getName() {
        return name;
    }

    public void setValue(String key, Object value) {
        values.put(key, value);
    }

    public Object getValue(String key) {
        return values.get(key);
    }

    /**
     * Returns the backing map itself. A repeated setValue replaces the value but keeps the key's
     * first position.
     */
    public Map<String, Object> getValues() {
        return values;
    }
}
