/*
 * Prepares the parameters and header fields for an offline account turnover report. parseRequest
 * reads the account id, the external-account flag and an optional period from the request
 * arguments, and checks the period. It then takes the currency, BIC and bank name from either the
 * external-account lookup or the regular-account lookup. getProperties and getAdditionalFields
 * read these stored fields, so parseRequest has to run first. Missing lookups and DAO errors are
 * rethrown as RuntimeException with a message.
 */
package com.melrinia.sinker.export.overturns;

import __.DaoException;

import com.melrinia.sinker.BalanceLoader;
import com.melrinia.sinker.core.AccountInfo;
import com.melrinia.sinker.core.ExtAccountsInfo;
import com.melrinia.sinker.core.RussianSWIFTInfo;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.print.report.AbstractOfflineReportPrintDataProvider;
import com.melrinia.sinker.util.DateUtils;
import com.melrinia.sinker.util.StringUtils;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.sinker.web.protocol.ListResponse;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

/**
 * Every field below is assigned only in parseRequest, so an instance holds the state of one
 * request.
 */
public class OfflineOverturnBalanceExporter extends AbstractOfflineReportPrintDataProvider {

    private static final String ACCOUNT_ID = "accountId";
    private static final String EXT_ACCOUNT = "extAccount";
    private static final String BEGIN_DATE = "beginDate";
    private static final String END_DATE = "endDate";

    /**
     * A TYPE value marking an external cash-desk account, which gets the fixed bank name "Касса"
     * instead of a BIC lookup.
     */
    private static final String ACCOUNT_TYPE_EXT_CASH_DESK = "201";

    private String bic;
    private String accountId;
    private Boolean extAccount;
    private String beginDate;
    private String endDate;
    private String currency;
    private String bankName;

    public OfflineOverturnBalanceExporter(IVelnovioDao clientDao, IVelnovioDao ibankDao) {
        // clientDao serves the account and client-name lookups, and ibankDao serves the bank
        // lookup by BIC.
        super("CREATE_OBR", "overturns", new BalanceLoader(), clientDao, ibankDao);
    }

    @Override
    protected void parseRequest(Map<String, String> args) {
        this.accountId = args.get(ACCOUNT_ID);
        if (this.accountId == null) {
            throw new RuntimeException("Отсутствует идентификатор счета");
        }

        // Only a missing flag is rejected; Boolean.parseBoolean is true only for "true" in any
        // case, so a value such as "yes" is treated as a regular account.
        String extTmp = args.get(EXT_ACCOUNT);
        if (extTmp == null) {
            throw new RuntimeException("Отсутствует признак внешнего счета");
        } else {
            beginDate = args.get(BEGIN_DATE);
            endDate = args.get(END_DATE);

            Date beginDateVal = parseDate(beginDate, "Неверный формат даты начала периода получения ведомости");
            Date endDateVal = parseDate(endDate, "Неверный формат даты окончания периода получения ведомости");

            // Either bound may be absent, since parseDate returns null for it, and the order check
            // runs only when both are present; equal dates pass because after is strict.
            if (beginDateVal != null && endDateVal != null) {
                if (beginDateVal.after(endDateVal)) {
                    throw new RuntimeException("Дата начала интервала для получения ведомости должна быть не позже даты окончания");
                }
            }

            this.extAccount = Boolean.parseBoolean(extTmp);
            if (this.extAccount) {
                ExtAccountsInfo ei = findExtAccount();
                this.currency = ei.getStringValue("CURRENCY");
                this.bic = ei.getStringValue("BIC");

                // For example, TYPE "201" gives "Касса" without querying ibankDao; any other type
                // looks up the bank by the BIC read just above, so bic must be set first.
                this.bankName = ACCOUNT_TYPE_EXT_CASH_DESK.equals(ei.getStringValue("TYPE"))? "Касса" : getBankName();
            } else {
                AccountInfo accountInfo = findAccount();
                this.currency = accountInfo.currency;
                this.bic = accountInfo.bic;

                // getBankName reads this.bic, so it must follow the assignment above.
                this.bankName = getBankName();
            }
        }
    }

    @Override
    public Map<String, Object> getAdditionalFields(ListResponse<Content> balanceData) {
        Map<String, Object> fieldMap = new HashMap<String, Object>();
        fieldMap.put("CURRENCY", currency);
        try {
            // The client name is fetched from clientDao on each call rather than being stored
            // during parsing.
            fieldMap.put("CLIENT_NAME", clientDao.getClientName());
        } catch (DaoException e) {
            throw new RuntimeException("Ошибка при получении наименования клиента", e);
        }
        fieldMap.put("BANK_NAME", bankName);
        return fieldMap;
    }

    @Override
    protected Properties getProperties() {
        Properties prop = new Properties();
        prop.put("ACCOUNT_ID", this.accountId);
        prop.put("IS_EXT_ACCOUNT", Boolean.toString(this.extAccount));
        // The period bounds are passed on as the raw request strings under bDate and eDate, and
        // only when present.
        if (beginDate != null) {
            prop.put("bDate", beginDate);
        }
        if (endDate != null) {
            prop.put("eDate", endDate);
        }
        prop.put("TYPE", "doc/overturns");
        return prop;
    }

    /**
     * A null or empty string means there is no bound and yields null; otherwise the text and
     * errorMsg are handed to DateUtils.parseDate.
     */
    private Date parseDate(String dateStr, String errorMsg) {
        if (!StringUtils.isEmpty(dateStr)) {
            return DateUtils.parseDate(dateStr, errorMsg);
        }
        return null;
    }

    private ExtAccountsInfo findExtAccount() {
        try {
            // External accounts are looked up by a long id, while regular ones use an int id; a
            // non-numeric accountId throws NumberFormatException, which is not wrapped.
            ExtAccountsInfo extAccountInfo = clientDao.findExtAccountsInfo(Long.parseLong(this.accountId));
            if (extAccountInfo == null) {
                throw new RuntimeException("Счет с идентификатором '" + this.accountId + "' не принадлежит клиенту");
            }
            return extAccountInfo;
        } catch (DaoException e) {
            throw new RuntimeException("Ошибка при получении счета", e);
        }
    }

    private String getBankName() {
        try {
            // A null result gets its own message naming the BIC, while DAO exceptions are wrapped
            // with a general message.
            RussianSWIFTInfo bankInfo = ibankDao.loadRussianSwiftInfo(this.bic);
            if (bankInfo == null) {
                throw new RuntimeException("Ошибка при получении наименования банка. Банк с БИК '" + this.bic + "' не найден");
            }
            return bankInfo.name;
        } catch (DaoException e) {
            throw new RuntimeException("Ошибка при получении банка", e);
        }
    }

    private AccountInfo findAccount() {
        try {
            // An id beyond the int range, for example "3000000000", fails here with
            // NumberFormatException, even though it would parse as a long for an external account.
            AccountInfo accountInfo = clientDao.findAccount(Integer.parseInt(this.accountId));
            if (accountInfo == null) {
                throw new RuntimeException("Счет с идентификатором '" + this.accountId + "' не принадлежит клиенту");
            }
            return accountInfo;
        } catch (DaoException e) {
            throw new RuntimeException("Ошибка при получении счета", e);
        }
    }
}
