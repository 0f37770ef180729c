/*
 * Formats and parses dates as text, writing month names in the Russian genitive form, either
 * through SimpleDateFormat patterns or through a hand-built "day month year" string. Parsing and
 * plain formatting use the JVM default locale and time zone; invalid or null string input gives an
 * empty string instead of an exception.
 */
package com.melrinia.ibank.print;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import static java.util.Calendar.DAY_OF_MONTH;
import static java.util.Calendar.MONTH;
import static java.util.Calendar.YEAR;

public class DateExportUtils {

    /**
     * Quotes wrap only the day number in date2Verbal; NO_QUOTES leaves it bare.
     */
    public enum QuoteType {

        NO_QUOTES("", ""), SIMPLE_QUOTES("\"", "\""), ANGLE_QUOTES("«", "»");

        private final String leftQuote;
        private final String rightQuote;

        QuoteType(String leftQuote, String rightQuote) {
            this.leftQuote = leftQuote;
            this.rightQuote = rightQuote;
        }
    }

    /**
     * Keys are 0-based to match Calendar.MONTH, so index 0 is the first month of the year.
     */
    private static final Map<Integer, String> MONTHS_IN_GENITIVE = new HashMap<Integer, String>() {{
        put(0, "января");
        put(1, "февраля");
        put(2, "марта");
        put(3, "апреля");
        put(4, "мая");
        put(5, "июня");
        put(6, "июля");
        put(7, "августа");
        put(8, "сентября");
        put(9, "октября");
        put(10, "ноября");
        put(11, "декабря");
    }};

    /**
     * Only the full month names are replaced, so a MMMM pattern prints the genitive form while MMM
     * and weekday names keep the default symbols.
     */
    private static final DateFormatSymbols SYMBOLS = new DateFormatSymbols() {{
        setMonths(MONTHS_IN_GENITIVE.values().toArray(new String[MONTHS_IN_GENITIVE.size()]));
    }};

    public static String formatDate(final Date date, String inputPattern) {
        // A null date yields an empty string, not an exception.
        if (date == null) {
            return "";
        }
        DateFormat dateFormat = getDateFormat(inputPattern);
        return dateFormat.format(date);
    }

    public static String formatDate(String dateStr, String inputPattern, String outputPattern) {
        return formatDate(dateStr, inputPattern, outputPattern, new Locale("ru", "RU"));
    }

    public static String formatDate(String dateStr, String inputPattern, String outputPattern, Locale locale) {
        if (dateStr == null) {
            return "";
        }

        Date date;
        try {
            // Parsing uses the default-locale format for inputPattern; a ParseException turns into
            // an empty result.
            date = getDateFormat(inputPattern).parse(dateStr);
        } catch (ParseException e) {
            return "";
        }

        // US output is lowercased; any other locale, Russian included, ignores the locale argument
        // and uses SYMBOLS.
        if (Locale.US.equals(locale)) {
            return new SimpleDateFormat(outputPattern, locale).format(date).toLowerCase();
        } else {
            return new SimpleDateFormat(outputPattern, SYMBOLS).format(date);
        }
    }

    public static String getMonthInGenitive(Date date) {
        final Calendar dateCalendar = Calendar.getInstance();
        dateCalendar.setTime(date);
        // Example: a date whose Calendar.MONTH is 2 returns "марта".
        return MONTHS_IN_GENITIVE.get(dateCalendar.get(MONTH));
    }

    /**
     * Builds the text by hand rather than by pattern; for day 7, month index 2, ANGLE_QUOTES and
     * padZeroes true the result is «07» марта followed by the unpadded year.
     */
    public static String date2Verbal(Date date, QuoteType quoteType, boolean padZeroes) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);

        int day = calendar.get(DAY_OF_MONTH);
        int month = calendar.get(MONTH);
        int year = calendar.get(YEAR);

        StringBuilder sb = new StringBuilder();
        sb.append(quoteType.leftQuote);
        // Only days 1 to 9 get the leading zero; days 10 and above print as they are.
        if (padZeroes && day < 10) {
            sb.append("0");
        }
        sb.append(day).append(quoteType.rightQuote).append(" ").
                append(MONTHS_IN_GENITIVE.get(month)).append(" ").append(year);
        return sb.toString();
    }

    private static DateFormat getDateFormat(String pattern) {
        return new SimpleDateFormat(pattern);
    }

    /**
     * Fixed day.month.year pattern with dots; the ParseException is passed to the caller.
     */
    public static Date parseDate(String date) throws ParseException {
        return new SimpleDateFormat("dd.MM.yyyy").parse(date);
    }

    public static String formatDate(Date date) {
        return new SimpleDateFormat("dd.MM.yyyy").format(date);
    }
}
