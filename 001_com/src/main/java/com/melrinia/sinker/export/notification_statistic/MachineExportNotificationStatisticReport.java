/*
 * Names the single notification statistic entry of the machine export, appending the chosen
 * channel's description when the request carries a channel id.
 */
package com.melrinia.sinker.export.notification_statistic;

import com.melrinia.sinker.export.MachineExportReport;
import com.melrinia.sinker.web.protocol.RequestParam;

import java.util.Collections;
import java.util.Map;

/**
 * Machine export of the notification statistic (GET_SMS_REPORT) for one channel; the entry is
 * named after the channel (channelTypeId, see ChannelType).
 */
public class MachineExportNotificationStatisticReport extends MachineExportReport {

    @Override
    protected Map<String, String> getReports(RequestParam param) {
        String channelTypeId = param.getProperty("channelTypeId");
        String name = "Статистика уведомлений";
        // A missing or blank channelTypeId keeps the plain name; a non-numeric one makes
        // Integer.parseInt throw NumberFormatException.
        if (channelTypeId != null && !channelTypeId.trim().isEmpty()) {
            name += " (" + ChannelType.getValueOf(Integer.parseInt(channelTypeId.trim())).getDescription() + ")";
        }
        // The map key is the report code and the value is the name the exported entry gets.
        return Collections.singletonMap("GET_SMS_REPORT", name);
    }

    @Override
    protected String getErrorMessage() {
        return "Ошибка при экспорте статистики уведомлений";
    }
}
