package com.melrinia.ibank.print;

import java.text.DateFormat;
import java.text.DateFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.Period;
import java.time.format.DateTimeFormatter;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class DateExportUtils {
    /**
     * Keys are Calendar month constants, where January is 0.
     */
    private static final Map<Integer, String> MONTHS_IN_GENITIVE = new HashMap<Integer, String>() {
        {
            put(Calendar.JANUARY, "января");
            put(Calendar.FEBRUARY, "февраля");
            put(Calendar.MARCH, "марта");
            put(Calendar.APRIL, "апреля");
            put(Calendar.MAY, "мая");
            put(Calendar.JUNE, "июня");
            put(Calendar.JULY, "июля");
            put(Calendar.AUGUST, "августа");
            put(Calendar.SEPTEMBER, "сентября");
            put(Calendar.OCTOBER, "октября");
            put(Calendar.NOVEMBER, "ноября");
            put(Calendar.DECEMBER, "декабря");
        }
    };
    /**
     * Only month names are replaced. Other names still come from the default locale, so "d MMMM
     * yyyy" gives "22 января 2014".
     */
    private static final DateFormatSymbols SYMBOLS = new DateFormatSymbols() {
        {
            // setMonths expects names in Calendar order starting with January, so this array must
            // follow keys 0 to 11.
            setMonths(MONTHS_IN_GENITIVE.values().toArray(new String[MONTHS_IN_GENITIVE.size()]));
        }
    };

    /** Форматировать дату по заданному шаблону.
     * @param date дата
     * @param pattern шаблон
     * @return строка с датой
     */
    public static String formatDate(Date date, String pattern) {
        // A null date gives an empty string instead of an exception.
        if (date == null) {
            return "";
        }
        DateFormat format = getDateFormat(pattern);
        return format.format(date);
    }

    /**
     * Переформатировать дату из одного формата в другой.
     * @param date строка с датой
     * @param inPattern входящий формат
     * @param outPattern желаемый формат
     * @return преобразованная строка
     */
    public static String formatDate(String date, String inPattern, String outPattern) {
        // ru_RU leads to the genitive month names in SYMBOLS.
        return formatDate(date, inPattern, outPattern, new Locale("ru", "RU"));
    }

    /**
     * Переформатировать дату из одного формата в другой.
     * @param date строка с датой
     * @param inPattern входящий формат
     * @param outPattern желаемый формат
     * @param locale локаль в которую форматируем дату
     * @return преобразованная строка
     */
    public static String formatDate(String date, String inPattern, String outPattern, Locale locale) {
        if (date == null) {
            return "";
        }
        Date dateFormat;
        try {
            // Parsed with the default locale and lenient SimpleDateFormat. Unparseable input gives
            // "".
            DateFormat format = getDateFormat(inPattern);
            dateFormat = format.parse(date);
        } catch (ParseException e) {
            return "";
        }
        // Only Locale.US uses the locale's own names. Any other locale gets the Russian genitive
        // symbols.
        if(Locale.US.equals(locale)){
            return new SimpleDateFormat(outPattern, locale).format(dateFormat);
        }
        return new SimpleDateFormat(outPattern, SYMBOLS).format(dateFormat);
    }

    /**
     * Получить месяц в родительном падеже.
     * @param date дата
     * @return месяц в родительном падеже
     */
    public static String getMonthInGenitive(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return MONTHS_IN_GENITIVE.get(calendar.get(Calendar.MONTH));
    }

    /**
     * Перевод из Date формата в Б.Д.Б.Г в заданных кавычках.
     * @param date дата
     * @param quoteType тип кавычек
     * @param monthShouldBeNumber если число меньше 10, то писать ли его с нулем перед ним.
     * @return строка с датой, например для даты "22.01.2014" и кавычек-елочек => «22» января 2014
     */
    public static String date2Verbal(Date date, QuoteType quoteType, boolean monthShouldBeNumber) {

        // The flag pads the day, not the month. For example, 5 January 2014 with ANGLE_QUOTES and
        // true gives «05» января 2014.
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        int day = calendar.get(Calendar.DATE);
        int month = calendar.get(Calendar.MONTH);//начинается с 0!
        int year = calendar.get(Calendar.YEAR);

        StringBuilder sb = new StringBuilder();
        sb.append(quoteType.leftQuote);
        if (monthShouldBeNumber && day < 10) {
            sb.append("0");
        }
        sb.append(day).append(quoteType.rightQuote).append(" ").append(MONTHS_IN_GENITIVE.get(month)).append(" ").append(year);
        return sb.toString();
    }

    private static DateFormat getDateFormat(String format) {
        // A new instance is created on each call, since SimpleDateFormat is not thread-safe.
        return new SimpleDateFormat(format);
    }

    public static Date parseDate(String bdate) {
        // Null or unparseable input returns null.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        try {
            return bdate != null
                    ? sdf.parse(bdate)
                    : null;
        } catch (ParseException e) {
            return null;
        }
    }

    public static Date parseDateWithTime(String bdate) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
        try {
            // Unlike parseDate, unparseable input throws RuntimeException.
            return sdf.parse(bdate);
        } catch (ParseException e) {
            throw new RuntimeException(e);
        }
    }

    public static String formatDate(Date d) {
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        return sdf.format(d);
    }

    /**
     * DateTimeFormatter is immutable, so one shared instance serves all calls.
     */
    private static final DateTimeFormatter formatter = DateTimeFormatter.ofPattern("dd.MM.yyyy");

    public enum QuoteType {
        NO_QUOTES("", ""),
        SIMPLE_QUOTES("\"", "\""),
        ANGLE_QUOTES("«", "»");

        private final String leftQuote;
        private final String rightQuote;

        QuoteType(String leftQuote, String rightQuote) {
            this.leftQuote = leftQuote;
            this.rightQuote = rightQuote;
        }
    }

    public static String toPeriod(String dtBeg, String dtEnd) {

        // Both dates must be dd.MM.yyyy, otherwise DateTimeParseException is thrown. For example,
        // 01.01.2020 to 15.03.2021 gives "1 год 2 месяца 14 дней". Zero parts are omitted and
        // surrounding spaces are trimmed.
        LocalDate periodStart = LocalDate.parse(dtBeg, formatter);
        LocalDate periodEnd = LocalDate.parse(dtEnd, formatter);

        Period p = Period.between(periodStart, periodEnd);

        String years = decl(p.getYears(), " года ", " год ", " лет ");
        String months = decl(p.getMonths(), " месяца ", " месяц ", " месяцев ");
        String days = decl(p.getDays(), " дня", " день", " дней");

        return (years + months + days).trim();
    }

    // склонение числительного: форма для 2-4, для 1 и для остальных
    private static String decl(int quantity, String pluralFew, String singular, String plural) {
        String v;
        // The last digit picks the form, except 11 to 14, which take the third form. So 1 and 21
        // take the singular, 3 takes the few form, 12 takes the plural, and 0 gives "".
        int k = quantity % 10;
        if (quantity == 0)
            v = "";
        else if (k > 1 && k < 5 && !(quantity >= 12 && quantity <= 14))
            v = quantity + pluralFew;
        else if (k == 1 && quantity != 11)
            v = quantity + singular;
        else
            v = quantity + plural;
        return v;
    }
}
