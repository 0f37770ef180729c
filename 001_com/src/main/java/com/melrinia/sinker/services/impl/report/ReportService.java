/*
 * Exposes report queries under /reports as annotated service methods. Each method logs its input
 * values, hands the work to a new ReportServiceHelper built on the "client_dao" context, logs the
 * size of a list from the response, and returns the response. Methods that also take the
 * "ibank_dao" context pass it to the helper call, not to the constructor. The values given to
 * logger.params fill the numbered placeholders of the @ServiceMessage params pattern by position,
 * and logger.result fills {0} of the result pattern.
 */
package com.melrinia.sinker.services.impl.report;

import __.ServiceException;

import com.melrinia.sinker.SinkerException;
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
import com.melrinia.sinker.services.rest.BeanParam;
import com.melrinia.sinker.services.rest.Context;
import com.melrinia.sinker.services.rest.GET;
import com.melrinia.sinker.services.rest.IService;
import com.melrinia.sinker.services.rest.POST;
import com.melrinia.sinker.services.rest.Path;
import com.melrinia.sinker.services.rest.PathParam;
import com.melrinia.sinker.services.rest.QueryParam;
import com.melrinia.sinker.services.rest.ServiceLogger;
import com.melrinia.sinker.services.rest.ServiceMessage;
import com.melrinia.sinker.services.rest.validation.NotNull;
import com.melrinia.sinker.services.rest.validation.Valid;

@Path("/reports")
public class ReportService implements IService {

    @GET
    @Path("/acceptLimits/{type}")
    @ServiceMessage(message = "Получение отчета по ограничениям платежей",
            params = "[Тип отчета={0}]", result = "[Всего записей={0}]")
    public AcceptLimitReportResponse getAcceptLimitReport(@Context("client_dao") IVelnovioDao clientDao,
                                                          @PathParam("type") String type,
                                                          @Context ServiceLogger logger) throws SinkerException {

        // The path segment type is the only parameter and fills {0}. The count logged below is the
        // number of topics in the response.
        logger.params(type);
        ReportServiceHelper helper = new ReportServiceHelper(clientDao);
        AcceptLimitReportResponse response = helper.getAcceptLimitReport(type);
        logger.result(response.getTopics().size());
        return response;
    }

    @GET
    @Path("/overturnBalance")
    @ServiceMessage(message = "Получение оборотно-сальдовой ведомости",
            params = "[Идентификатор_счета={0}, дата_начала={1}, дата_окончания={2}, признак_внешнего_счета={3}]",
            result = "[Всего записей={0}]")
    public OverturnBalanceReportResponse getOverturnBalanceReport(@Context("client_dao") IVelnovioDao clientDao,
                                                                 @Context ServiceLogger logger,
                                                                 @QueryParam("accountId") @NotNull(message =
                                                                         "Отсутствует обязательный параметр \"Идентификатор счета\"") String accountId,
                                                                 @QueryParam("beginDate") String beginDate,
                                                                 @QueryParam("endDate") String endDate,
                                                                 @QueryParam("extAccount") boolean external) throws Exception {

        // Argument order must match the pattern: accountId, beginDate, endDate and external fill
        // {0} to {3}. Swapping any two of them mislabels the values in the log without raising an
        // error. Both dates are still the raw query strings at this point.
        logger.params(accountId, beginDate, endDate, external);
        ReportServiceHelper reportServiceHelper = new ReportServiceHelper(clientDao);
        // The external flag comes from the extAccount query parameter and is passed to the helper
        // unchanged.
        OverturnBalanceReportResponse response = reportServiceHelper.getOverturnReport(accountId, beginDate, endDate, external);
        logger.result(response.getTopics().size());
        return response;
    }

    @POST
    @Path("/cash_flow")
    @ServiceMessage(message = "Получение отчета по движению денежных средств",
            params = "[дата_начала={0,date,dd.MM.yyyy}, дата_окончания={1,date,dd.MM.yyyy}, ID_бюджета={2}, ID_разрезов={3}, включать_внебюджетные={4}]",
            result = "[количество записей={0}]")
    public CashFlowReportResponse getCashFlowReport(@Context("ibank_dao") IVelnovioDao orgDao,
                                                    @Context("client_dao") IVelnovioDao cliDao,
                                                    @Context ServiceLogger logger,
                                                    @NotNull(message = "Запрос на отчет по движению денежных средств не может быть пустым")
                                                            CashFlowReportRequest request) throws SinkerException {
        // The first two values go into the {0,date,dd.MM.yyyy} and {1,date,dd.MM.yyyy}
        // placeholders, so they are printed as day.month.year with two-digit day and month. The
        // whole section id collection fills {3}.
        logger.params(request.getBeginDate(), request.getEndDate(), request.getBudgetId(), request.getSectionIds(), request.isIncludeNonBudget());
        // The helper is tied to the client DAO, while the organisation DAO reaches only this one
        // call.
        ReportServiceHelper reportServiceHelper = new ReportServiceHelper(cliDao);
        CashFlowReportResponse cashFlowReportResponse = reportServiceHelper.getCashFlowReport(orgDao, request);
        // The count logged here is the number of detail rows, unlike the GET reports, which count
        // topics.
        logger.result(cashFlowReportResponse.getDetails().size());
        return cashFlowReportResponse;
    }

    @GET
    @Path("/notifications")
    @ServiceMessage(message = "Статистика по уведомлениям. Получение отчета",
            params = "[дата начала={0}, дата окончания={1}, тип канала={2}]",
            result = "[количество записей={0}]")
    public NotificationsReportResponse getSmsReport(@Context("client_dao") IVelnovioDao clientDao,
                                                    @Context ServiceLogger logger,
                                                    @NotNull(message = "Отсутствуют параметры для получения отчета 'Статистика по уведомлениям'")
                                                    @BeanParam NotificationsReportRequest request) throws ServiceException {
        // The channel type is logged through its description text, which fills {2}.
        logger.params(request.getBeginDate(), request.getEndDate(), request.getChannelType().getDescription());
        // The request is bound from several request values by @BeanParam rather than from a
        // request body.
        NotificationsReportResponse response = new ReportServiceHelper(clientDao).getNotificationsReport(request);
        logger.result(response.getTopics().size());
        return response;
    }

    @POST
    @Path("/budget_calendar")
    @ServiceMessage(message = "Получение отчета по платежному календарю",
            params = "[дата_начала={0,date,dd.MM.yyyy}, дата_окончания={1,date,dd.MM.yyyy}, ID_бюджета={2}, ID_разрезов={3}, включать_внебюджетные={4}]",
            result = "[количество записей={0}]")
    public CashFlowReportResponse getBudgetCalendarReport(@Context("ibank_dao") IVelnovioDao orgDao,
                                                          @Context("client_dao") IVelnovioDao cliDao,
                                                          @Context ServiceLogger logger,
                                                          @NotNull(message = "Запрос 'Получение отчета по платежному календарю' не может быть пустым") @Valid CashFlowReportRequest request) throws SinkerException, ServiceException {
        // The parameter layout and DAO split are the same as in the cash flow report. Here the
        // request is also checked by @Valid, and the helper's budget calendar method builds a
        // response of the same CashFlowReportResponse type.
        logger.params(request.getBeginDate(), request.getEndDate(), request.getBudgetId(), request.getSectionIds(), request.isIncludeNonBudget());
        ReportServiceHelper reportServiceHelper = new ReportServiceHelper(cliDao);
        CashFlowReportResponse cashFlowReportResponse = reportServiceHelper.getBudgetCalendarReport(orgDao, request);
        // As with the cash flow report, the count logged is the number of detail rows.
        logger.result(cashFlowReportResponse.getDetails().size());
        return cashFlowReportResponse;
    }

    @POST
    @Path("/contract")
    @ServiceMessage(message = "Получение отчета по исполнению договора",
            params = "[ID_договора={0}]",
            result = "[Количество записей={0}]")
    public ContractReportResponse getContractReport(@Context("client_dao") IVelnovioDao clientDao,
                                                    @Context ServiceLogger logger,
                                                    @NotNull(message = "Отсутствуют параметры запроса") @Valid ContractReportRequest request) throws ServiceException {
        // Only the contract id is logged, and the count comes from the payments list of the
        // response.
        logger.params(request.getContractId());
        ReportServiceHelper reportServiceHelper = new ReportServiceHelper(clientDao);
        ContractReportResponse contractReportResponse = reportServiceHelper.getContractReport(request);
        logger.result(contractReportResponse.getPayments().size());
        return contractReportResponse;
    }

    @POST
    @Path("/budget_item")
    @ServiceMessage(message = "Получение отчета по статье бюджета",
            params = "[дата_начала={0,date,dd.MM.yyyy}, дата_окончания={1,date,dd.MM.yyyy}, ID_бюджета={2}, код_статьи={3}, ID_разреза={4}, тип_операции={5}]",
            result = "[количество бюджетных транзакций={0}]")
    public BudgetItemOperationsReportResponse getBudgetItemOperationsReport(@Context("ibank_dao") IVelnovioDao orgDao,
                                                                            @Context("client_dao") IVelnovioDao cliDao,
                                                                            @Context ServiceLogger logger,
                                                                            @NotNull(message = "Отсутствуют параметры запроса") @Valid BudgetItemOperationsReportRequest request) throws ServiceException {

        // budgetId and sectionId are converted with String.valueOf, so {2} and {4} receive text.
        // If the pattern is applied with MessageFormat, a number in a plain placeholder would be
        // printed with grouping, for example 12345 as 12,345.
        logger.params(request.getBeginDate(), request.getEndDate(), String.valueOf(request.getBudgetId()), request.getBudgetCode(), String.valueOf(request.getSectionId()), request.getOperType());
        ReportServiceHelper reportServiceHelper = new ReportServiceHelper(cliDao);
        // This is the only helper call in the class that is also handed the logger.
        BudgetItemOperationsReportResponse response = reportServiceHelper.getBudgetItemOperationsReport(orgDao, request, logger);
        // The count logged is the number of budget operations returned for the chosen item.
        logger.result(response.getOperations().size());
        return response;
    }

}
