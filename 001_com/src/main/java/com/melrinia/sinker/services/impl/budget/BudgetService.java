/*
 * REST endpoints under /budget for budget expense items, budget lists, analytic section codes and
 * budget reports. Each method takes the client DAO and a ServiceLogger from the call context. It
 * logs its inputs through logger.params, passes the work to a dedicated loader, then logs the
 * number of rows returned through logger.result. The ServiceMessage params and result patterns are
 * filled from those logged values by position, so the order of arguments to logger.params must
 * follow the numbered placeholders.
 */
package com.melrinia.sinker.services.impl.budget;

import __.DataException;

import com.melrinia.sinker.BudgetCodesSectionsLoader;
import com.melrinia.sinker.BudgetExpenseListLoader;
import com.melrinia.sinker.BudgetListLoader;
import com.melrinia.sinker.BudgetReportLoader;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.services.impl.budget.model.BudgetCodesSectionsResponse;
import com.melrinia.sinker.services.impl.budget.model.BudgetExpenseRequest;
import com.melrinia.sinker.services.impl.budget.model.BudgetExpenseResponse;
import com.melrinia.sinker.services.impl.budget.model.BudgetReportRequest;
import com.melrinia.sinker.services.impl.budget.model.BudgetReportResponse;
import com.melrinia.sinker.services.impl.budget.model.BudgetResponse;
import com.melrinia.sinker.services.impl.budget.model.GetBudgetsRequest;
import com.melrinia.sinker.services.rest.Context;
import com.melrinia.sinker.services.rest.IService;
import com.melrinia.sinker.services.rest.POST;
import com.melrinia.sinker.services.rest.Path;
import com.melrinia.sinker.services.rest.PathParam;
import com.melrinia.sinker.services.rest.ServiceLogger;
import com.melrinia.sinker.services.rest.ServiceMessage;
import com.melrinia.sinker.services.rest.validation.NotNull;
import com.melrinia.sinker.services.rest.validation.Valid;

import java.util.List;

@Path("/budget")
public class BudgetService implements IService {

    /**
     * Placeholders {5} and {6} use a date format. The string is split across two literals but
     * joins into "dd.MM.yyyy".
     */
    @POST
    @Path("/expense_items/load")
    @ServiceMessage(
        message = "Получение списка бюджетных списаний",
        params = "[ID_бюджета={0}, код_статьи={1}, статусы={2}, счет={3}, БИК={4}, дата_начала={5,date,dd.MM.yyyy}, дата_окончания={6,date,dd" +
            ".MM.yyyy}, ID_разреза={7}, тип_операции={8}]",
        result = "[количество записей={0}]"
    )
    public BudgetExpenseResponse getBudgetExpenseItems(@Context("client_dao") IVelnovioDao clientDao,
                                                       @Context ServiceLogger logger,
                                                       @NotNull(message = "Отсутствуют параметры запроса")
                                                       @Valid BudgetExpenseRequest request
    ) throws SinkerException {
        // The nine arguments map to {0} through {8} in this order. For example the statuses land
        // in {2}, so reordering them would mislabel the log entry.
        logger.params(request.getBudgetId(), request.getCode(), request.getStatuses(), request.getFilterAccounts(), request.getFilterBics(),
            request.getReportBeginDate(), request.getReportEndDate(), request.getSectionId(), request.getBudgetExpenseType());
        // The logger is passed on to the loader as well, so it can log during loading.
        BudgetExpenseResponse result = new BudgetExpenseResponse(new BudgetExpenseListLoader().getBudgetExpenseData(clientDao, logger, request));
        // The item count fills the {0} of the result pattern.
        logger.result(result.getItems().size());
        return result;
    }

    @POST
    @Path("/list")
    @ServiceMessage(
        message = "Получение списка бюджетов",
        params = "[БИК={0}, счет={1}, дата_начала={2}, дата_окончания={3}]",
        result = "[количество записей={0}]"
    )
    public List<BudgetResponse> getBudgets(@Context("client_dao") IVelnovioDao clientDao, @Context ServiceLogger logger,
                                           @NotNull(message = "Отсутствуют параметры запроса")
                                           @Valid GetBudgetsRequest request) throws SinkerException, DataException {
        // The four values fill {0} to {3}. The dates here have no date format in the pattern, so
        // they are printed in their default form.
        logger.params(request.getBic(), request.getAccount(), request.getBdate(), request.getEdate());
        List<BudgetResponse> result = new BudgetListLoader().getBudgetList(clientDao, logger, request);
        logger.result(result.size());
        return result;
    }

    /**
     * The {id} path segment is bound to budgetId through PathParam. Unlike the other endpoints,
     * this method takes no request body.
     */
    @POST
    @Path("/{id}/codes_sections")
    @ServiceMessage(
        message = "Получение справочника аналитических разрезов",
        params = "[ID_бюджета={0}]",
        result = "[Количество записей={0}]"
    )
    public List<BudgetCodesSectionsResponse> getBudgetCodesSections(@Context("client_dao") IVelnovioDao clientDao,
                                                                    @Context ServiceLogger logger, @PathParam("id") Long budgetId
    ) throws DataException {
        logger.params(budgetId);
        // Sections are loaded for the single budget named in the path.
        List<BudgetCodesSectionsResponse> result = new BudgetCodesSectionsLoader().loadBudgetCodesSections(clientDao, budgetId);
        logger.result(result.size());
        return result;
    }

    @POST
    @Path("/report")
    @ServiceMessage(
        message = "Получение отчета по бюджету",
        params = "[ID_бюджета={0}, ID_разрезов={1}, включать_внебюджетные={2}]",
        result = "[количество записей={0}]"
    )
    public BudgetReportResponse getBudgetReport(@Context("client_dao") IVelnovioDao clientDao, @Context ServiceLogger logger,
                                                @NotNull(message = "Отсутствуют параметры запроса")
                                                @Valid BudgetReportRequest request) throws DataException {
        // The include-non-budget flag goes into {2} as a boolean.
        logger.params(request.getBudgetId(), request.getSectionIds(), request.isIncludeNonBudget());
        BudgetReportResponse result = new BudgetReportLoader().loadBudgetReport(clientDao, request);
        // The result count is the number of report detail rows, not a count of budgets.
        logger.result(result.getDetails().size());
        return result;
    }

}
