/*
 * Lists SentMessageInfo records from the client DAO through OrmListLoader and, when channelTypeId
 * is given, keeps only the records whose channelType matches it.
 */
package com.melrinia.sinker;

import com.melrinia.sinker.core.SentMessageInfo;
import com.melrinia.sinker.web.protocol.RequestParam;

import java.util.ArrayList;
import java.util.List;

/**
 * Отчет об отправленных клиенту SMS и уведомлениях (GET_SMS_REPORT): с параметром channelTypeId
 * (код ChannelType) - только уведомления этого канала.
 */
public class SmsReportLoader extends OrmListLoader {

    public SmsReportLoader() {
        super(SentMessageInfo.class, "$client_dao", "CanNotLoadSmsReport");
    }

    @Override
    protected List<?> list(RequestParam param) throws SinkerException {
        String channel = param.getProperty("channelTypeId");
        // A missing or blank filter returns the full list unchanged.
        if (channel == null || channel.trim().isEmpty())
            return super.list(param);
        List<SentMessageInfo> result = new ArrayList<>();
        for (Object o : super.list(param))
            if (channel.trim().equals(String.valueOf(((SentMessageInfo) o).channelType)))
                result.add((SentMessageInfo) o);
        return result;
    }
}
