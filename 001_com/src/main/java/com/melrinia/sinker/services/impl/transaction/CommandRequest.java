/*
 * Holds a transaction command's name and parameters. getRequiredValue resolves "$n.key" references
 * into earlier responses, rejects missing values, coerces to String when asked, and checks the
 * type.
 */
package com.melrinia.sinker.services.impl.transaction;

import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.util.Messages;

import java.util.List;
import java.util.Map;

/**
 * Команда транзакции: имя и параметры. Значение "$n.имя" берется из ответа n-й команды.
 */
public class CommandRequest {
    private final String name;
    private final Map<String, Object> params;

    public CommandRequest(String name, Map<String, Object> params) {
        this.name = name;
        this.params = params;
    }

    public String getName() {
        return name;
    }

    /**
     * For example, "$0.oid" gives index 0 and key "oid", so the value is read from the first
     * previous response. A missing key there fails as ParamNotFound.
     */
    public <T> T getRequiredValue(String key, Class<T> cls, List<CommandResponse> previous) throws SinkerException {
        // A null params map is treated as having no parameters.
        Object value = params == null ? null : params.get(key);
        if (value instanceof String && ((String) value).startsWith("$")) {
            String ref = ((String) value).substring(1);
            int dot = ref.indexOf('.');
            int index = Integer.parseInt(ref.substring(0, dot));
            value = previous.get(index).getValue(ref.substring(dot + 1));
        }
        if (value == null) {
            throw new SinkerException(4, Messages.get("ParamNotFound", key));
        }
        if (cls == String.class && !(value instanceof String)) {
            // Whole doubles lose their fraction, so 5.0 becomes "5", while 5.5 stays "5.5" and 7
            // becomes "7".
            value = value instanceof Double && (Double) value == Math.rint((Double) value)
                    ? String.valueOf(((Double) value).longValue()) : String.valueOf(value);
        }
        if (!cls.isInstance(value)) {
            throw new SinkerException(4, Messages.get("InvalidParam", key, String.valueOf(value)));
        }
        return cls.cast(value);
    }
}
