/*
 * Builds the report responses of the reports service from the client database. Each method runs a
 * loader against the clientDao supplied at construction, some also against a second DAO passed per
 * call, and wraps the loader's header and rows in a response model. Loader errors surface as
 * SinkerException in some methods and as ServiceException in others. The notifications report is
 * the only one that filters rows itself: it loads every SMS report row through a page request
 * handler and then keeps rows by channel and date in memory.
 */
package com.melrinia.sinker.services.impl.report;

import __.ServiceException;

import com.melrinia.sinker.AcceptLimitsReportLoader;
import com.melrinia.sinker.BalanceLoader;
import com.melrinia.sinker.BudgetCalendarReportLoader;
import com.melrinia.sinker.BudgetOperationLoader;
import com.melrinia.sinker.CashFlowReportLoader;
import com.melrinia.sinker.ContractReportLoader;
import com.melrinia.sinker.RequestHandler;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.SmsReportLoader;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.services.impl.report.model.AcceptLimitReportResponse;
import com.melrinia.sinker.services.impl.report.model.BudgetItemOperationsReportRequest;
import com.melrinia.sinker.services.impl.report.model.BudgetItemOperationsReportResponse;
import com.melrinia.sinker.services.impl.report.model.CashFlowReportRequest;
import com.melrinia.sinker.services.impl.report.model.CashFlowReportResponse;
import com.melrinia.sinker.services.impl.report.model.ContractReportRequest;
import com.melrinia.sinker.services.impl.report.model.ContractReportResponse;
import com.melrinia.sinker.services.impl.report.model.NotificationsReportRequest;
import com.melrinia.sinker.services.impl.report.model.NotificationsReportResponse;
import com.melrinia.sinker.services.impl.report.model.OverturnBalanceReportResponse;
import com.melrinia.sinker.services.rest.ServiceLogger;
import com.melrinia.sinker.util.DateUtils;
import com.melrinia.sinker.util.StringUtils;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.sinker.web.protocol.ListResponse;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.Response;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Отчеты сервиса /reports на данных базы клиента; строки строят обработчики запросов страницы.
 */
public class ReportServiceHelper {

    /**
     * Client database used by every report, set once at construction.
     */
    private final IVelnovioDao clientDao;

    public ReportServiceHelper(IVelnovioDao clientDao) {
        this.clientDao = clientDao;
    }

    /**
     * type is passed to the loader unchanged; the loader's list becomes the response topics.
     */
    public AcceptLimitReportResponse getAcceptLimitReport(String type) throws SinkerException {
        return new AcceptLimitReportResponse(new AcceptLimitsReportLoader().loadAcceptLimits(clientDao, type));
    }

    /**
     * @param beginDate, endDate дд.ММ.гггг или пусто
     */
    public OverturnBalanceReportResponse getOverturnReport(String accountId, String beginDate, String endDate,
                                                          boolean external) throws SinkerException {
        // accountId is trimmed and parsed as an int, so a non-numeric value throws
        // NumberFormatException and a null one NullPointerException.
        ListResponse<Content> response = new BalanceLoader().load(clientDao, Integer.parseInt(accountId.trim()), external,
                DateUtils.parseDate(beginDate), DateUtils.parseDate(endDate));
        // The rows are copied into a new list. The maps themselves are shared, not copied.
        return new OverturnBalanceReportResponse(response.getHeader(), new ArrayList<Map<String, String>>(response.getContent()));
    }

    /**
     * The cash-flow and budget-calendar reports share makeReport and differ only in the loader and
     * the report type constant.
     */
    public CashFlowReportResponse getCashFlowReport(IVelnovioDao ibankDao, CashFlowReportRequest request) throws SinkerException {
        return makeReport(new CashFlowReportLoader(), CashFlowReportLoader.CASH_FLOW, ibankDao, request);
    }

    public CashFlowReportResponse getBudgetCalendarReport(IVelnovioDao ibankDao, CashFlowReportRequest request) throws SinkerException {
        return makeReport(new BudgetCalendarReportLoader(), BudgetCalendarReportLoader.BUDGET_CALENDAR, ibankDao, request);
    }

    /**
     * The budget-calendar loader is passed in as a CashFlowReportLoader, so both reports take this
     * one path.
     */
    private CashFlowReportResponse makeReport(CashFlowReportLoader loader, String type, IVelnovioDao ibankDao,
                                              CashFlowReportRequest request) throws SinkerException {
        // The include-non-budget flag goes to the loader as "1" or "0". The section id list is
        // turned into an array, so a null list throws NullPointerException, which the NotEmpty
        // rule on the request is there to prevent.
        CashFlowResourceContainer rc = loader.makeReport(type, clientDao, ibankDao, request.getBudgetId(),
                request.isIncludeNonBudget() ? "1" : "0", request.getSectionIds().toArray(new Long[0]),
                request.getBeginDate(), request.getEndDate());
        return new CashFlowReportResponse(rc.getHeader(), rc.getDetails());
    }

    /**
     * Отправленные уведомления канала (поле channelType - код или имя канала) за период (поле date).
     */
    @SuppressWarnings("unchecked")
    public NotificationsReportResponse getNotificationsReport(NotificationsReportRequest request) throws ServiceException {
        List<Map<String, Object>> topics = new ArrayList<Map<String, Object>>();
        // The upper bound is exclusive and set one day past the end date. If the end date is
        // midnight of 10 March, the limit becomes 11 March 00:00, and a row stamped 10 March 18:00
        // is kept.
        Date end = request.getEndDate() == null ? null : DateUtils.addDays(request.getEndDate(), 1);
        // No filter parameters are sent, so every SMS report row is loaded and then filtered here.
        // The unchecked cast assumes the rows are maps.
        for (Map<String, Object> row : (List<Map<String, Object>>) load(new SmsReportLoader(), "GET_SMS_REPORT", new Properties())) {
            Object channel = row.get("channelType");
            // Rows with no channelType are always kept. A numeric channel must equal the requested
            // getCode(). A text channel matches the enum name ignoring case, or getValue()
            // exactly. For example, 2 against code 2 passes, and "sms" matches an enum named SMS.
            if (channel != null && !(channel instanceof Number ? ((Number) channel).intValue() == request.getChannelType().getCode()
                    : request.getChannelType().name().equalsIgnoreCase(channel.toString())
                    || request.getChannelType().getValue().equals(channel.toString())))
                continue;
            // Rows without a date are always kept. Dated rows are parsed with parseTimestamp and
            // the flag false.
            Date date = row.get("date") == null ? null : DateUtils.parseTimestamp(row.get("date").toString(), false);
            // Keeps a row when beginDate <= date < end. A missing begin or end date leaves that
            // side of the range open.
            if (date != null && (request.getBeginDate() != null && date.before(request.getBeginDate())
                    || end != null && !date.before(end)))
                continue;
            topics.add(row);
        }
        return new NotificationsReportResponse(topics);
    }

    /**
     * SinkerException from the loader is rethrown as ServiceException with the same message and
     * the cause attached.
     */
    public ContractReportResponse getContractReport(ContractReportRequest request) throws ServiceException {
        try {
            ListResponse<Content> response = new ContractReportLoader().loadReport(clientDao, request.getContractId());
            return new ContractReportResponse(response.getHeader(), response.getContent());
        } catch (SinkerException e) {
            throw new ServiceException(e.getMessage(), e);
        }
    }

    /**
     * Same wrapping as the contract report. The logger is handed to the loader together with both
     * periods and the filters.
     */
    public BudgetItemOperationsReportResponse getBudgetItemOperationsReport(IVelnovioDao ibankDao,
                                                                           BudgetItemOperationsReportRequest request,
                                                                           ServiceLogger logger) throws ServiceException {
        try {
            ListResponse<Content> response = new BudgetOperationLoader().loadOperations(clientDao, logger,
                    request.getBudgetId(), StringUtils.trimToNull(request.getBudgetCode()), request.getSectionId(),
                    StringUtils.trimToNull(request.getOperType()), request.getBeginDate(), request.getEndDate());
            return new BudgetItemOperationsReportResponse(response.getHeader(), response.getContent());
        } catch (SinkerException e) {
            throw new ServiceException(e.getMessage(), e);
        }
    }

    /**
     * Строки ответа обработчика запроса страницы, выполненного на базе клиента.
     */
    private List<?> load(RequestHandler handler, String uid, Properties params) throws ServiceException {
        // Builds a page request with no extra context. Putting the client DAO under $client_dao
        // makes the handler run against the client database instead of its default source.
        Request request = new Request(null, uid, params, null);
        request.param.put("$client_dao", clientDao);
        try {
            Response response = handler.invoke(request);
            Object data = response.getData();
            // A ListResponse is unwrapped to its rows, and any other data is cast to a list. A
            // failed cast is caught below like any other error, and null data is returned as null.
            return data instanceof ListResponse ? ((ListResponse<?>) data).getContent() : (List<?>) data;
        } catch (Exception e) {
            // Every failure, runtime exceptions included, becomes a ServiceException carrying the
            // original message.
            throw new ServiceException(e.getMessage(), e);
        }
    }
}
