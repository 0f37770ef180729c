/*
 * Builds the extra template fields and the report properties for printing an operations extract of
 * one account, based on the `OperationsRequest` given to the constructor. `getAdditionalFields`
 * starts from a copy of the response header. It then adds a bank name and a client name, which are
 * resolved differently for external and internal accounts. Bank stamp data is added for internal
 * accounts when enabled, and signature service info only when the header carries a complete
 * signature and settings allow it. `getProperties` turns the same request into report
 * `Properties`, dropping empty filter values; `parseRequest` does nothing because the request
 * already arrives through the constructor.
 */
package com.melrinia.sinker.print.operation;

import com.melrinia.ibank.print.IPrintSettings;
import com.melrinia.ibank.print.KeyInfo;
import com.melrinia.ibank.print.TimeFormater;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.sinker.ExtractLoader;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.core.AccountInfo;
import com.melrinia.sinker.core.ClientInfoData;
import com.melrinia.sinker.core.ExtAccountsInfo;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.export.ExportUtils;
import com.melrinia.sinker.export.json.OperationsRequest;
import com.melrinia.sinker.print.report.AbstractOfflineReportPrintDataProvider;
import com.melrinia.sinker.util.DateUtils;
import com.melrinia.sinker.util.StringUtils;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.sinker.web.protocol.ListResponse;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

public class OperationPrintDataProvider extends AbstractOfflineReportPrintDataProvider {

    /**
     * Account TYPE codes for which the printed client name gets the " Д.У. " suffix followed by
     * the account COMMENTS.
     */
    private static final List<String> DU_ACCOUNT_TYPES = Arrays.asList("6", "10", "11");
    /**
     * Passed as the second argument to `exportService.getKeyInfo` when looking up the key that
     * signed the extract.
     */
    private static final int BANK_EMPLOYER = 2;

    private final IExportService exportService;
    /**
     * Holds every parameter of the print; both `getAdditionalFields` and `getProperties` read it,
     * so it must be set before either runs.
     */
    private OperationsRequest request;

    OperationPrintDataProvider(IVelnovioDao clientDao, IVelnovioDao ibankDao, OperationsRequest request,
                               IExportService exportService) {
        super("CREATE_VIP", "vip", new ExtractLoader(), clientDao, ibankDao);
        this.request = request;
        this.exportService = exportService;
    }

    @Override
    public Map<String, Object> getAdditionalFields(ListResponse<Content> response) throws Exception {

        IPrintSettings settings = exportService.loadPrintSettings();
        ClientInfoData clientData = clientDao.loadClientInfoData();
        String clientName = clientData.getMainProperty("NAME");
        Map<String, String> header = response.getHeader();

        // Header entries become template fields directly; later `put` calls replace same-named
        // header keys, so `SIGN_TS` and `CURRENCY` end up with the values set below rather than
        // the raw header ones.
        Map<String, Object> fields = new HashMap<>(header);

        long accountId = Long.valueOf(request.accountId);
        String bankName;
        if (request.external) {
            ExtAccountsInfo accountInfo = clientDao.findExtAccountsInfo(accountId);
            // account type "201" is the cash desk, other external accounts take the bank name by BIC
            if ("201".equals(accountInfo.getStringValue("TYPE"))) {
                bankName = "Касса";
            } else {
                bankName = ibankDao.loadExistRussianSwiftInfo(accountInfo.getStringValue("BIC")).name;
            }
        } else {
            AccountInfo accountInfo = clientDao.findAccount((int) accountId);
            // The account map is looked up by the ibank id of the account just found, and supplies
            // the TYPE and COMMENTS used for the client name.
            Map<String, String> account = clientData.getAccountFromIbankCode(String.valueOf(accountInfo.id));
            if (DU_ACCOUNT_TYPES.contains(account.get("TYPE"))) {
                // For example, TYPE "10" appends " Д.У. " and the account comments to the name
                // taken from the client's NAME property.
                clientName += " Д.У. " + StringUtils.defaultString(account.get("COMMENTS"));
            }

            bankName = ExportUtils.getBankName(clientData, accountInfo.bic, ibankDao);

            // The stamp block exists only for internal accounts, only when settings enable the
            // bank stamp and only when the header has no "F" entry; its data goes in as one nested
            // map under "bank-data".
            if (settings.isBankStamp() && (header.get("F") == null)) {
                Map<String, Object> bankData = new HashMap<>();
                bankData.put("PRINT_STAMP", "true");
                bankData.put("BANK_NAME", bankName);
                bankData.put("BANK_BIC", accountInfo.bic);

                bankData.put("STAMP_CUSTOM_STATUS", "ПРОВЕДЕНО");
                bankData.put("EXECUTION_TYPE", "ЭЛЕКТРОННО");

                fields.put("bank-data", bankData);
            }
        }

        // True whenever the response has at least one content row, letting the template tell an
        // empty period from a filled one.
        fields.put("EXIST_OPERATIONS", !response.getContent().isEmpty());
        fields.put("BANK_TIME", header.get("TS"));
        fields.put("BANK_NAME", bankName);
        fields.put("CLIENT_NAME", clientName);
        fields.put("CURRENCY", header.get("CURRENCY"));

        String signTs = header.get("SIGN_TS");

        // The service-info block needs all of SIGN, SIGN_TS and KEY_ID to be non-empty and
        // `isServiceInfo()` to be set; if any of these fails, the only field added is INFO =
        // false.
        if (StringUtils.isNotEmpty(header.get("SIGN")) && StringUtils.isNotEmpty(signTs)
                && StringUtils.isNotEmpty(header.get("KEY_ID")) && settings.isServiceInfo()) {

            fields.put("CHECK_SIGNS_RES", "true");
            fields.put("CURRENT_TIME", TimeFormater.format(new Date()));

            fields.put("INFO", true);

            fields.put("OPER_TYPE", "1");

            fields.put("KEY_ID", header.get("KEY_ID"));
            fields.put("OWNER_KEY_INF", header.get("OWNER_KEY_INF"));

            // KEY_ID is known to be non-empty here, but a non-numeric value makes `parseLong`
            // throw; when no key is found, the two validity fields are simply left out.
            KeyInfo key = exportService.getKeyInfo(Long.parseLong(header.get("KEY_ID")), BANK_EMPLOYER);
            if (null != key) {
                fields.put("VALIDITY_FROM_1", TimeFormater.format(key.getBeginDate()));
                fields.put("VALIDITY_TO_1", TimeFormater.format(key.getEndDate()));
            }

            try {
                // The header timestamp must match day.month.year hour:minute; on a parse failure a
                // `SinkerException` with code 4 and the raw value is thrown, and on success the
                // reformatted value replaces the header's SIGN_TS.
                SimpleDateFormat format = new SimpleDateFormat("dd.MM.yyyy HH:mm");
                fields.put("SIGN_TS", TimeFormater.format(format.parse(signTs)));
            } catch (ParseException e) {
                throw new SinkerException(4, "Ошибка разбора даты : " + signTs);
            }
        } else {
            fields.put("INFO", false);
        }
        return fields;
    }

    @Override
    protected void parseRequest(Map<String, String> params) {   }

    @Override
    protected Properties getProperties() {
        Properties properties = new Properties();
        properties.put("TYPE", "doc/extract");

        setPropertyIfNotNull(properties, "FORMAT", request.format);
        setPropertyIfNotNull(properties, "ACCOUNT_ID", String.valueOf(request.accountId));
        // `String.valueOf` of a boolean gives "true" or "false", so this property is always
        // present.
        setPropertyIfNotNull(properties, "IS_EXT_ACCOUNT", String.valueOf(request.external));
        setPropertyIfNotNull(properties, "BDATE", DateUtils.getSDF().format(request.beginDate));
        setPropertyIfNotNull(properties, "EDATE", DateUtils.getSDF().format(request.endDate));

        setPropertyIfNotNull(properties, "CORR_NAME", request.extendedFilter.corrName);
        setPropertyIfNotNull(properties, "CORR_BANK_BIC", request.extendedFilter.corrBankBic);
        setPropertyIfNotNull(properties, "CORR_ACC", request.extendedFilter.corrAcc);
        setPropertyIfNotNull(properties, "CORR_INN", request.extendedFilter.corrInn);
        setPropertyIfNotNull(properties, "AMOUNT_FROM", request.extendedFilter.amountFrom);
        setPropertyIfNotNull(properties, "AMOUNT_TO", request.extendedFilter.amountTo);
        setPropertyIfNotNull(properties, "DOC_NUM", request.extendedFilter.docNum);
        setPropertyIfNotNull(properties, "CHARGE_KBK", request.extendedFilter.chargeKbk);
        setPropertyIfNotNull(properties, "OPER_DETAILS", request.extendedFilter.operDetails);
        setPropertyIfNotNull(properties, "OPER_TYPE", request.extendedFilter.operType);

        // The name, value and operand of the extra filter are added only when the filter name is
        // not the "EMPTY" marker. A null name passes this check, but the name itself is then
        // skipped by the empty test.
        if (!"EMPTY".equals(request.extendedFilter.efName)) {
            setPropertyIfNotNull(properties, "EF_NAME", request.extendedFilter.efName);
            setPropertyIfNotNull(properties, "EF_VALUE", request.extendedFilter.efValue);
            setPropertyIfNotNull(properties, "EF_OPERAND", request.extendedFilter.efOperand);
        }

        return properties;
    }

    /**
     * Skips empty strings as well as nulls, so a blank filter field never produces a key.
     */
    private void setPropertyIfNotNull(Properties properties, String name, String value) {
        if (StringUtils.isNotEmpty(value)) {
            properties.put(name, value);
        }
    }
}
