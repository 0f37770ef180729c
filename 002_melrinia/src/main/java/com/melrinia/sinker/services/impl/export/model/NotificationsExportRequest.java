/*
 * Holds the query parameters of a notification export request, each private field bound to the
 * query parameter of the same name through QueryParam. The report type, channel type id, begin
 * date and end date fields carry NotEmpty with a user-facing message, while notification type
 * code, ordering and client carry no such marker. Every value, dates included, stays a plain
 * string, so any parsing, format or range check is left to the code that reads these getters, and
 * the setters store values unchanged.
 */
package com.melrinia.sinker.services.impl.export.model;

import com.melrinia.sinker.services.rest.QueryParam;
import com.melrinia.sinker.services.rest.validation.NotEmpty;

/**
 * Параметры экспорта уведомлений.
 */
public class NotificationsExportRequest {

    /**
     * Вид запрашиваемого отчета.
     */
    @QueryParam("reportType")
    @NotEmpty(message = "Поле \"Тип запрашиваемого отчета\" обязательно для заполнения")
    private String reportType;

    /**
     * Код вида уведомлений.
     */
    @QueryParam("notificationTypeCode")
    private String notificationTypeCode;

    /**
     * Идентификатор типа канала.
     */
    @QueryParam("channelTypeId")
    @NotEmpty(message = "Поле \"Идентификатор типа канала\" обязательно для заполнения")
    private String channelTypeId;

    /**
     * Дата начала отчета.
     */
    @QueryParam("beginDate")
    @NotEmpty(message = "Поле \"Дата начала отчета\" обязательно для заполнения")
    private String beginDate;

    /**
     * Дата конца отчета.
     */
    @QueryParam("endDate")
    @NotEmpty(message = "Поле \"Дата конца отчета\" обязательно для заполнения")
    private String endDate;

    /**
     * Сортировка.
     */
    @QueryParam("orderBy")
    private String orderBy;

    /**
     * Клиент
     */
    @QueryParam("clientId")
    private String clientId;

    /**
     * Returns the report kind exactly as received; no set of allowed kinds is enforced here.
     */
    public String getReportType() {
        return reportType;
    }

    public void setReportType(String reportType) {
        this.reportType = reportType;
    }

    /**
     * May be null, since the field has no initializer and no NotEmpty marker.
     */
    public String getNotificationTypeCode() {
        return notificationTypeCode;
    }

    public void setNotificationTypeCode(String notificationTypeCode) {
        this.notificationTypeCode = notificationTypeCode;
    }

    public String getChannelTypeId() {
        return channelTypeId;
    }

    public void setChannelTypeId(String channelTypeId) {
        this.channelTypeId = channelTypeId;
    }

    /**
     * Begin and end dates are kept as raw strings; nothing here checks their format or that the
     * begin date precedes the end date.
     */
    public String getBeginDate() {
        return beginDate;
    }

    public void setBeginDate(String beginDate) {
        this.beginDate = beginDate;
    }

    public String getEndDate() {
        return endDate;
    }

    public void setEndDate(String endDate) {
        this.endDate = endDate;
    }

    /**
     * The ordering value is passed through as text; its syntax is not checked in this class.
     */
    public String getOrderBy() {
        return orderBy;
    }

    public void setOrderBy(String orderBy) {
        this.orderBy = orderBy;
    }

    /**
     * Returns null unless a value was set, because the field has no initializer.
     */
    public String getClientId() {
        return clientId;
    }

    public void setClientId(String clientId) {
        this.clientId = clientId;
    }
}
