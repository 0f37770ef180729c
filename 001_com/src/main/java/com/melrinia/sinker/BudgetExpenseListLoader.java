/*
 * Lists budget expense rows and supplies shared helpers to other loaders. There are two entry
 * points: invoke works from request parameters and getBudgetExpenseData from a typed
 * BudgetExpenseRequest. Both fill a BudgetExtractFilter and pass it to load, which runs
 * BudgetExtractReport and turns runtime failures into SinkerException through error. The static
 * helpers parse Long and Date parameters, build list responses with a default CT header and format
 * dates; BalanceLoader and BudgetCodesSectionsLoader call them too.
 */
package com.melrinia.sinker;

import com.melrinia.sinker.budget.BudgetExtractReport;
import com.melrinia.sinker.budget.BudgetExtractReport.BudgetExtractFilter;
import com.melrinia.sinker.core.document.Status;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.services.impl.budget.model.BudgetExpenseRequest;
import com.melrinia.sinker.services.rest.ServiceLogger;
import com.melrinia.sinker.util.DateUtils;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.util.StringUtils;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.sinker.web.protocol.ListResponse;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;
import com.melrinia.sinker.web.protocol.ResponseType;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Бюджетные списания (строки расшифровки документов doc/budget_expense_list) по бюджету, статье
 * и разрезу (GET_BUDGET_EXPENSE_ITEMS). Параметры: BUDGET_ID, CODE, SECTION_ID, STATUS (коды
 * через ';'; без них - все, кроме удаленных), ACCOUNTS и BICS (через ';', попарно), BDATE, EDATE,
 * OPER_TYPE.
 */
public class BudgetExpenseListLoader implements RequestHandler {

    /**
     * Request parameter names. BUDGET_ID is also used by BudgetCodesSectionsLoader.
     */
    public static final String
            BUDGET_ID = "BUDGET_ID",
            CODE = "CODE",
            SECTION_ID = "SECTION_ID",
            STATUS = "STATUS",
            ACCOUNTS = "ACCOUNTS",
            BICS = "BICS",
            BEGIN_DATE = "BDATE",
            END_DATE = "EDATE",
            OPER_TYPE = "OPER_TYPE";

    @Override
    public Response invoke(Request request) throws SinkerException {
        RequestParam param = request.param;
        IVelnovioDao dao = (IVelnovioDao) param.get("$client_dao");

        BudgetExtractFilter filter = new BudgetExtractFilter();
        // Here BUDGET_ID and SECTION_ID are optional: getLong returns null when they are blank,
        // but still rejects non-numeric text.
        filter.setBudgetId(getLong(param, BUDGET_ID, false));
        filter.setBudgetCode(StringUtils.trimToNull(param.getProperty(CODE)));
        filter.setSectionId(getLong(param, SECTION_ID, false));
        // Dates stay trimmed strings; unlike getDate, nothing here parses them.
        filter.setBdate(StringUtils.trimToNull(param.getProperty(BEGIN_DATE)));
        filter.setEdate(StringUtils.trimToNull(param.getProperty(END_DATE)));
        filter.setOperType(StringUtils.trimToNull(param.getProperty(OPER_TYPE)));
        String statuses = StringUtils.trimToNull(param.getProperty(STATUS));
        // Status codes are parsed only when STATUS is given; otherwise the filter keeps its own
        // default states.
        if (statuses != null)
            filter.setStates(toStates(StringUtils.split(statuses, ";")));
        String accounts = StringUtils.trimToNull(param.getProperty(ACCOUNTS));
        // BICS is read only when ACCOUNTS is present and is split the same way, so accounts and
        // BICs pair by position in the two lists.
        if (accounts != null) {
            filter.setAccounts(StringUtils.split(accounts, ";").toArray(new String[0]));
            filter.setBics(StringUtils.split(param.getProperty(BICS, ""), ";").toArray(new String[0]));
        }

        // A null logger makes errors go to Handler.writeLog.
        return new Response(request.uid, toListResponse("budget_expense_items",
                load(dao, filter, null, "CanNotGetBudgetExpenseItems"), new HashMap<String, String>()), "list");
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    public List<Content> getBudgetExpenseData(IVelnovioDao dao, ServiceLogger logger, BudgetExpenseRequest request)
            throws SinkerException {
        BudgetExtractFilter filter = new BudgetExtractFilter();
        filter.setBudgetId(request.getBudgetId());
        filter.setBudgetCode(StringUtils.trimToNull(request.getCode()));
        filter.setSectionId(request.getSectionId());
        filter.setBdate(formatDate(request.getReportBeginDate()));
        filter.setEdate(formatDate(request.getReportEndDate()));
        filter.setOperType(StringUtils.trimToNull(request.getBudgetExpenseType()));
        // On this path statuses arrive as strings and go to Status.valueOf(String), while invoke
        // parses numeric codes through toStates.
        if (request.getStatuses() != null && !request.getStatuses().isEmpty()) {
            Status[] states = new Status[request.getStatuses().size()];
            for (int i = 0; i < states.length; i++)
                states[i] = Status.valueOf(request.getStatuses().get(i));
            filter.setStates(states);
        }
        if (request.getFilterAccounts() != null && !request.getFilterAccounts().isEmpty()) {
            filter.setAccounts(request.getFilterAccounts().toArray(new String[0]));
            // Without BICS, a null-filled array as long as the account list is used, so every
            // account still has a matching BIC slot.
            filter.setBics(request.getFilterBics() == null ? new String[request.getFilterAccounts().size()]
                    : request.getFilterBics().toArray(new String[0]));
        }
        return load(dao, filter, logger, "CanNotGetBudgetExpenseItems");
    }

    /**
     * Строки отчета по фильтру; ошибка пишется в журнал (в журнал сервиса, если он задан).
     */
    static List<Content> load(IVelnovioDao dao, BudgetExtractFilter filter, ServiceLogger logger, String errorKey)
            throws SinkerException {
        try {
            // A new BudgetExtractReport is built for each call and listed at once.
            return new BudgetExtractReport(dao, filter).list();
        } catch (RuntimeException e) {
            throw error(logger, errorKey, e);
        }
    }

    /**
     * Returns the exception rather than throwing it, so callers write throw error(...). With a
     * service logger, the message is joined with the exception's string form. Without one, both
     * the message and the exception go to Handler.writeLog.
     */
    static SinkerException error(ServiceLogger logger, String errorKey, Exception e) {
        if (logger == null)
            Handler.writeLog(Messages.get(errorKey), e);
        else
            logger.error(Messages.get(errorKey) + ": " + e);
        return new SinkerException(4, Messages.get(errorKey), e);
    }

    /**
     * A CT already in the header takes precedence over type. The given header map is changed in
     * place and becomes the response header itself.
     */
    static ListResponse<Content> toListResponse(String type, List<Content> rows, Map<String, String> header) {
        if (!header.containsKey("CT"))
            header.put("CT", type);
        ListResponse<Content> response = new ListResponse<Content>();
        response.setResponseType(ResponseType.list);
        response.setHeader(header);
        response.setContent(rows);
        return response;
    }

    /**
     * A blank value counts as missing. For example, " 42 " trims to 42, while "abc" raises
     * InvalidParam naming the parameter and the raw value. A blank value gives null if not
     * required and ParamNotFound if required.
     */
    static Long getLong(RequestParam param, String name, boolean required) throws SinkerException {
        String value = StringUtils.trimToNull(param.getProperty(name));
        if (value == null) {
            if (required)
                throw new SinkerException(4, Messages.get("ParamNotFound", name));
            return null;
        }
        try {
            return Long.valueOf(value);
        } catch (NumberFormatException e) {
            throw new SinkerException(4, Messages.get("InvalidParam", name, value));
        }
    }

    static Date getDate(RequestParam param, String name) throws SinkerException {
        String value = StringUtils.trimToNull(param.getProperty(name));
        if (value == null)
            return null;
        // An unparsable value raises InvalidParam instead of returning null, so a null from this
        // method always means the parameter was absent or blank.
        Date date = DateUtils.parseDate(value, false);
        if (date == null)
            throw new SinkerException(4, Messages.get("InvalidParam", name, value));
        return date;
    }

    /**
     * Null-safe conversion used to pass typed request dates to the filter as strings.
     */
    static String formatDate(Date date) {
        return date == null ? null : DateUtils.formatDate(date);
    }

    /**
     * Each code is trimmed and parsed as an int before Status.valueOf. NumberFormatException
     * extends IllegalArgumentException, so a non-numeric code is caught too and reported with its
     * raw text under STATUS.
     */
    private static Status[] toStates(List<String> codes) throws SinkerException {
        Status[] states = new Status[codes.size()];
        for (int i = 0; i < states.length; i++) {
            try {
                states[i] = Status.valueOf(Integer.parseInt(codes.get(i).trim()));
            } catch (IllegalArgumentException e) {
                throw new SinkerException(4, Messages.get("InvalidParam", STATUS, codes.get(i)));
            }
        }
        return states;
    }
}
