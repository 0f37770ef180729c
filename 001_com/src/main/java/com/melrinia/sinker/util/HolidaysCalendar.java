/*
 * Answers work-day questions by combining weekday rules with the holiday dates read from
 * CalendarInfo. Every public method reloads the whole holiday list, costing one database read,
 * then walks day by day in the default time zone.
 */
package com.melrinia.sinker.util;

import __.px;

import com.melrinia.sinker.Handler;
import com.melrinia.sinker.core.CalendarInfo;

import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Производственный календарь: рабочими считаются будни, кроме праздничных дней, записанных в
 * таблицу CalendarInfo основной БД (о субботах и воскресеньях календарь ничего не говорит).
 */
public final class HolidaysCalendar {

    private HolidaysCalendar() {
    }

    public static boolean isWorkDay(Date date) throws px {
        // Truncation is needed because holidays are stored at midnight and the Set lookup compares
        // exact milliseconds.
        return isWorkDay(DateUtils.truncateDate(date), loadHolidays());
    }

    /**
     * @return ближайший рабочий день строго раньше date
     */
    public static Date getPreviousWorkDay(Date date) throws px {
        Set<Date> holidays = loadHolidays();
        Calendar day = DateUtils.truncateDate(date);
        // The do-while moves back at least one day, so a work day passed in is never returned
        // itself.
        do {
            day.add(Calendar.DATE, -1);
        } while (!isWorkDay(day, holidays));
        return day.getTime();
    }

    /**
     * @return date, если это рабочий день, иначе ближайший следующий рабочий день
     */
    public static Date getClosestWorkDay(Date date) throws px {
        Set<Date> holidays = loadHolidays();
        Calendar day = DateUtils.truncateDate(date);
        while (!isWorkDay(day, holidays)) {
            day.add(Calendar.DATE, 1);
        }
        return day.getTime();
    }

    /**
     * @return число рабочих дней после beginDate по endDate включительно
     */
    public static int getWorkDaysCount(Date beginDate, Date endDate) throws px {
        Set<Date> holidays = loadHolidays();
        Calendar day = DateUtils.truncateDate(beginDate);
        Date end = DateUtils.truncateDate(endDate).getTime();
        int count = 0;
        // Counting starts on the day after beginDate: from a Friday to the next Monday gives 1,
        // since Saturday and Sunday are not counted; an endDate on or before beginDate gives 0.
        day.add(Calendar.DATE, 1);
        while (!day.getTime().after(end)) {
            if (isWorkDay(day, holidays)) {
                count++;
            }
            day.add(Calendar.DATE, 1);
        }
        return count;
    }

    private static boolean isWorkDay(Calendar day, Set<Date> holidays) {
        int dayOfWeek = day.get(Calendar.DAY_OF_WEEK);
        // Saturdays and Sundays are never work days, whatever the table says; any other day is a
        // work day unless it is listed.
        return dayOfWeek != Calendar.SATURDAY && dayOfWeek != Calendar.SUNDAY && !holidays.contains(day.getTime());
    }

    private static Set<Date> loadHolidays() throws px {
        Set<Date> result = new HashSet<>();
        List<CalendarInfo> days = Handler.getIbankDao().list(CalendarInfo.class);
        for (CalendarInfo info : days) {
            // Entries without a date are skipped.
            if (info.date != null) {
                result.add(DateUtils.truncateDate(info.date).getTime());
            }
        }
        return result;
    }
}
