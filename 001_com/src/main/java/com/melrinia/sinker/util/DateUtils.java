/*
 * Formats and parses dates as dd.MM.yyyy and dd.MM.yyyy HH:mm:ss, building strict formats fresh on
 * each call. Parsing is all-or-nothing: the text must match a whole pattern, and otherwise the
 * caller chooses between null and IllegalArgumentException. The other helpers do calendar
 * arithmetic with Calendar in the default time zone.
 */
package com.melrinia.sinker.util;

import com.melrinia.sinker.SinkerException;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * Даты в формате дд.ММ.гггг и дд.ММ.гггг ЧЧ:мм:сс. Форматы создаются на каждый вызов, так как
 * SimpleDateFormat не потокобезопасен.
 */
public final class DateUtils {

    public static final String DATE_PATTERN = "dd.MM.yyyy";
    public static final String TIMESTAMP_PATTERN = "dd.MM.yyyy HH:mm:ss";

    /**
     * parseTimestamp tries these in order, and parse demands the whole text, so "dd.MM.yyyy HH:mm"
     * input fails the two longer patterns and is taken by the third.
     */
    private static final String[] TIMESTAMP_PATTERNS = {"dd.MM.yyyy HH:mm:ss.SSS", TIMESTAMP_PATTERN,
            "dd.MM.yyyy HH:mm", DATE_PATTERN};

    private DateUtils() {
    }

    public static SimpleDateFormat getSDF() {
        return strict(DATE_PATTERN);
    }

    public static SimpleDateFormat getTSDF() {
        return strict(TIMESTAMP_PATTERN);
    }

    private static SimpleDateFormat strict(String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        // Non-lenient parsing rejects values such as day 31 of February or month 13 instead of
        // rolling them over into the next month or year.
        format.setLenient(false);
        return format;
    }

    public static String formatDate(Date date) {
        return date == null ? null : getSDF().format(date);
    }

    public static String formatDateTime(Date date) {
        return date == null ? null : getTSDF().format(date);
    }

    /**
     * @return дата или null для пустой строки
     * @throws IllegalArgumentException если строка не является датой дд.ММ.гггг
     */
    public static Date parseDate(String date) {
        return parseDate(date, true);
    }

    /**
     * @param throwOnError при false некорректная строка дает null
     */
    public static Date parseDate(String date, boolean throwOnError) {
        if (StringUtils.isBlank(date)) {
            return null;
        }
        Date result = parse(date.trim(), DATE_PATTERN);
        // Blank input has already returned null above, so a null here means bad text; with
        // throwOnError false it is returned as is.
        if (result == null && throwOnError) {
            throw new IllegalArgumentException(Messages.get("query.date.wrongformat", date));
        }
        return result;
    }

    /**
     * @throws IllegalArgumentException с текстом errorMsg, если строка не является датой
     */
    public static Date parseDate(String date, String errorMsg) {
        Date result = parseDate(date, false);
        // The blank check separates "nothing entered", which stays null, from bad text, which gets
        // the caller's message.
        if (result == null && !StringUtils.isBlank(date)) {
            throw new IllegalArgumentException(errorMsg);
        }
        return result;
    }

    /**
     * Разбирает дату со временем (дд.ММ.гггг ЧЧ:мм:сс[.SSS], дд.ММ.гггг ЧЧ:мм или дд.ММ.гггг).
     */
    public static Date parseTimestamp(String timestamp, boolean throwOnError) {
        if (StringUtils.isBlank(timestamp)) {
            return null;
        }
        for (String pattern : TIMESTAMP_PATTERNS) {
            Date result = parse(timestamp.trim(), pattern);
            if (result != null) {
                return result;
            }
        }
        if (throwOnError) {
            throw new IllegalArgumentException(Messages.get("query.date.wrongformat", timestamp));
        }
        return null;
    }

    private static Date parse(String text, String pattern) {
        ParsePosition position = new ParsePosition(0);
        Date result = strict(pattern).parse(text, position);
        // The position check rejects trailing text: for a valid date followed by "abc", parse
        // stops before "abc", leaving the index 3 short of the length, so null is returned.
        return result != null && position.getIndex() == text.length() ? result : null;
    }

    public static Date getTodayDate() {
        // truncateDate works on its own Calendar, so this is today's midnight in the default time
        // zone.
        return truncateDate(new Date()).getTime();
    }

    /**
     * @param month месяц, начиная с 0
     */
    public static Date getDate(int year, int month, int day) {
        Calendar calendar = Calendar.getInstance();
        // clear resets the time fields and milliseconds so the result is midnight; without it the
        // current time of day would remain. getDate(y, 0, 15) is January 15.
        calendar.clear();
        calendar.set(year, month, day);
        return calendar.getTime();
    }

    public static Calendar toCalendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }

    /**
     * @return календарь на начало дня даты
     */
    public static Calendar truncateDate(Date date) {
        Calendar calendar = toCalendar(date);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar;
    }

    public static Date addDays(Date date, int days) {
        Calendar calendar = toCalendar(date);
        // Calendar.add carries over into the next month or year, so the last day of a month plus 1
        // gives the first day of the next.
        calendar.add(Calendar.DATE, days);
        return calendar.getTime();
    }

    public static Date addYears(Date date, int years) {
        Calendar calendar = toCalendar(date);
        // The day of month is clamped, so 29 February plus one year gives 28 February.
        calendar.add(Calendar.YEAR, years);
        return calendar.getTime();
    }

    /**
     * @throws SinkerException с текстом message, если начало периода позже его конца
     */
    public static void checkInterval(Date begin, Date end, String message) throws SinkerException {
        // A null on either side means an open period and passes; equal dates pass too.
        if (begin != null && end != null && begin.after(end)) {
            throw new SinkerException(4, message);
        }
    }
}
