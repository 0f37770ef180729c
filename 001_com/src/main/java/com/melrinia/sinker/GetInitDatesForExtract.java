/*
 * Gives the default period for an account statement. The begin date is the previous working day
 * from HolidaysCalendar. The end date is today when the system property
 * "statement.account.default_period" loads as "incurday", otherwise yesterday. Both dates are
 * formatted as dd.MM.yyyy under BEGIN_DATE and END_DATE. Lookup failures are logged and rethrown
 * as SinkerException code 4.
 */
package com.melrinia.sinker;

import __.px;

import com.melrinia.sinker.dao.SystemProperties;
import com.melrinia.sinker.util.DateUtils;
import com.melrinia.sinker.util.HolidaysCalendar;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.Response;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

public class GetInitDatesForExtract implements RequestHandler {
    public Response invoke(Request r) throws SinkerException {
        Date today = DateUtils.getTodayDate();
        Date beginDate = null;
        try {
            beginDate = HolidaysCalendar.getPreviousWorkDay(today);
        } catch (px e) {
            String message = "GetInitDatesForExtract: " + Messages.get("GetInitDatesForExtractGetPreviousWorkDayError");

            Handler.writeLog(message, e);

            throw new SinkerException(4, Messages.get("GetInitDatesForExtractGetPreviousWorkDayError"), e);
        }
        Date endDate = null;
        // The literal is on the left, so a null property value counts as not "incurday".
        if ("incurday".equals(getDefaultPeriodSysPropValue()))
            endDate = today;
        else {
            // The end date ignores the calendar, so on 15.03 it is 14.03 even if that day is a
            // holiday.
            endDate = DateUtils.addDays(today, -1);
        }
        // A new formatter per call, since SimpleDateFormat instances are not thread-safe.
        SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
        Map paramValues = new HashMap();

        paramValues.put("BEGIN_DATE", sdf.format(beginDate));
        paramValues.put("END_DATE", sdf.format(endDate));

        return new Response(r.uid, paramValues, "object");
    }

    private String getDefaultPeriodSysPropValue() throws SinkerException {
        try {
            return SystemProperties.load("statement.account.default_period", "incurday");
        } catch (px e) {
            String message = "GetInitDatesForExtract: " + Messages.get("GetInitDatesForExtractGetDefaultPeriodError");
            Handler.writeLog(message, e);
            throw new SinkerException(4, Messages.get("GetInitDatesForExtractGetDefaultPeriodError"), e);
        }
    }

    public boolean isReadOnly() {
        return true;
    }
}
