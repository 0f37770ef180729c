/*
 * Date format with a chosen separator between day, month and year. Formatting writes Date values
 * with that pattern and passes anything else through as text; parsing is strict.
 */
package com.melrinia.text;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Формат даты дд&lt;разделитель&gt;ММ&lt;разделитель&gt;гггг, например дд.ММ.гггг. Строка
 * форматируется как есть; разбор строгий и возвращает Date.
 */
public class StringDateFormat extends Format {

    private final String pattern;

    public StringDateFormat(char separator) {
        this.pattern = "dd" + separator + "MM" + separator + "yyyy";
    }

    @Override
    public StringBuffer format(Object obj, StringBuffer toAppendTo, FieldPosition pos) {
        // Strings and other non-Date objects are appended as their text form, and null appends
        // nothing.
        if (obj instanceof Date) {
            return toAppendTo.append(newFormat().format((Date) obj));
        }
        return obj == null ? toAppendTo : toAppendTo.append(obj);
    }

    @Override
    public Object parseObject(String source, ParsePosition pos) {
        // Non-lenient parsing rejects values such as day 32 or month 13; on failure it returns
        // null and records the error index in pos.
        return newFormat().parse(source, pos);
    }

    /**
     * A new SimpleDateFormat is made on every call because that class keeps mutable state and must
     * not be shared between threads; this lets one StringDateFormat be shared.
     */
    private SimpleDateFormat newFormat() {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setLenient(false);
        return format;
    }
}
