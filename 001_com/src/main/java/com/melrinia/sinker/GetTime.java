/*
 * Returns a timestamp formatted by DateUtils.formatDateTime. It uses Worker's last sync time when
 * TYPE equals SYNCH_TIME, and the current time otherwise or when no sync time is known.
 */
package com.melrinia.sinker;

import com.melrinia.sinker.util.DateUtils;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.Response;

import java.util.Date;

/**
 * Время текстом "ДД.ММ.ГГГГ ЧЧ:ММ:СС" (GET_TIME): текущее, а с параметром TYPE=SYNCH_TIME - время
 * последней синхронизации с банком (пока синхронизации не было - текущее).
 */
public class GetTime implements RequestHandler {

    public static final String SYNCH_TIME = "SYNCH_TIME";

    @Override
    public Response invoke(Request request) {
        Date time = null;
        // The comparison is exact and case-sensitive, so "synch_time" gives the current time.
        if (SYNCH_TIME.equals(request.param.getProperty("TYPE")))
            time = Worker.getLastSyncTime();
        return new Response(request.uid, DateUtils.formatDateTime(time != null ? time : new Date()), "object");
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }
}
