/*
 * Formats a date as dd.MM.yyyy HH:mm, then 'GMT' and the default time zone's offset, such as
 * +03:00; null yields null.
 */
package com.melrinia.ibank.print;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeFormater {

    private TimeFormater() {
    }

    public static String format(Date date) {
        if (date == null) {
            return null;
        }
        DateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy HH:mm 'GMT'XXX");
        return dateFormat.format(date);
    }
}
