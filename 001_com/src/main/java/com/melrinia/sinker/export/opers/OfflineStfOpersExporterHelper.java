/*
 * Supplies the STF statement exporter with organization details and per-account attributes, using
 * the client and account lookups it inherits. Organization name, INN and KPP are the NAME, INN and
 * KPP main properties of the client record. getAccountInfo builds its AccountInfo from one of two
 * sources: the external-account record for external requests, or the internal account together
 * with the client's ibank account and bank entries.
 */
package com.melrinia.sinker.export.opers;

import com.melrinia.ibank.export.machine.opers.OpersExportInfo;
import com.melrinia.ibank.export.machine.opers.stf.StfOpersExporterHelper;
import com.melrinia.sinker.core.ClientInfoData;
import com.melrinia.sinker.core.ExtAccountsInfo;
import com.melrinia.sinker.dao.IVelnovioDao;

import java.util.Map;

class OfflineStfOpersExporterHelper extends AbstractOpersExporterHelper implements StfOpersExporterHelper {
    /**
     * TYPE value that sets the loan flag of AccountInfo, checked for both external and internal
     * accounts.
     */
    private static final String LOAN_ACCOUNT_TYPE = "7";

    OfflineStfOpersExporterHelper(IVelnovioDao dao, IVelnovioDao ibankDao) {
        super(dao, ibankDao);
    }

    @Override
    public String getOrganizationName(long organizationId) {
        return getClientInfo(organizationId).getMainProperty("NAME");
    }

    @Override
    public String getOrganizationInn(long organizationId) {
        return getClientInfo(organizationId).getMainProperty("INN");
    }

    @Override
    public String getOrganizationKpp(long organizationId) {
        return getClientInfo(organizationId).getMainProperty("KPP");
    }

    @Override
    public AccountInfo getAccountInfo(OpersExportInfo exportRequest) {
        long accountId = exportRequest.getAccountId();
        // External accounts always get false for the third AccountInfo argument. For TYPE "201",
        // the code the XLSX helper labels "Касса", the bank account is empty and no BIC lookup is
        // made.
        if(exportRequest.isExternal()) {
            final ExtAccountsInfo externalAccount = findExtAccountById(accountId);
            String type = externalAccount.getStringValue("TYPE");
            return new AccountInfo(externalAccount.getStringValue("CURRENCY"),
                externalAccount.getStringValue("COMMENTS"),
                false,
                LOAN_ACCOUNT_TYPE.equals(type),
                "201".equals(type) ? "" : getExternalBankInfo(externalAccount.getStringValue("BIC")).account);
        } else {
            com.melrinia.sinker.core.AccountInfo account = findAccountById(accountId);
            ClientInfoData organization = getClientInfo(exportRequest.getOrganizationId());
            // The internal account id, turned into a string, is the key into the client's ibank
            // account data. That data supplies the comments and TYPE used below.
            Map<String, Object> ibankAccount = organization.getAccountFromIbankCode(String.valueOf(account.id));
            Map<String, Object> ibankBank = organization.getBank(account.bic, "BIC");
            // The third argument is true only when account.type is 1. TYPE is compared with
            // equals, so the loan flag is set only when the map holds the String "7".
            return new AccountInfo(account.currency,
                (String) ibankAccount.get("COMMENTS"),
                account.type == 1,
                LOAN_ACCOUNT_TYPE.equals(ibankAccount.get("TYPE")),
                (String) ibankBank.get("BIC_ACC"));
        }
    }
}
