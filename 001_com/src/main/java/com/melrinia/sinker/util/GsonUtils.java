/*
 * Builds one shared Gson at class load with the program's date format, serialized nulls, no HTML
 * escaping and adapters for RequestParam and Criterion. Dates are written as text and read back
 * from either text or epoch milliseconds, both through DateUtils.
 */
package com.melrinia.sinker.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import com.melrinia.sinker.accept_criterion.Criterion;
import com.melrinia.sinker.web.adapters.CriterionAdapter;
import com.melrinia.sinker.web.protocol.RequestParam;

import java.util.Calendar;
import java.util.Date;
import java.util.Map;

/**
 * Настроенный Gson программы: даты дд.ММ.гггг[ ЧЧ:мм:сс], null-значения пишутся, адаптеры
 * пакета web.adapters зарегистрированы.
 */
public final class GsonUtils {

    private static final Gson GSON = create();

    private GsonUtils() {
    }

    public static Gson getGson() {
        return GSON;
    }

    private static Gson create() {
        // A date at exactly midnight is written without its time, while 10:15:00 adds the time;
        // hasTime ignores milliseconds, and neither pattern keeps them.
        JsonSerializer<Date> dateSerializer = (src, type, context) ->
                new JsonPrimitive(hasTime(src) ? DateUtils.formatDateTime(src) : DateUtils.formatDate(src));
        JsonDeserializer<Date> dateDeserializer = (json, type, context) -> {
            // Numbers are taken as milliseconds since the epoch; strings go through
            // parseTimestamp, whose IllegalArgumentException is rewrapped so that Gson reports a
            // JsonParseException.
            if (json.isJsonPrimitive() && json.getAsJsonPrimitive().isNumber()) {
                return new Date(json.getAsLong());
            }
            try {
                return DateUtils.parseTimestamp(json.getAsString(), true);
            } catch (IllegalArgumentException e) {
                throw new JsonParseException(e.getMessage(), e);
            }
        };
        // Строковые и числовые параметры запроса хранятся строками, как в Properties
        JsonDeserializer<RequestParam> paramDeserializer = (json, type, context) -> {
            RequestParam param = new RequestParam();
            for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject().entrySet()) {
                JsonElement value = entry.getValue();
                // A number 5 becomes "5" and true becomes "true"; JSON null stays null, and
                // objects or arrays are deserialized as generic Gson values.
                param.put(entry.getKey(), value.isJsonNull() ? null
                        : value.isJsonPrimitive() ? value.getAsString() : context.deserialize(value, Object.class));
            }
            return param;
        };
        return new GsonBuilder()
                .serializeNulls()
                .disableHtmlEscaping()
                .registerTypeAdapter(Date.class, dateSerializer)
                .registerTypeAdapter(Date.class, dateDeserializer)
                .registerTypeAdapter(RequestParam.class, paramDeserializer)
                .registerTypeAdapter(Criterion.class, new CriterionAdapter())
                .create();
    }

    private static boolean hasTime(Date date) {
        Calendar calendar = DateUtils.toCalendar(date);
        return calendar.get(Calendar.HOUR_OF_DAY) != 0 || calendar.get(Calendar.MINUTE) != 0
                || calendar.get(Calendar.SECOND) != 0;
    }
}
