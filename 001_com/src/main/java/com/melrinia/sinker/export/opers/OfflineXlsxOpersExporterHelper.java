/*
 * Fills the header map of an XLSX statement with bank name, currency, client name and a
 * statement-kind label before the engine passes the reports to the workbook writer. External and
 * internal accounts are resolved through the same inherited lookups as the STF helper.
 */
package com.melrinia.sinker.export.opers;

import com.melrinia.ibank.export.machine.opers.OpersExportInfo;
import com.melrinia.sinker.core.AccountInfo;
import com.melrinia.sinker.core.ClientInfoData;
import com.melrinia.sinker.core.ExtAccountsInfo;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.export.ExportUtils;
import com.melrinia.sinker.util.StringUtils;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

class OfflineXlsxOpersExporterHelper extends AbstractOpersExporterHelper {
    /**
     * Account TYPE values for which the client name gets " Д.У. " and the account comments
     * appended. List.contains uses equals, so only String values from the account map match.
     */
    private static final List<String> DU_ACCOUNT_TYPES = Arrays.asList("6", "10", "11");

    OfflineXlsxOpersExporterHelper(IVelnovioDao dao, IVelnovioDao ibankDao) {
        super(dao, ibankDao);
    }

    void addAdditionalInfo(Map<String, String> header, OpersExportInfo exportRequest) {
        ClientInfoData ibankClient = getClientInfo(exportRequest.getOrganizationId());
        String organizationName = ibankClient.getMainProperty("NAME");
        long accountId = exportRequest.getAccountId();

        String bankName;
        String currency;

        if (exportRequest.isExternal()) {
            ExtAccountsInfo externalAccount = findExtAccountById(accountId);
            // TYPE "201" shows "Касса" as the bank name, and no BIC lookup is made.
            bankName = "201".equals(externalAccount.getStringValue("TYPE")) ? "Касса" : getExternalBankInfo(externalAccount.getStringValue("BIC")).name;
            currency = externalAccount.getStringValue("CURRENCY");
        } else {
            AccountInfo account = findAccountById(accountId);
            Map<String, Object> accountInfo = ibankClient.getAccountFromIbankCode(String.valueOf(account.id));
            if (DU_ACCOUNT_TYPES.contains(accountInfo.get("TYPE"))) {
                // For example, client "Alpha" with comments "Fund 1" and TYPE "10" becomes "Alpha
                // Д.У. Fund 1".
                organizationName += " Д.У. " + StringUtils.defaultString((String) accountInfo.get("COMMENTS"));
            }

            bankName = ExportUtils.getBankName(ibankClient, account.bic, ibankDao);
            currency = (String) accountInfo.get("CURRENCY");
        }

        // additional parameters
        header.put("BN", bankName);
        header.put("CUR", currency);
        header.put("CLN", organizationName);
        // Relies on key F already being in the header from the report. Only "1" gives the
        // preliminary label; any other value, or none, gives "Выписка".
        header.put("PV", "1".equals(header.get("F")) ? "Предварительная выписка" : "Выписка");
    }
}
