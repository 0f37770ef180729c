package com.melrinia.sinker.export.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;
import com.melrinia.ibank.print.document.data.InfHistory;
import com.melrinia.ibank.print.document.data.InfHistoryRecord;
import com.melrinia.ibank.print.document.data.InfSimpleSignInfo;
import com.melrinia.ibank.print.document.data.InfStatus;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The document history attribute ("H"): a JSON array with one object per history record, oldest
 * first. Keys: SIGN_LEVEL, SUBJECT_TYPE, KEY_ID, ACTION_TIME (dd.MM.yyyy HH:mm:ss), STATE (status
 * code), DESCRIPTION, SUBJECT_NAME, SUBJECT_POSITION, ACTION (action code), SUBJECT_LOGIN and
 * SIMPLE_SIGN (simple signature in its text form). formatHistory writes the same layout.
 */
public final class HistoryParser {

    private static final String TIME_PATTERN = "dd.MM.yyyy HH:mm:ss";

    private HistoryParser() {
    }

    /**
     * A null or empty attribute is an empty history.
     *
     * @throws IllegalArgumentException when the attribute is not a history
     */
    public static InfHistory parseHistory(String history) {
        List<InfHistoryRecord> records = new ArrayList<>();
        if (history == null || history.trim().isEmpty()) {
            return new InfHistory(records);
        }
        try {
            JsonArray array = JsonParser.parseString(history).getAsJsonArray();
            SimpleDateFormat format = new SimpleDateFormat(TIME_PATTERN);
            for (JsonElement element : array) {
                JsonObject record = element.getAsJsonObject();
                String time = getString(record, "ACTION_TIME");
                String simpleSign = getString(record, "SIMPLE_SIGN");
                records.add(new InfHistoryRecord(
                        getInt(record, "SIGN_LEVEL"),
                        getInt(record, "SUBJECT_TYPE"),
                        getString(record, "KEY_ID"),
                        time == null ? null : format.parse(time),
                        InfStatus.valueOf(getInt(record, "STATE")),
                        getString(record, "DESCRIPTION"),
                        getString(record, "SUBJECT_NAME"),
                        getString(record, "SUBJECT_POSITION"),
                        getInt(record, "ACTION"),
                        getString(record, "SUBJECT_LOGIN"),
                        simpleSign == null ? null : InfSimpleSignInfo.parse(simpleSign)));
            }
        } catch (JsonParseException | IllegalStateException | ParseException e) {
            throw new IllegalArgumentException("Некорректный формат истории документа", e);
        }
        return new InfHistory(records);
    }

    public static String formatHistory(InfHistory history) {
        JsonArray array = new JsonArray();
        SimpleDateFormat format = new SimpleDateFormat(TIME_PATTERN);
        for (InfHistoryRecord record : history.getRecordList()) {
            JsonObject object = new JsonObject();
            object.addProperty("SIGN_LEVEL", record.getSignLevel());
            object.addProperty("SUBJECT_TYPE", record.getSubjectType());
            object.addProperty("KEY_ID", record.getKeyId());
            Date time = record.getActionTime();
            object.addProperty("ACTION_TIME", time == null ? null : format.format(time));
            object.addProperty("STATE", record.getStateCode() == null ? null : record.getStateCode().intValue());
            object.addProperty("DESCRIPTION", record.getDescription());
            object.addProperty("SUBJECT_NAME", record.getSubjectName());
            object.addProperty("SUBJECT_POSITION", record.getSubjectPosition());
            object.addProperty("ACTION", record.getActionCode());
            object.addProperty("SUBJECT_LOGIN", record.getSubjectLogin());
            object.addProperty("SIMPLE_SIGN", record.getSimpleSignInfo() == null ? null : record.getSimpleSignInfo().toString());
            array.add(object);
        }
        return array.toString();
    }

    private static String getString(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static int getInt(JsonObject object, String key) {
        JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? 0 : value.getAsInt();
    }
}
