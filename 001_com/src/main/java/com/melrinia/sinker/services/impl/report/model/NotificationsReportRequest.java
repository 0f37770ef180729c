/*
 * Query parameters of the notifications statistics report. The dates bound the period and may each
 * be null, which leaves that side open.
 */
package com.melrinia.sinker.services.impl.report.model;

import com.melrinia.sinker.export.notification_statistic.ChannelType;
import com.melrinia.sinker.services.rest.QueryParam;
import com.melrinia.sinker.services.rest.validation.NotNull;

import java.util.Date;

/**
 * Параметры отчета "Статистика по уведомлениям": период и канал (имя ChannelType).
 */
public class NotificationsReportRequest {
    @QueryParam("beginDate")
    private Date beginDate;
    /**
     * Treated as inclusive: the report adds one day and keeps rows dated before that.
     */
    @QueryParam("endDate")
    private Date endDate;
    /**
     * Must be set, because the filter reads its code, name and value on every row that has a
     * channel.
     */
    @NotNull(message = "Не задан тип канала")
    @QueryParam("channelType")
    private ChannelType channelType;

    public Date getBeginDate() {
        return beginDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public ChannelType getChannelType() {
        return channelType;
    }
}
