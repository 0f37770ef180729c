/*
 * Shared base for exporters of account operations. It looks up accounts, external accounts, client
 * info and bank info through two DAOs, and it builds the request that loads an operations report.
 * getOperationsReport turns an OpersExportInfo into a Properties filter, adds the client DAO to it
 * and sends it as a CREATE_VIP request through ExtractLoader. It then wraps the returned rows in
 * an OperationsReport. Lookup failures come back as RuntimeException with the id in the message.
 */
package com.melrinia.sinker.export.opers;

import __.px;

import com.melrinia.ibank.export.machine.opers.OperationsReport;
import com.melrinia.ibank.export.machine.opers.OpersExportInfo;
import com.melrinia.sinker.ExtractLoader;
import com.melrinia.sinker.Handler;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.core.AccountInfo;
import com.melrinia.sinker.core.ClientInfoData;
import com.melrinia.sinker.core.ExtAccountsInfo;
import com.melrinia.sinker.core.RussianSWIFTInfo;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.util.DateUtils;
import com.melrinia.sinker.web.protocol.ListResponse;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.Response;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public abstract class AbstractOpersExporterHelper {

    public static final String ACCOUNT_TYPE_EXT_CASH_DESK = "201";
    public static final String EXT_CACHE_DESK_PRINT_NAME = "Касса";

    public static final String FORMAT_MACHINE = "machine";
    public static final String FORMAT_BRIEF = "brief";
    public static final String FORMAT_STANDARD = "standard";
    public static final String FORMAT_PARTIAL = "partial";

    protected final IVelnovioDao ibankDao;
    protected final IVelnovioDao clientDao;

    /**
     * Cache keyed by client id. getClientInfo fills it on first use and nothing clears it, so one
     * helper instance gives back the same object for a cid on repeated calls.
     */
    private Map<Long, ClientInfoData> clientInfos = new HashMap<Long, ClientInfoData>();

    public AbstractOpersExporterHelper(IVelnovioDao ibankDao, IVelnovioDao clientDao) {
        this.ibankDao = ibankDao;
        this.clientDao = clientDao;
    }

    protected final ClientInfoData getClientInfo(long cid) {
        // A missing entry and a stored null both cause a load, and the result of
        // loadClientInfoData is stored under cid. A SinkerException becomes a RuntimeException
        // that names the cid.
        if (clientInfos.get(cid) == null) {
            try {
                clientInfos.put(cid, clientDao.loadClientInfoData());
            } catch (SinkerException e) {
                throw new RuntimeException("Ошибка при получении информации о клиенте с идентификатором " + cid, e);
            }
        }
        return clientInfos.get(cid);
    }

    /**
     * Поиск информации о счете по идентификатору счета.
     *
     * @param accountId идентификатор счета
     * @return информация о счете.
     */
    protected final AccountInfo findAccountById(long accountId) {
        try {
            // The id is narrowed to int, so a value above Integer.MAX_VALUE wraps around; for
            // example, 2147483648 becomes -2147483648.
            final AccountInfo accountInfo = clientDao.findAccount((int) accountId);
            // A null lookup result becomes an exception, so callers never receive null from this
            // method.
            if (accountInfo == null)
                throw new RuntimeException("Счет с идентификатором " + accountId + " не найден");
            return accountInfo;
        } catch (px ex) {
            throw new RuntimeException("Ошибка при получении счета с идентификатором " + accountId, ex);
        }
    }

    /**
     * Поиск информации о внешнем счете по идентификатору счета.
     *
     * @param accountId идентификатор внешнего счета
     * @return информация о внешнем счете.
     */
    protected final ExtAccountsInfo findExtAccountById(long accountId) {
        try {
            final ExtAccountsInfo accountInfo = clientDao.findExtAccountsInfo(accountId);
            if (accountInfo == null)
                throw new RuntimeException("Внешний счет с идентификатором " + accountId + " не найден");
            return accountInfo;
        } catch (px ex) {
            throw new RuntimeException("Ошибка при получении внешнего счета с идентификатором " + accountId, ex);
        }
    }


    /**
     * Overload that keeps zero-amount operations by passing ignoreZeroAmount as false.
     */
    protected final OperationsReport getOperationsReport(OpersExportInfo oei, boolean machineFormat) throws SinkerException {
        return getOperationsReport(oei, machineFormat, false);
    }

    protected final OperationsReport getOperationsReport(OpersExportInfo oei, boolean machineFormat, boolean ignoreZeroAmount) throws SinkerException {
        final Properties params = createFilter(oei, machineFormat, ignoreZeroAmount);
        // Properties is a Hashtable, so this non-string value is stored as it is and reaches
        // ExtractLoader inside the request parameters.
        params.put("$client_dao", clientDao);
        final Request request = new Request(null, "CREATE_VIP", params, null);

        // The response data is cast to ListResponse. The report takes the header and an iterator
        // over the row maps, so its rows can be walked once, in the order the loader returned
        // them.
        final Response response = new ExtractLoader().invoke(request);
        final ListResponse listResponse = (ListResponse) response.getData();
        final List<Map<String, String>> list = listResponse.getContent();

        return new OperationsReport(listResponse.getHeader(), list.iterator());
    }

    protected RussianSWIFTInfo getExternalBankInfo(String bic) {
        return ibankDao.loadExistRussianSwiftInfo(bic);
    }

    /**
     * ACCOUNT_ID, CID, TYPE and IS_EXT_ACCOUNT are always set. Dates, hash, extended filter,
     * sorting, format and the zero-amount flag are added only when present. For example, a machine
     * export with no dates has no BDATE or EDATE keys and has FORMAT=machine.
     */
    private Properties createFilter(OpersExportInfo oei, boolean machineFormat, boolean ignoreZeroAmount) {
        final Properties result = new Properties();
        final long cid = oei.getOrganizationId();
        result.put("$client_db", Handler.getClientDatabase());
        if (oei.getStartDate() != null)
            result.put("BDATE", DateUtils.formatDate(oei.getStartDate()));
        if (oei.getEndDate() != null)
            result.put("EDATE", DateUtils.formatDate(oei.getEndDate()));

        final String operationHash = oei.getOperationHash();
        if (operationHash != null) {
            result.put("OPER_HASH", operationHash);
        }

        final Map<OpersExportInfo.ExtendedFilterField, String> extendedFilter = oei.getExtendedFilter();
        if (extendedFilter != null) {
            // Each extended field is keyed by its enum constant name. A null value would make
            // Properties.put throw NullPointerException.
            for (Map.Entry<OpersExportInfo.ExtendedFilterField, String> entry : extendedFilter.entrySet()) {
                result.put(entry.getKey().name(), entry.getValue());
            }
        }

        // These puts run after the extended filter, so they overwrite any extended entry that has
        // the same key.
        result.put("ACCOUNT_ID", String.valueOf(oei.getAccountId()));
        result.put("CID", String.valueOf(cid));
        result.put("TYPE", "doc/extract");
        result.put("IS_EXT_ACCOUNT", String.valueOf(oei.isExternal()));

        final String columnSortState = oei.getColumnSortState();
        if (columnSortState != null)
            result.put("SORTING_ORDER", columnSortState);

        // Only the machine format is marked. For every other export, FORMAT stays unset.
        if (machineFormat) {
            result.put("FORMAT", FORMAT_MACHINE);
        }

        if (ignoreZeroAmount) {
            result.put("IGNORE_ZERO_AMOUNT_OPERATIONS", "true");
        }

        return result;
    }

}
