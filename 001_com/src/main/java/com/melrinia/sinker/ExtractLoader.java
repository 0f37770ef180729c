/*
 * Builds an account statement (extract) for one internal or external account and returns it as a
 * list of operation rows plus a header of totals and balances. Requests arrive either through
 * invoke, which reads flat request parameters, or through the public createContentListResponse,
 * which reads a StatementRequest; both gather filter values into a Content map and meet in the
 * private createContentListResponse. That method resolves the account, checks the "opers"
 * permission and builds a comparator, then hands off to selectDocuments. selectDocuments clamps
 * the period to the account's open and closing dates, builds a query string with getOpersQuery,
 * loads and sorts the operations, and derives turnovers and opening and closing balances from the
 * operations or from the saldo records. Every failure after account lookup reaches the caller as a
 * SinkerException.
 */
package com.melrinia.sinker;

import __.px;

import com.melrinia.sinker.core.AccountInfo;
import com.melrinia.sinker.core.AccountOperation;
import com.melrinia.sinker.core.AccountSaldo;
import com.melrinia.sinker.core.ExtAccountOperation;
import com.melrinia.sinker.core.ExtAccountSaldo;
import com.melrinia.sinker.core.ExtAccountsInfo;
import com.melrinia.sinker.core.Profile;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.dao.SystemProperties;
import com.melrinia.sinker.export.ExportHelper;
import com.melrinia.sinker.export.opers.sort.OpersComparatorFactory;
import com.melrinia.sinker.services.impl.statement.model.StatementRequest;
import com.melrinia.sinker.services.impl.statement.model.StatementRequestExtFields;
import com.melrinia.sinker.services.rest.ServiceLogger;
import com.melrinia.sinker.util.AccountUtils;
import com.melrinia.sinker.util.DateUtils;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.util.NumberUtils;
import com.melrinia.sinker.util.QueryResolver;
import com.melrinia.sinker.util.StringUtils;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.sinker.web.protocol.ListResponse;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;
import com.melrinia.sinker.web.protocol.ResponseType;
import com.velnovio.IMatcher;

import java.io.IOException;
import java.math.BigDecimal;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class ExtractLoader implements RequestHandler {
    /**
     * Report type used by the public StatementRequest entry point; it is written to the header
     * under "CT".
     */
    public static final String OPERS = "doc/extract";

    /**
     * Request parameter names read by invoke; the values are passed on to OpersComparatorFactory,
     * and FORMAT also switches zero-amount filtering on for "brief" and "standard".
     */
    public static final String SORTING_ORDER = "SORTING_ORDER";
    public static final String FORMAT = "FORMAT";

    public static final String F_OPER_TYPE              = "OPER_TYPE";
    public static final String F_CORR_BANK_BIC          = "CORR_BANK_BIC";
    public static final String F_CORR_ACC               = "CORR_ACC";
    public static final String F_OPER_CODE              = "OPER_CODE";
    public static final String F_PAY_DOC_CIPHER         = "PAY_DOC_CIPHER";
    public static final String F_PAY_DOC_NUM            = "PAY_DOC_NUM";
    public static final String F_PAY_DOC_DATE           = "PAY_DOC_DATE";
    public static final String F_IS_EXT_ACCOUNT         = "IS_EXT_ACCOUNT";
    public static final String F_BIC                    = "BIC";
    /**
     * Parameter names for account lookup; invoke falls back to the older "ACCOUNT" and "BRANCH"
     * names when ACCS or BIC are absent.
     */
    public static final String F_ACCOUNT                = "ACCS";
    public static final String F_TYPE                   = "TYPE";
    public static final String F_ACCOUNT_ID             = "ACCOUNT_ID";
    public static final String F_BEGIN_DATE             = "BDATE";
    public static final String F_END_DATE               = "EDATE";
    public static final String F_OPER_HASH              = "OPER_HASH";

    public static final String F_AMOUNT_FROM            = "AMOUNT_FROM";
    public static final String F_AMOUNT_TO              = "AMOUNT_TO";
    public static final String F_CORR_NAME              = "CORR_NAME";
    public static final String F_CORR_INN               = "CORR_INN";
    public static final String F_DOC_NUM                = "DOC_NUM";
    public static final String F_CHARGE_KBK             = "CHARGE_KBK";
    public static final String F_OPER_DETAILS           = "OPER_DETAILS";
    /**
     * When its value is "true", turnovers are summed from the loaded operations and the opening
     * and closing balances are left blank in the header.
     */
    public static final String F_GET_SELECTED_OPERS     = "F_GET_SELECTED_OPERS";

    public static final String EF_NAME                  = "EF_NAME";
    public static final String EF_VALUE                 = "EF_VALUE";
    public static final String EF_OPERAND               = "EF_OPERAND";

    /**
     * Holds "true" or "false" in the filter map; getOpersQuery then adds a clause that excludes
     * operations whose debit and credit are both null or zero.
     */
    public static final String F_IGNORE_ZERO_AMOUNT_OPERATIONS = "IGNORE_ZERO_AMOUNT_OPERATIONS";


    /**
     * Fields that count as a user filter in useFilter and are copied back into the header;
     * F_OPER_HASH, F_PAY_DOC_* and F_IGNORE_ZERO_AMOUNT_OPERATIONS are not listed, so on their own
     * they do not switch turnovers to operation sums.
     */
    private static final String[] EXTENDED_FILTER_FIELD_NAMES = {
            F_OPER_TYPE, F_AMOUNT_FROM, F_AMOUNT_TO, F_CORR_NAME, F_CORR_BANK_BIC, F_CORR_ACC,
            F_CORR_INN, F_DOC_NUM, F_CHARGE_KBK, F_OPER_DETAILS, EF_NAME
    };

    private static final QueryResolver QUERY_RESOLVER = new QueryResolver();
    /**
     * Date format from DateUtils used for query literals and header dates; one instance is created
     * per loader and used by all of its calls.
     */
    private SimpleDateFormat sdf;

    public ExtractLoader() {
        sdf = DateUtils.getSDF();
    }

    public boolean isReadOnly() {
        return true;
    }

    @Override
    public Response invoke(Request request) throws SinkerException {
        RequestParam pr = request.param;
        IVelnovioDao dao = (IVelnovioDao) pr.get("$client_dao");

        String sortingOrder = pr.getProperty(SORTING_ORDER);
        String format = pr.getProperty(FORMAT);

        // The older names are read first so that ACCS and BIC, when present, take precedence over
        // them.
        String oldAccountNumber = pr.getProperty("ACCOUNT");
        String oldBic = pr.getProperty("BRANCH");
        String accountNumber = pr.getProperty(F_ACCOUNT, oldAccountNumber);
        String bic = pr.getProperty(F_BIC, oldBic);
        String accountId = pr.getProperty(F_ACCOUNT_ID);

        // Проверяем входные параметры
        if ( accountNumber == null && accountId == null) {
            // An account id replaces the number and BIC pair, so each of those is required only
            // when ACCOUNT_ID is missing; TYPE is always required.
            throw new SinkerException(4, Messages.get("ParamNotFound", F_ACCOUNT));
        }
        if ( bic == null && accountId == null) {
            throw new SinkerException(4, Messages.get("ParamNotFound", F_BIC));
        }
        String type = pr.getProperty(F_TYPE);
        if (type == null) {
            throw new SinkerException(4, Messages.get("ParamNotFound", F_TYPE));
        }

        // Any value other than a case-insensitive "true" leaves the permission check on.
        boolean ignoreCheckPermission = Boolean.valueOf(pr.getProperty("IGNORE_CHECK_REPORT_PERMISSION"));

        // Only non-empty values are kept, and an EF_NAME containing "EMPTY" is dropped by
        // setFilterIfNotNull.
        Content content = createFilterParams(pr);

        StatementRequest statementRequest = new StatementRequest();
        statementRequest.setBeginDate(getDate(pr, F_BEGIN_DATE));
        statementRequest.setEndDate(getDate(pr, F_END_DATE));
        statementRequest.setExternalAccount(Boolean.valueOf(pr.getProperty(F_IS_EXT_ACCOUNT)));
        statementRequest.setCurrency(StringUtils.trimToNull(pr.getProperty("cur")));
        statementRequest.setAccountId(accountId);
        statementRequest.setPayDocDate(pr.getProperty(F_PAY_DOC_DATE));
        // The zero-amount flag is set here rather than in createFilterParams because it depends on
        // FORMAT as well as on the parameter itself; when it is not set, the flag is absent and
        // getOpersQuery treats it as false.
        if ("brief".equals(format) || "standard".equals(format)
                || "true".equals(pr.getProperty(F_IGNORE_ZERO_AMOUNT_OPERATIONS))) {
            content.put(F_IGNORE_ZERO_AMOUNT_OPERATIONS, "true");
        }
        // An empty map is passed as null; getOpersQuery and useFilter then add no filter clauses
        // and report no filter.
        ListResponse<Content> listResponse = createContentListResponse(
                null, dao, accountNumber, bic, statementRequest, sortingOrder, format, type, ignoreCheckPermission,
                content.isEmpty() ? null : content);

        return new Response(request.uid, listResponse, "list");
    }

    /**
     * Entry point for callers holding a StatementRequest: copies its scalar and extended filter
     * fields into a Content map and delegates with report type OPERS, the request's own sort state
     * and format, and the permission check enabled.
     */
    public ListResponse<Content> createContentListResponse(
            ServiceLogger logger, IVelnovioDao dao, String accountNumber, String bic, StatementRequest request)
            throws SinkerException {

        Content additionalParams = new Content();
        // Unlike invoke, the flag is always present here, taken from the format or the client
        // profile, so the map passed on is never empty.
        String ignoreZeroAmountOperations = isIgnoreZeroAmountOperations(dao, request.getFormat());
        additionalParams.put(F_IGNORE_ZERO_AMOUNT_OPERATIONS, ignoreZeroAmountOperations);

        setFilterIfNotNull(additionalParams, F_PAY_DOC_NUM, request.getPayDocNumber());
        setFilterIfNotNull(additionalParams, F_PAY_DOC_DATE, request.getPayDocDate());
        setFilterIfNotNull(additionalParams, F_PAY_DOC_CIPHER, request.getPayDocCipher());
        setFilterIfNotNull(additionalParams, F_OPER_CODE, request.getOperationCode());
        setFilterIfNotNull(additionalParams, F_OPER_HASH, request.getOperationHash());
        // Always stored, because "false" is non-empty; only the value "true" changes behaviour in
        // selectDocuments.
        setFilterIfNotNull(additionalParams, F_GET_SELECTED_OPERS, Boolean.toString(request.isSelectedOpers()));

        StatementRequestExtFields ef = request.getExtendedFilter();
        if (ef != null) {
            setFilterIfNotNull(additionalParams, F_AMOUNT_FROM, ef.getMinAmount());
            setFilterIfNotNull(additionalParams, F_AMOUNT_TO, ef.getMaxAmount());
            setFilterIfNotNull(additionalParams, F_CORR_ACC, ef.getCorrespondentAccount());
            setFilterIfNotNull(additionalParams, F_CORR_BANK_BIC, ef.getCorrespondentBankBic());
            setFilterIfNotNull(additionalParams, F_CORR_INN, ef.getCorrespondentInn());
            setFilterIfNotNull(additionalParams, F_CORR_NAME, ef.getCorrespondentName());
            setFilterIfNotNull(additionalParams, F_OPER_TYPE, ef.getOperationType());
            setFilterIfNotNull(additionalParams, F_DOC_NUM, ef.getNumDoc());
            setFilterIfNotNull(additionalParams, F_CHARGE_KBK, ef.getChargeKbk());
            setFilterIfNotNull(additionalParams, F_OPER_DETAILS, ef.getOperationDetails());
            setFilterIfNotNull(additionalParams, EF_NAME, ef.getEfName());
            setFilterIfNotNull(additionalParams, EF_VALUE, ef.getEfValue());
            setFilterIfNotNull(additionalParams, EF_OPERAND, ef.getEfOperand());
        }

        return createContentListResponse(
                logger, dao, accountNumber, bic, request, request.getColumnSortState(), request.getFormat(), OPERS,
                false, additionalParams);
    }

    /**
     * Returns "true" for the "brief" and "standard" formats without loading anything. Otherwise it
     * returns "false" only when the client profile has profile.opers.showRevaluations equal to the
     * string "true", so all operations are shown.
     */
    private String isIgnoreZeroAmountOperations(IVelnovioDao dao, String format) {
        if ("brief".equals(format) || "standard".equals(format)) {
            return "true";
        }
        // A missing "profile" key leaves opersMap null and ends with the default "true".
        try {
            Profile clientProfile = dao.loadExistsClientProfile();
            Map<String, Object> decodedProfile = OfflineUtils.parseObject(clientProfile.getContent(), Map.class);
            Map<String, Object> profileMap = (Map<String, Object>) decodedProfile.get("profile");
            Map<String, Object> opersMap = profileMap == null ? null : (Map<String, Object>) profileMap.get("opers");
            if (opersMap != null && "true".equals(opersMap.get("showRevaluations"))) { // нужно показывать все операции
                return "false";
            }
        } catch (SinkerException | IOException e) {
            // A failure to load or parse the profile falls back to hiding zero-amount operations.
            return "true";
        }
        return "true";
    }

    /**
     * Shared core of both entry points: resolves the account to an AccountInfo or ExtAccountsInfo,
     * gets its currency for the comparator, checks permission, then calls selectDocuments with the
     * account object, the filters and the comparator.
     */
    private ListResponse<Content> createContentListResponse(
            ServiceLogger logger, IVelnovioDao dao, String accountNumber, String bic, StatementRequest request,
            String sortingOrder, String format, String reportType, boolean ignoreCheckPermission,
            Content additionalParams)
            throws SinkerException {

        Object accountInfo;
        String accountCurrency;
        try {
            String currency = request.getCurrency();
            String accountId = request.getAccountId();
            // External accounts are looked up by id when one is given, otherwise by BIC, number
            // and currency; either lookup throws when nothing is found.
            if (request.isExternalAccount()) {
                accountInfo = accountId == null ? findExtAccount(dao, bic, accountNumber, currency) :
                        findExtAccountById(dao, accountId);
                ExtAccountsInfo extAccountsInfo = (ExtAccountsInfo) accountInfo;
                // The external account's currency sits at index 3 of its content array, the same
                // index selectDocuments reads.
                accountCurrency = extAccountsInfo.content[3].toString();
            } else {
                accountInfo = getAccountInfo(dao, request, accountId, bic, accountNumber, currency);
                accountCurrency = ((AccountInfo) accountInfo).currency;
            }
        } catch (Exception e) {
            // Any lookup failure, including a non-numeric accountId, becomes CanNotGetOpers with
            // the original as cause; it is logged only when no ServiceLogger is given.
            if (logger == null) {
                Handler.writeLog(
                        ExtractLoader.class.getSimpleName() + ": " + Messages.get("CanNotGetOpers"), e);
            }
            throw new SinkerException(4, Messages.get("CanNotGetOpers"), e);
        }

        // The permission lookup is skipped entirely when ignoreCheckPermission is true.
        boolean hasPermission = ignoreCheckPermission || hasPermissions(logger, dao);
        if (!hasPermission) {
            throw new SinkerException(4, Messages.get("HasNoReportPermissions"));
        }

        // The comparator is built before the operations are loaded and is applied in
        // selectDocuments after the turnovers are summed.
        Comparator<AccountOperation> comparator = OpersComparatorFactory.getAccountOperationComparator(
                sortingOrder, format, accountCurrency);
        return selectDocuments(logger, dao, request.getBeginDate(),
                request.getEndDate(), reportType, accountInfo, additionalParams, comparator);
    }

    /**
     * Without an id, finds internal accounts active on a date and takes the first one; with an id,
     * loads the account directly, where Integer.parseInt throws on a non-numeric id.
     */
    private AccountInfo getAccountInfo(
            IVelnovioDao dao, StatementRequest request, String accountId, String bic, String account, String currency)
            throws Exception {
        if (accountId == null) {
            // The payment document date, when given, decides which account version is active;
            // otherwise the report begin date does, and it may be null.
            Date date = request.getPayDocDate() == null
                    ? request.getBeginDate()
                    : DateUtils.parseDate(request.getPayDocDate());
            List<AccountInfo> accounts = dao.findAccountsByActiveDate(bic, account, currency, date);
            if (accounts.isEmpty()) {
                throw new SinkerException(4, MessageFormat
                        .format("Счет с БИК {0}, номером {1}, валютой {2} и датой активности {3} не найден", bic,
                                account, currency, date));
            }
            // When several accounts match, only the first in the DAO's order is used.
            return accounts.get(0);
        } else {
            return dao.findAccount(Integer.parseInt(accountId));
        }
    }


    /**
     * Permission is granted when the client has any non-null permission value for "opers"; a
     * lookup failure becomes ClientInfoNotFound.
     */
    private static boolean hasPermissions(ServiceLogger logger, IVelnovioDao dao)
            throws SinkerException {
        try {
            String clientPermission = dao.getClientPermission("opers");
            return clientPermission != null;
        } catch (px e) {
            if (logger == null) Handler.writeLog("При получении ClientInfo", e);
            throw new SinkerException(4, Messages.get("ClientInfoNotFound"), e);
        }
    }

    /**
     * Stores the value only when it is neither null nor empty, and drops EF_NAME values containing
     * "EMPTY"; for example, EF_NAME "EMPTY_FIELD" leaves the map without EF_NAME, so no
     * extended-field clause is built.
     */
    private void setFilterIfNotNull(Content content, String filterName, String filterValue) {
        if (StringUtils.isNotEmpty(filterValue)) {
            if (!EF_NAME.equals(filterName) || !filterValue.contains("EMPTY")) {
                content.put(filterName, filterValue);
            }
        }
    }

    /**
     * Copies every known filter parameter, including the pay-document and hash fields, from the
     * request into a new Content map using the same rules as setFilterIfNotNull.
     */
    private Content createFilterParams(RequestParam pr) {
        String[] filterNames =
                {F_AMOUNT_FROM, F_AMOUNT_TO, F_CORR_ACC, F_CORR_BANK_BIC, F_CORR_INN, F_CORR_NAME, F_OPER_TYPE,
                        F_DOC_NUM, F_CHARGE_KBK, F_OPER_DETAILS, F_OPER_CODE, F_PAY_DOC_CIPHER, F_PAY_DOC_NUM,
                        F_PAY_DOC_DATE, EF_NAME, EF_VALUE, EF_OPERAND, F_OPER_HASH, F_GET_SELECTED_OPERS};
        Content additionalParams = new Content();
        for (String filterName : filterNames) {
            String filterValue = pr.getProperty(filterName);
            setFilterIfNotNull(additionalParams, filterName, filterValue);
        }
        return additionalParams;
    }

    /**
     * Builds the query text for listAccountOperation. Placeholders {0} and {1} are always present,
     * {3} appears only for an operation-hash filter, and {2} can come only from the QueryResolver
     * fragment, since nothing else here writes it.
     */
    private String getOpersQuery(Date fromDate, Date toDate, Content additionalParams) {
        // {0} is paired with the account id and {1} with the LastOperDate matcher passed by
        // selectDocuments.
        String resultQuery = "accountId=={0} && date match{1}";

        if (fromDate != null) {
            resultQuery += " && date>='" + sdf.format(fromDate) + "'";
        }
        // The end bound is exclusive and moved one day forward, so the whole end day is included;
        // for an end date on the 31st the clause reads date < the 1st of the next month. toDate
        // must not be null, and selectDocuments always fills it.
        resultQuery += " && date<'" + sdf.format(DateUtils.addDays(toDate, 1)) + "'";

        if (additionalParams != null) {
            // A hash filter replaces every other filter, including the zero-amount one; the hash
            // list itself is passed separately as the {3} argument.
            if (additionalParams.get(F_OPER_HASH) != null) {
                resultQuery += " && zzzzzzzzzoperHash IN {3}";
            } else {
                String operType = additionalParams.get(F_OPER_TYPE);
                if (operType != null) {
                    // The value "-1" selects operations with a positive debit; any other non-null
                    // value selects a positive credit.
                    if (operType.equals("-1")) {
                        resultQuery += " && debit>0.00";
                    } else {
                        resultQuery += " && credit>0.00";
                    }
                }

                // Boolean.valueOf gives false for a missing flag, so the clause is added only when
                // the map holds "true".
                boolean ignoreZeroAmountOperations = Boolean.valueOf(additionalParams.get(F_IGNORE_ZERO_AMOUNT_OPERATIONS));
                if (ignoreZeroAmountOperations) {
                    resultQuery += " && ((debit!=NULL && debit!=0.00) || (credit!=NULL && credit!=0.00))";
                }

                String amountFrom = additionalParams.get(F_AMOUNT_FROM);
                if (amountFrom != null) {
                    // The amount is trimmed and rewritten in plain notation, so " 1E+3 " becomes
                    // 1000; text that is not a number throws NumberFormatException, which
                    // selectDocuments turns into CanNotGetOpers.
                    amountFrom = new BigDecimal(amountFrom.trim()).toPlainString();
                    resultQuery += " && (credit>=" + amountFrom + " || debit>=" + amountFrom + ")";
                }

                String amountTo = additionalParams.get(F_AMOUNT_TO);
                if (amountTo != null) {
                    amountTo = new BigDecimal(amountTo.trim()).toPlainString();
                    resultQuery += " && (credit<=" + amountTo + "|| debit<=" + amountTo + ")";
                }

                String corrName = additionalParams.get(F_CORR_NAME);
                if (corrName != null) {
                    corrName = addEscChar(corrName);
                    // Text filters are escaped with addEscChar before being quoted; name, KBK and
                    // purpose use "has", while BIC, INN, account and numbers need an exact "=="
                    // match.
                    resultQuery += " && corrName has \"" + corrName + "\"";
                }

                String corrBankBic = additionalParams.get(F_CORR_BANK_BIC);
                if (corrBankBic != null) {
                    resultQuery += " && corrBankBic==\"" + addEscChar(corrBankBic) + "\"";
                }

                String corrInn = additionalParams.get(F_CORR_INN);
                if (corrInn != null) {
                    resultQuery += " && corrInn==\"" + addEscChar(corrInn) + "\"";
                }

                String corrAcc = additionalParams.get(F_CORR_ACC);
                if (corrAcc != null && !corrAcc.isEmpty()) {
                    resultQuery += " && corrAcc==\"" + addEscChar(corrAcc) + "\"";
                }

                String docNum = additionalParams.get(F_DOC_NUM);
                if (docNum != null) {
                    resultQuery += " && documentNumber==\"" + addEscChar(docNum) + "\"";
                }

                String chargeKbk = additionalParams.get(F_CHARGE_KBK);
                if (chargeKbk != null) {
                    resultQuery += " && chargeKbk has \"" + addEscChar(chargeKbk) + "\"";
                }

                String operDetails = additionalParams.get(F_OPER_DETAILS);
                if (operDetails != null) {
                    operDetails = addEscChar(operDetails);
                    resultQuery += " && paymentPurpose has \"" + operDetails + "\"";
                }

                String operCode = additionalParams.get(F_OPER_CODE);
                if (operCode != null) {
                    resultQuery += " && operationCode==\"" + addEscChar(operCode) + "\"";
                }

                String payDocCipher = additionalParams.get(F_PAY_DOC_CIPHER);
                if (payDocCipher != null) {
                    // A comma-separated value becomes a quoted IN list, for example 01,02 becomes
                    // ("01", "02"); escaping runs first, so quotes inside a value stay escaped.
                    resultQuery += " && zzzzzzPayDocCipher IN (\"" + addEscChar(payDocCipher).replace(",", "\", \"") + "\")";
                }

                String payDocNum = additionalParams.get(F_PAY_DOC_NUM);
                if (payDocNum != null) {
                    resultQuery += " && zzzzzzPayDocNum==\"" + addEscChar(payDocNum) + "\"";
                }

                String payDocDate = additionalParams.get(F_PAY_DOC_DATE);
                if (payDocDate != null) {
                    // The date is parsed and reformatted with sdf, so the literal always uses the
                    // same pattern as the period bounds.
                    resultQuery += " && zzzzzzPayDocDate=='" + sdf.format(DateUtils.parseDate(payDocDate)) + "'";
                }

                String efName = additionalParams.get(EF_NAME);
                if (efName != null) {
                    String efValue = additionalParams.get(EF_VALUE);
                    if (efValue != null) {
                        efValue = addEscChar(efValue);
                    }

                    String efOperand = additionalParams.get(EF_OPERAND);
                    // The clause for an extended field is built by QueryResolver from name,
                    // operand and escaped value; a null result adds nothing.
                    String addQuery = QUERY_RESOLVER.buildAddQuery(efName, efOperand, efValue);
                    if (addQuery != null) {
                        resultQuery += addQuery;
                    }
                }
            }

        }
        return resultQuery;
    }

    /**
     * Turns the resolved account into statement rows and header values. Order matters: the period
     * is validated and clamped first, the query is built from the final dates, the operations are
     * loaded, totalled and sorted, then the balances and header are filled. Every exception
     * inside, including the SinkerExceptions thrown here, is rethrown as CanNotGetOpers with the
     * original as cause.
     */
    private ListResponse<Content> selectDocuments(
            ServiceLogger logger, IVelnovioDao dao, Date reportBeginDate, Date reportEndDate,
            String reportType, Object accountInfo, Content additionalParams, Comparator<AccountOperation> comparator)
            throws SinkerException {
        // Account Info
        int accountId;
        String bic, currency, account;
        // Account type, closing date and free balance keep these defaults for external accounts,
        // which do not supply them.
        int accountType = 0;
        Date openDate, closingDate = null;
        boolean isExternal;
        BigDecimal freeBalance = null;
        Date freeBalanceDate = null;

        ListResponse<Content> res = new ListResponse<>();
        res.setResponseType(ResponseType.list);
        Content h = new Content();
        res.setHeader(h);
        try {
            // прекращается запрос в случае если:
            // - нет такого счета
            if (accountInfo instanceof AccountInfo) {
                AccountInfo info = (AccountInfo) accountInfo;
                isExternal = false;
                accountId = info.id;
                bic = info.bic;
                currency = info.currency;
                account = info.account;
                accountType = info.type;
                freeBalance = info.zfreeBalance;
                freeBalanceDate = info.zzfreeBalanceDate;
                openDate = info.openDate;
                closingDate = info.zzzzClosingDate;
            } else if (accountInfo instanceof ExtAccountsInfo) {
                // External accounts keep their data in a content array: index 0 is the account
                // number, 1 the type, 2 the BIC and 3 the currency.
                ExtAccountsInfo info = (ExtAccountsInfo) accountInfo;
                isExternal = true;
                accountId = (int) info.externalId;
                bic = info.content[2].toString();
                currency = info.content[3].toString();
                account = info.content[0].toString();
                accountType = Integer.valueOf(info.content[1].toString());
                // An external account has no stored open date, so it is set to the day after the
                // first saldo returned; with no saldo at all, the statement is refused.
                AccountSaldo saldos = getEarliestExtAccountSaldo(dao, accountId);
                if (saldos == null) {
                    throw new SinkerException(4, Messages.get("NoOperationsForAccount"));
                }
                // дата открытия внешнего счета - день после самого раннего сальдо
                openDate = DateUtils.addDays(saldos.date, 1);
            } else {
                throw new SinkerException(4, "\"accountInfo\" is not a valid instance");
            }

            // The open date truncated by DateUtils serves as the earliest allowed begin date and
            // as the lower bound for the opening-balance search.
            Date reportBeginDateCheck = DateUtils.truncateDate(openDate).getTime();
            // дата открытия счета не может быть позже даты окончания периода
            if( reportEndDate != null ) {
                // An end date before the open date fails here with its own message, before any
                // begin-date handling.
                DateUtils.checkInterval(reportBeginDateCheck,
                        reportEndDate, Messages.get("ReportEndDateBeforeAccountOpenDate"));
            }

            // дата начала периода не раньше даты открытия счета
            if (reportBeginDate == null) {
                // With no begin date, the statement starts on the open date.
                reportBeginDate = reportBeginDateCheck;
            } else {
                // A begin date before the open date is an error for internal accounts when the
                // system property operations.accountCreationDateWarning is true, its default;
                // otherwise the begin date is moved forward to the open date.
                if (reportBeginDateCheck.after(reportBeginDate) ) {
                    if (!isExternal && isAccountCreationDateWarningNeeded()) {
                        throw new SinkerException(4,
                                Messages.get("ReportBeginDateBeforeAccountOpenDate"));
                    } else {
                        reportBeginDate = reportBeginDateCheck;
                    }
                } else if (closingDate != null) {
                    // For a begin date after the closing date, the begin date is moved back to the
                    // closing date.
                    if (closingDate.before(reportBeginDate)) {
                        reportBeginDate = closingDate;
                    }
                }
            }

            NumberFormat decimalFormat = NumberUtils.getFormat();
            NumberFormat decimalFormatRate = NumberUtils.getFormat(4);

            String messageKey;
            // The missing end date becomes the current moment, and the period check then uses the
            // message for a begin date after today.
            if (reportEndDate == null) {
                //формируем, если не задана текущая
                reportEndDate = new Date();
                messageKey = "ReportBeginDateAfterCurrentDate";
            } else {
                messageKey = "ReportEndDateBeforeReportBeginDate";
            }

            // The end date is also capped at the closing date, so the checked period never runs
            // past it.
            if (closingDate != null && closingDate.before(reportEndDate)) reportEndDate = closingDate;

            // проверяем корректность периода
            DateUtils.checkInterval(reportBeginDate,
                    reportEndDate, Messages.get(messageKey));

            // формируем запрос операций
            String query = getOpersQuery(reportBeginDate, reportEndDate, additionalParams);

            // извлекаем данные из базы
            LastOperDate lastOperDate = new LastOperDate(reportBeginDate);
            // A {2} placeholder, produced only by the QueryResolver fragment, needs a
            // NotContainsMatcher built from EF_VALUE.
            NotContainsMatcher matcher = null;
            if (query.contains("{2}")) {
                matcher = new NotContainsMatcher(additionalParams.get(EF_VALUE));
            }
            // The comma-separated hash filter is split into an array passed as the {3} argument;
            // "a,b" gives two hashes.
            String[] opersHashes = null;
            if (query.contains("{3}")) {
                String operHash = additionalParams.get(F_OPER_HASH);
                opersHashes = operHash.split(",");
            }
            // External accounts load ExtAccountOperation rows; later code reads them as
            // AccountOperation.
            List<?> operations = dao
                    .listAccountOperation(query, accountId, lastOperDate, matcher, opersHashes,
                            isExternal ? ExtAccountOperation.class : AccountOperation.class);

            BigDecimal calcSumCredit = BigDecimal.ZERO;
            BigDecimal calcSumCreditN = BigDecimal.ZERO;
            BigDecimal calcSumDebit = BigDecimal.ZERO;
            BigDecimal calcSumDebitN = BigDecimal.ZERO;

            // Operation-level totals are used only when a user filter is set or selected
            // operations were requested; otherwise the period turnovers come from the saldo
            // records.
            boolean useFilter = useFilter(additionalParams);
            boolean selectedOpers = additionalParams != null
                    && "true".equals(additionalParams.getOrDefault(F_GET_SELECTED_OPERS, "false"));

            // подсчитываем обороты
            for (AccountOperation op : ((List<AccountOperation>) operations)) {
                // With neither condition, every pass skips and the sums stay zero until replaced
                // from the saldo records below.
                if (!useFilter && !selectedOpers) {
                    continue;
                }
                // Operations with operationCode "I" are left out of the totals but still appear as
                // rows; rurOperAmount feeds the N totals only when it is non-empty.
                if (op.debit != null && !"I".equals(op.operationCode)) {
                    calcSumDebit = calcSumDebit.add(op.debit);
                    if (op.rurOperAmount != null && !op.rurOperAmount.isEmpty()) {
                        calcSumDebitN = calcSumDebitN.add(new BigDecimal(op.rurOperAmount));
                    }
                }
                if (op.credit != null && !"I".equals(op.operationCode)) {
                    calcSumCredit = calcSumCredit.add(op.credit);
                    if (op.rurOperAmount != null && !op.rurOperAmount.isEmpty()) {
                        calcSumCreditN = calcSumCreditN.add(new BigDecimal(op.rurOperAmount));
                    }
                }
            }

            ((List<AccountOperation>) operations).sort(comparator);

            // Turnovers are replaced with sums of the saldo records for the period so that they
            // match the stored daily totals rather than the loaded rows.
            if (!useFilter && !selectedOpers) {
                // переопределяем обороты на оборотную ведомость
                AccountSaldo accountTurnover = getAccountTurnover(dao, accountId, reportBeginDate, reportEndDate, isExternal);
                calcSumCredit = accountTurnover.sCredit;
                calcSumCreditN = accountTurnover.sCreditN;
                calcSumDebit = accountTurnover.sDebit;
                calcSumDebitN = accountTurnover.sDebitN;
            }

            // The opening balance comes from the latest saldo between the day before the open date
            // and the report begin date, whatever its turnover; a missing saldo or outSaldo counts
            // as zero.
            AccountSaldo lastSaldo = getLastSaldo(dao, accountId, reportBeginDateCheck, reportBeginDate, isExternal, true);
            // LOD is the date of the latest saldo in the same range that has a positive credit or
            // debit turnover.
            AccountSaldo lastSaldoAny = getLastSaldo(dao, accountId, reportBeginDateCheck, reportBeginDate, isExternal, false);
            Date lod = lastSaldoAny == null ? null : lastSaldoAny.date;
            BigDecimal calcSaldoOutStart = lastSaldo == null || lastSaldo.outSaldo == null
                    ? BigDecimal.ZERO
                    : lastSaldo.outSaldo;
            BigDecimal calcSaldoOutStartN = lastSaldo == null || lastSaldo.outSaldoN == null
                    ? BigDecimal.ZERO
                    : lastSaldo.outSaldoN;
            // The closing balance is derived from the opening balance and turnovers rather than
            // loaded; see getEndSaldoValue.
            BigDecimal calcSaldoOutEnd = getEndSaldoValue(calcSaldoOutStart, calcSumDebit, calcSumCredit, accountType);
            BigDecimal calcSaldoOutEndN = getEndSaldoValue(calcSaldoOutStartN, calcSumDebitN, calcSumCreditN, accountType);

            List<Content> opers = new ArrayList<>(operations.size());
            // Row ids are positions after sorting, starting at "0", so they follow the
            // comparator's order.
            int operNum = 0;
            for (AccountOperation o : ((List<AccountOperation>) operations)) {
                Content c = o.toContent(account, o.date, decimalFormat, decimalFormatRate, true);

                c.put("CUR", currency);
                c.put("ID", Integer.toString(operNum++));
                opers.add(c);
            }

            h.put("AC", account);
            h.put("ACCOUNT_ID", String.valueOf(accountId));
            h.put("IS_EXT_ACCOUNT", String.valueOf(isExternal));
            h.put("CT", reportType);
            h.put("CAT", String.valueOf(accountType));
            h.put("BD", sdf.format(reportBeginDate));
            h.put("ED", sdf.format(reportEndDate));
            // Balances are blanked where the totals no longer describe the whole account: both for
            // selected operations, and the closing balance for any filter.
            h.put("IB", selectedOpers ? "" : decimalFormat.format(calcSaldoOutStart));
            h.put("OB", useFilter || selectedOpers ? "" : decimalFormat.format(calcSaldoOutEnd));
            h.put("CV", calcSumCredit == null ? "" : decimalFormat.format(calcSumCredit));
            h.put("DV", calcSumDebit == null ? "" : decimalFormat.format(calcSumDebit));
            h.put("IBN", calcSaldoOutStartN == null || selectedOpers ? "" : decimalFormat.format(calcSaldoOutStartN));
            h.put("OBN", useFilter || selectedOpers || calcSaldoOutEndN == null ? "" : decimalFormat.format(calcSaldoOutEndN));
            h.put("CVN", calcSumCreditN == null ? "" : decimalFormat.format(calcSumCreditN));
            h.put("DVN", calcSumDebitN == null ? "" : decimalFormat.format(calcSumDebitN));
            // Dates in the header use sdf, except FREE_BALANCE_DATE, which uses the timestamp
            // format from DateUtils.
            h.put("LOD", lod == null ? "" : sdf.format(lod));
            h.put("BIC", bic); // bic
            h.put("CURRENCY", currency); // currency
            h.put("FREE_BALANCE", freeBalance == null ? "" : decimalFormat.format(freeBalance));
            h.put("FREE_BALANCE_DATE", freeBalanceDate == null ? "" : DateUtils.getTSDF().format(freeBalanceDate));
            h.put("GOT_SELECTED_OPERS", selectedOpers ? "true" : "false");

            // The print timestamp is added only when ExportHelper returns one.
            String ts = ExportHelper.getPrintTimestamp();
            if (ts != null) {
                h.put("TS", ts);
            }

            // Active filter values are echoed into the header under their parameter names,
            // skipping empty ones.
            if (additionalParams != null) {
                for (String fieldName : EXTENDED_FILTER_FIELD_NAMES) {
                    String fieldValue = additionalParams.get(fieldName);
                    if (StringUtils.isNotEmpty(fieldValue)) {
                        h.put(fieldName, fieldValue);
                    }
                }
            }

            //single-day report: take the signature of that day's saldo
            AccountSaldo digitalSigns;
            // Only a single-day period, where begin and end are the same instant, can carry a
            // signature, taken from the first saldo on that day; it is copied only when timestamp,
            // sign and key id are all present.
            if (reportBeginDate.equals(reportEndDate) && (digitalSigns = findAccountSaldoByDate(dao, accountId, reportEndDate, isExternal)) != null) {
                String zSignTs = digitalSigns.zSignTs;
                String zSign = digitalSigns.zSign;
                BigDecimal zKeyId = digitalSigns.zKeyId;
                if (zSignTs != null && zSign != null && zKeyId != null ) {
                    h.put("SIGN_TS", zSignTs);
                    h.put("SIGN", zSign);
                    h.put("KEY_ID", zKeyId.toString());
                    h.put("OWNER_KEY_INF", digitalSigns.zzOwnerKeyInf);
                }
            }

            // For internal accounts, "F" is set to "1" when the period ends after the last closed
            // operational day, and that day is logged either way.
            if (!isExternal) {
                // Получаем последний закрытый операционный день
                Date lastClosedOperDate = AccountUtils.getLastClosedOperDate(accountId);
                if ((lastClosedOperDate != null) && reportEndDate.after(lastClosedOperDate)) {
                    h.put("F", "1");
                }
                String paramString = "Дата последнего закрытого операционного дня для счёта " + account + " в банке с БИК " + bic + ": ";
                String zfDateString = "не установлена";
                if (lastClosedOperDate != null) {
                    zfDateString = sdf.format(lastClosedOperDate);
                }
                paramString += zfDateString;
                if (logger == null) {
                    Handler.writeLog(paramString);
                } else {
                    logger.message(paramString);
                }
            }
            res.setContent(opers);
        } catch (Exception e) {
            // Logged here only when no ServiceLogger is given.
            if (logger == null)
                Handler.writeLog(ExtractLoader.class.getSimpleName() + ": " + Messages.get("CanNotGetOpers"), e);
            throw new SinkerException(4, Messages.get("CanNotGetOpers"), e);
        }

        return res;
    }

    /**
     * Lists saldos from the day before reportBeginDate up to reportEndDate and keeps the one with
     * the latest date. With filter true every saldo qualifies; with false only saldos with a
     * positive credit or debit turnover. Returns null when none qualifies.
     */
    private AccountSaldo getLastSaldo(
            IVelnovioDao dao, int accountId, Date reportBeginDate, Date reportEndDate, boolean isExternal, boolean filter)
            throws px {
        AccountSaldo[] saldos = dao
                .listAccountSaldo(accountId, DateUtils.addDays(reportBeginDate, -1), reportEndDate,
                        isExternal ? ExtAccountSaldo.class : AccountSaldo.class);
        AccountSaldo lastSaldo = null;
        for (AccountSaldo saldo : saldos) {
            boolean calcSaldoCredit = saldo.sCredit != null && saldo.sCredit.compareTo(BigDecimal.ZERO) > 0;
            boolean calcSaldoDebit = saldo.sDebit != null && saldo.sDebit.compareTo(BigDecimal.ZERO) > 0;

            // Only a strictly later date replaces the current pick, so among saldos with equal
            // dates the first listed wins.
            if (lastSaldo == null || saldo.date.after(lastSaldo.date)) {
                if ((filter || calcSaldoCredit || calcSaldoDebit)) {
                    lastSaldo = saldo;
                }
            }
        }
        return lastSaldo;
    }

    /**
     * Sums credit, debit and their N counterparts over all saldos in the period into a new
     * AccountSaldo, treating null parts as zero; with no saldos all four totals are zero.
     */
    private AccountSaldo getAccountTurnover(
            IVelnovioDao dao, int accountId, Date reportBeginDate, Date reportEndDate, boolean isExternal)
            throws px {
        Class<? extends AccountSaldo> clazz = isExternal ? ExtAccountSaldo.class : AccountSaldo.class;
        // The end is pushed one millisecond past reportEndDate so that a saldo dated at that
        // instant is within the range.
        AccountSaldo[] saldos = dao
                .listAccountSaldo(accountId, reportBeginDate, new Date(reportEndDate.getTime() + 1), clazz);

        BigDecimal calcSumCredit = BigDecimal.ZERO;
        BigDecimal calcSumDebit = BigDecimal.ZERO;
        BigDecimal calcSumCreditN = BigDecimal.ZERO;
        BigDecimal calcSumDebitN = BigDecimal.ZERO;
        for (AccountSaldo saldo : saldos) {
            if (saldo.sCredit != null) calcSumCredit = calcSumCredit.add(saldo.sCredit);
            if (saldo.sCreditN != null) calcSumCreditN = calcSumCreditN.add(saldo.sCreditN);
            if (saldo.sDebit != null) calcSumDebit = calcSumDebit.add(saldo.sDebit);
            if (saldo.sDebitN != null) calcSumDebitN = calcSumDebitN.add(saldo.sDebitN);
        }

        AccountSaldo accountSaldo = new AccountSaldo();
        accountSaldo.sCredit = calcSumCredit;
        accountSaldo.sCreditN = calcSumCreditN;
        accountSaldo.sDebit = calcSumDebit;
        accountSaldo.sDebitN = calcSumDebitN;

        return accountSaldo;
    }

    /**
     * For account type 1 credits reduce and debits increase the balance; for any other type the
     * reverse. With start 100, debit 30 and credit 50, type 1 gives 80 and other types give 120.
     */
    private BigDecimal getEndSaldoValue(BigDecimal saldoStart, BigDecimal amountDebit, BigDecimal amountCredit,
                                        int accountType) {
        if (accountType == 1) {
            return saldoStart.subtract(amountCredit).add(amountDebit);
        } else {
            return saldoStart.add(amountCredit).subtract(amountDebit);
        }
    }

    /**
     * Returns the first saldo in the one-millisecond range starting at the date, or null when
     * there is none.
     */
    private AccountSaldo findAccountSaldoByDate(IVelnovioDao dao, int accountId, Date date, boolean isExternal)
            throws px {
        Class<? extends AccountSaldo> clazz = isExternal ? ExtAccountSaldo.class : AccountSaldo.class;
        AccountSaldo[] saldos = dao.listAccountSaldo(accountId, date, new Date(date.getTime() + 1), clazz);
        return saldos.length == 0 ? null : saldos[0];
    }

    /**
     * Throws an unchecked exception when no external account matches; the caller wraps it as
     * CanNotGetOpers.
     */
    private ExtAccountsInfo findExtAccount(IVelnovioDao dao, String bic, String accountNumber, String currency)
            throws px {
        ExtAccountsInfo extAccinfo = dao.findExtAccountsInfo(bic, accountNumber, currency);
        if (extAccinfo == null) {
            throw new RuntimeException("External account not found");
        }
        return extAccinfo;
    }

    /**
     * Long.valueOf throws on a non-numeric id; either that or a missing account ends in
     * CanNotGetOpers via the caller.
     */
    private ExtAccountsInfo findExtAccountById(IVelnovioDao dao, String accountId) throws px {
        ExtAccountsInfo extAccinfo = dao.findExtAccountsInfo(Long.valueOf(accountId).longValue());
        if (extAccinfo == null) {
            throw new RuntimeException("Внешний счет с идентификатором " + accountId + " не найден");
        }
        return extAccinfo;
    }

    /**
     * Matcher passed for {1} of the operations query: accepts every value while remembering in lod
     * the latest date earlier than begin.
     */
    static class LastOperDate implements IMatcher {

        private Date begin;
        private SimpleDateFormat sdf;

        private Date lod;

        public LastOperDate(Date d) {
            this.begin = d;
            this.sdf = new SimpleDateFormat("dd.MM.yyyy");
        }

        @Override
        public boolean match(Object v) {
            Date d = (Date) v;
            if (begin == null) return true;
            long dtime = d.getTime();
            if (dtime >= begin.getTime()) return true;

            if (lod == null)
                lod = d;
            else if (lod.getTime() < dtime) lod = d;
            return true;
        }

        @Override
        public String toString() {
            // Produces text of the form " {select max(date) where date<dd.MM.yyyy}", leaving out
            // the where part when begin is null.
            StringBuilder b = new StringBuilder(" {select max(date)");
            if (begin != null) b.append(" where date<").append(sdf.format(begin));
            b.append('}');
            return b.toString();
        }
    }

    /**
     * Accepts every date while tracking neighbours of a reference date: with a null date,
     * beforeDate ends as the earliest date seen; otherwise beforeDate is the latest date before it
     * and afterDate the earliest date after it, and an equal date is ignored.
     */
    static class Matcher implements IMatcher {

        private Date date;
        private Date beforeDate;
        private Date afterDate;

        public Matcher(Date date) {
            this.date = date;
        }

        public Date getBeforeDate() {
            return beforeDate;
        }

        public Date getAfterDate() {
            return afterDate;
        }

        /**
         * The null-date branch is the one getEarliestExtAccountSaldo uses.
         */
        public boolean match(Object v) {

            Date d = (Date) v;
            if (this.date == null) {
                if (beforeDate == null)
                    beforeDate = d;
                else if (beforeDate.getTime() > d.getTime()) beforeDate = d;
            } else {
                if (d.getTime() < this.date.getTime()) {
                    if (beforeDate == null) {
                        beforeDate = d;
                    } else if (beforeDate.getTime() < d.getTime()) {
                        beforeDate = d;
                    }
                } else if (d.getTime() > this.date.getTime()) {
                    if (afterDate == null) {
                        afterDate = d;
                    } else if (afterDate.getTime() > d.getTime()) {
                        afterDate = d;
                    }
                }
            }
            return true;
        }
    }

    /**
     * Used for {2} in the operations query: accepts only String values that do not contain
     * fieldValue, and rejects any non-String value.
     */
    static class NotContainsMatcher implements IMatcher {
        public String fieldValue;

        private NotContainsMatcher(String fieldValue) {
            this.fieldValue = fieldValue;
        }

        @Override
        public boolean match(Object v) {
            if (v instanceof String && !((String) v).contains(fieldValue)) { // efValue
                return true;
            }
            return false;
        }
    }

    /**
     * Puts a backslash before each double quote and backslash so the value stays inside a quoted
     * query literal; a"b becomes a\"b.
     */
    private String addEscChar(String str) {
        StringBuilder res = new StringBuilder(str.length());
        char[] strs = str.toCharArray();
        for (int i = 0; i < str.length(); i++) {
            if ((strs[i] == '\"') || (strs[i] == '\\')) {
                res.append('\\');
            }
            res.append(strs[i]);
        }

        return res.toString();
    }

    /**
     * True when any field in EXTENDED_FILTER_FIELD_NAMES has a non-empty value; a null map counts
     * as no filter.
     */
    private boolean useFilter(Content additionalParams) {
        if (additionalParams == null) {
            return false;
        }
        for (String fieldName : EXTENDED_FILTER_FIELD_NAMES) {
            if (StringUtils.isNotEmpty(additionalParams.get(fieldName))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns null for a missing or empty parameter, which selectDocuments replaces with the open
     * date or the current moment.
     */
    private Date getDate(RequestParam pr, String paramName) {
        if (StringUtils.isEmpty(pr.getProperty(paramName))) {
            return null;
        }

        return DateUtils.parseDate(pr.getProperty(paramName));
    }

    /**
     * Lists the external account's saldos with a Matcher that has no reference date and returns
     * the first one the DAO gives, or null when there are none.
     */
    private AccountSaldo getEarliestExtAccountSaldo(IVelnovioDao dao, int accountId) throws px {
        AccountSaldo[] saldos = dao.listAccountSaldo(accountId, new Matcher(null), ExtAccountSaldo.class);
        return saldos.length == 0 ? null : saldos[0];
    }

    /**
     * Reads the system property with a default of true, so the begin-date error is on unless it is
     * set to false.
     */
    private boolean isAccountCreationDateWarningNeeded() throws px {
        final String key = "operations.accountCreationDateWarning";
        return SystemProperties.loadBoolean(key, true);
    }
}
