/*
 * Converts the tab-separated history attribute to InfHistory and back. parseHistory splits the
 * text into lines and fields and maps the known field numbers onto the InfHistoryRecord
 * constructor. It turns number and date format errors into IllegalArgumentException. formatHistory
 * writes every record with all seven fields in order. Both methods create their own
 * SimpleDateFormat on each call, so no formatter is shared between threads.
 */
package com.melrinia.sinker.export.data;

import com.melrinia.ibank.print.document.data.InfHistory;
import com.melrinia.ibank.print.document.data.InfHistoryRecord;
import com.melrinia.ibank.print.document.data.InfStatus;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The document history attribute ("H") in the layout of {@link com.melrinia.sinker.History}: one
 * record per line, tab-separated n=value fields: 0 key id, 1 action time (@dd.MM.yyyy HH:mm),
 * 2 sign group, 3 key owner, 4 status code, 5 motive, 6 action code. formatHistory writes the same
 * layout.
 */
public final class HistoryParser {

    private static final String TIME_PATTERN = "dd.MM.yyyy HH:mm";

    private HistoryParser() {
    }

    /**
     * A null or empty attribute is an empty history.
     *
     * @throws IllegalArgumentException when the attribute is not a history
     */
    public static InfHistory parseHistory(String history) {
        List<InfHistoryRecord> records = new ArrayList<>();
        // Text that is empty or only whitespace gives an empty history rather than an error.
        if (history == null || history.trim().isEmpty()) {
            return new InfHistory(records);
        }
        SimpleDateFormat format = new SimpleDateFormat(TIME_PATTERN);
        try {
            // Both LF and CRLF line ends are accepted, and blank lines are skipped.
            for (String line : history.split("\r?\n")) {
                if (line.trim().isEmpty()) {
                    continue;
                }
                Map<String, String> fields = new HashMap<>();
                for (String pair : line.split("\t")) {
                    int eq = pair.indexOf('=');
                    // A pair without '=', or with an empty name (eq is 0), is ignored. Only the
                    // first '=' splits, so "5=a=b" gives the motive "a=b". When a field number
                    // repeats, the last value wins.
                    if (eq > 0) {
                        fields.put(pair.substring(0, eq), pair.substring(eq + 1));
                    }
                }
                String time = get(fields, "1");
                String state = get(fields, "4");
                // Fields missing from the line take defaults: sign group 0, action code -1, and
                // null for the text fields and the time. The second argument is always 0 here, and
                // three other arguments are always null.
                records.add(new InfHistoryRecord(
                        getInt(fields, "2", 0),
                        0,
                        get(fields, "0"),
                        time == null || !time.startsWith("@") ? null : format.parse(time.substring(1)),
                        state == null ? null : InfStatus.valueOf(Integer.parseInt(state)),
                        get(fields, "5"),
                        get(fields, "3"),
                        null,
                        getInt(fields, "6", -1),
                        null,
                        null));
            }
        } catch (NumberFormatException | ParseException e) {
            throw new IllegalArgumentException("Некорректный формат истории документа", e);
        }
        return new InfHistory(records);
    }

    public static String formatHistory(InfHistory history) {
        StringBuilder data = new StringBuilder();
        SimpleDateFormat format = new SimpleDateFormat(TIME_PATTERN);
        for (InfHistoryRecord record : history.getRecordList()) {
            // Records are joined with '\n' only, and no newline is added at the end. An empty
            // history gives "".
            if (data.length() > 0) {
                data.append('\n');
            }
            Date time = record.getActionTime();
            data.append("0=").append(nvl(record.getKeyId())).append('\t');
            // A null time is written as an empty field, which parseHistory reads back as null.
            data.append("1=").append(time == null ? "" : "@" + format.format(time)).append('\t');
            data.append("2=").append(record.getSignLevel()).append('\t');
            data.append("3=").append(nvl(record.getSubjectName())).append('\t');
            // A null state code becomes an empty field. The sign level and action code are
            // primitives and are written as plain numbers.
            data.append("4=").append(record.getStateCode() == null ? "" : String.valueOf(record.getStateCode().intValue())).append('\t');
            data.append("5=").append(nvl(record.getDescription())).append('\t');
            data.append("6=").append(record.getActionCode());
        }
        return data.toString();
    }

    private static String nvl(String value) {
        return value == null ? "" : value;
    }

    /** An empty field is null, and so is a field History wrote from a null value ("null"). */
    private static String get(Map<String, String> fields, String key) {
        String value = fields.get(key);
        // Values are trimmed. "", blanks and "null" all read as null.
        return value == null || value.trim().isEmpty() || value.trim().equals("null") ? null : value.trim();
    }

    private static int getInt(Map<String, String> fields, String key, int defaultValue) {
        String value = get(fields, key);
        // Non-numeric text throws NumberFormatException, which parseHistory wraps.
        return value == null ? defaultValue : Integer.parseInt(value);
    }
}
