/*
 * Answers working-day questions selected by REQUEST_TYPE: whether a date is a working day, how
 * many working days lie between two dates, the working day closest to or before today, and the
 * date a given number of working days after a start date. Dates come in and go out as dd.MM.yyyy
 * strings, and every answer is returned as a string in an "object" response. All holiday knowledge
 * comes from HolidaysCalendar. CALC_WORKDAY first estimates the date by skipping weekends, then
 * corrects the estimate against HolidaysCalendar's own count.
 */
package com.melrinia.sinker;

import com.melrinia.sinker.util.DateUtils;
import com.melrinia.sinker.util.HolidaysCalendar;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class GetWorkdays implements RequestHandler {
    @Override
    public Response invoke(Request req) throws SinkerException {
        DateFormat fmt = new SimpleDateFormat("dd.MM.yyyy");
        RequestParam param = req.param;
        String requestType = param.getProperty("REQUEST_TYPE");
        try {
            Response response;
            // A missing REQUEST_TYPE makes the switch throw NullPointerException. Every failure
            // ends in the outer catch, including that one, parse errors and the SinkerExceptions
            // thrown inside the switch. There it is replaced by the CanNotGetWorkdays error with
            // the original as cause.
            switch (requestType) {
                case "CHECK_IS_WORKDAY": {
                    Date checkDate = fmt.parse(param.getProperty("CHECK_DATE"));
                    response = new Response(req.uid, String.valueOf(HolidaysCalendar.isWorkDay(checkDate)),
                            "object");
                    break;
                }
                case "GET_WORKDAYS_AMOUNT": {
                    Date beginDate = fmt.parse(param.getProperty("BEGIN_DATE"));
                    Date endDate = fmt.parse(param.getProperty("END_DATE"));
                    response = new Response(req.uid, String.valueOf(HolidaysCalendar.getWorkDaysCount(beginDate, endDate)),
                            "object");
                    break;
                }
                case "GET_CLOSEST_WORKDAY": {
                    response = new Response(req.uid, fmt.format(HolidaysCalendar
                            .getClosestWorkDay(new Date())), "object");
                    break;
                }
                case "GET_PREVIOUS_WORKDAY":{
                    response = new Response(req.uid, fmt.format(HolidaysCalendar
                            .getPreviousWorkDay(new Date())), "object");
                    break;
                }
                case "CALC_WORKDAY": {
                    Date beginDate = fmt.parse(param.getProperty("BEGIN_DATE"));
                    int term;
                    try {
                        term = Integer.valueOf(param.getProperty("TERM"));
                    } catch (NumberFormatException e) {
                        String errMessage = Messages.get("InvalidParam", "TERM", param.getProperty("TERM"));
                        throw new SinkerException(4, errMessage);
                    }
                    Calendar cal = Calendar.getInstance();
                    cal.setTime(beginDate);
                    // Each pass advances one calendar day and undoes the count on Sunday (1) and
                    // Saturday (7), so only Monday to Friday are counted. Starting on a Friday
                    // with TERM 2, it passes Saturday and Sunday and stops on Tuesday. A TERM of
                    // zero or less leaves the start date unchanged.
                    for (int i = 0; i < term; i++) {
                        cal.add(Calendar.DATE, 1);
                        int dayOfWeek = cal.get(Calendar.DAY_OF_WEEK);
                        if (dayOfWeek <= 1 || dayOfWeek > 6) {
                            //для данных дней производственный календарь ничего не говорит, поэтому сдвигаем указатель
                            i--;
                        }
                    }
                    Date workDay = cal.getTime();
                    workDay = HolidaysCalendar.getClosestWorkDay(workDay);
                    //рабочих дней действительно может не хватить для ровного счета (из-за выходных дней на сегодняшний день)
                    int calcedWorkDaysCount = HolidaysCalendar.getWorkDaysCount(beginDate, workDay);
                    // The weekday estimate ignores holidays, so the real count between the start
                    // and the estimate is compared with TERM. Each missing day is added as one day
                    // forward followed by getClosestWorkDay. Each surplus day is removed by one
                    // getPreviousWorkDay step.
                    int needMoreWorkDays = term - calcedWorkDaysCount;
                    if (needMoreWorkDays > 0) {
                        for (int i = 0; i < needMoreWorkDays; i++) {
                            //потом сдвигание в ретроспективу не получится, т.к. из-за выходных дней данный период окажется короче
                            workDay = DateUtils.addDays(workDay, 1);
                            workDay = HolidaysCalendar.getClosestWorkDay(workDay);
                        }
                    } else if (needMoreWorkDays < 0) {
                        //в прошлом - копаем сутки на присутствие рабочих дней
                        for (int i = 0; i < (needMoreWorkDays * -1); i ++) {
                            workDay = HolidaysCalendar.getPreviousWorkDay(workDay);
                        }
                    }
                    response = new Response(req.uid, fmt.format(workDay), "object");
                    break;
                }
                default:
                    throw new SinkerException(4,
                            Messages.get("UnknownRequestType", requestType));
            }
            return response;
        } catch (Exception e) {
            throw new SinkerException(4,
                    Messages.get("CanNotGetWorkdays"), e);
        }
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }
}
