/*
 * Supplies the CSV operations exporter with its switches and account data. The client-name and
 * operation-id columns follow boolean system properties that default to false, the currency comes
 * from the external or internal account record, and multi-client mode is always off.
 */
package com.melrinia.sinker.export.opers;

import com.melrinia.ibank.export.machine.opers.OpersExportInfo;
import com.melrinia.ibank.export.machine.opers.csv.CsvOpersExporterHelper;
import com.melrinia.sinker.core.AccountInfo;
import com.melrinia.sinker.core.ExtAccountsInfo;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.export.ExportUtils;

public class OfflineCsvOpersExporterHelper extends AbstractOpersExporterHelper implements CsvOpersExporterHelper {
    /**
     * The constructor is package-private, so only code in this package can create the helper.
     */
    OfflineCsvOpersExporterHelper(IVelnovioDao dao, IVelnovioDao clientDao) {
        super(dao, clientDao);
    }

    @Override
    public boolean isExportClientName() {
        // When the property is absent the default false applies, so the client name column is left
        // out.
        return ExportUtils.getBooleanSystemProperty(clientDao, "statement.account.export_client_name", false);
    }

    @Override
    public boolean isExportOperId() {
        return ExportUtils.getBooleanSystemProperty(clientDao, "statement.account.export_oper_id", false);
    }

    @Override
    public String getAccountCurrency(OpersExportInfo exportInfo) {
        // The external flag decides which lookup is used: external records store the currency
        // under the CURRENCY column, internal ones in a field.
        long accountId = exportInfo.getAccountId();
        if (exportInfo.isExternal()) {
            ExtAccountsInfo accountInfo = findExtAccountById(accountId);
            return accountInfo.getStringValue("CURRENCY");
        } else {
            AccountInfo accountInfo = findAccountById(accountId);
            return accountInfo.currency;
        }
    }

    @Override
    public String getOrganizationName(long organizationId) {
        return getClientInfo(organizationId).getMainProperty("NAME");
    }

    @Override
    public boolean isMulticlient() {
        // Always false, so the CSV exporter runs in single-client mode.
        return false;
    }

}
