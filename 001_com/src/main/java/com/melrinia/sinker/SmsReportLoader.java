package com.melrinia.sinker;

import com.melrinia.sinker.core.SentMessageInfo;

/**
 * Отчет об отправленных клиенту SMS и уведомлениях (GET_SMS_REPORT).
 */
public class SmsReportLoader extends OrmListLoader {

    public SmsReportLoader() {
        super(SentMessageInfo.class, "$client_dao", "CanNotLoadSmsReport");
    }
}
