/*
 * Answers the 1C operations exporter's questions about operation codes, the organization and
 * account banking details, reading data through the lookups inherited from
 * AbstractOpersExporterHelper. Organization name, INN and KPP come from the main properties of the
 * client info. The bank details of an account depend on whether the account is external or
 * internal.
 */
package com.melrinia.sinker.export.opers;

import com.melrinia.ibank.print.ExtractOperationCode;
import com.melrinia.ibank.export.machine.opers.OpersExportInfo;
import com.melrinia.ibank.export.machine.opers._1c._1COpersExporterHelper;
import com.melrinia.sinker.core.ExtAccountsInfo;
import com.melrinia.sinker.core.RussianSWIFTInfo;
import com.melrinia.sinker.dao.IVelnovioDao;

import java.util.Map;

public class Offline1COpersExporterHelper extends AbstractOpersExporterHelper implements _1COpersExporterHelper {

    public Offline1COpersExporterHelper(IVelnovioDao dao, IVelnovioDao clientDao) {
        super(dao, clientDao);
    }

    @Override
    public String getOperationDescription(String operationCode, String operationSubcode) {
        // The description is chosen by the code and subcode pair together, and the returned
        // ExtractOperationCode is used directly.
        ExtractOperationCode extractOperationCode = ExtractOperationCode.getOperationCode(operationCode, operationSubcode);
        return extractOperationCode.getDescription();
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

    /**
     * The unqualified AccountInfo returned here is not com.melrinia.sinker.core.AccountInfo; that
     * type is written fully qualified below.
     */
    @Override
    public AccountInfo getAccountInfo(OpersExportInfo exportInfo) {
        String currency;
        String bank;
        String bankBic;
        String bankAcc;

        long accountId = exportInfo.getAccountId();
        if (exportInfo.isExternal()) {
            ExtAccountsInfo accountInfo = findExtAccountById(accountId);
            currency = accountInfo.getStringValue("CURRENCY");
            bankBic = accountInfo.getStringValue("BIC");
            // An external account of TYPE "201" is given the bank name "Касса" and an empty bank
            // account without any bank lookup; other types look up the bank name and account by
            // BIC in the Russian SWIFT directory.
            if (accountInfo.getStringValue("TYPE").equals("201")) {
                bank = "Касса";
                bankAcc = "";
            } else {
                RussianSWIFTInfo bankInfo = getExternalBankInfo(bankBic);
                bank = bankInfo.name;
                bankAcc = bankInfo.account;
            }
        } else {
            com.melrinia.sinker.core.AccountInfo accountInfo = findAccountById(accountId);
            currency = accountInfo.currency;
            bankBic = accountInfo.bic;

            // Internal accounts take their bank name and correspondent account (BIC_ACC) from the
            // organization's client info bank record, found by matching the BIC column.
            Map<String, String> bankInfo = getClientInfo(exportInfo.getOrganizationId()).getBank(bankBic, "BIC");
            bank = bankInfo.get("NAME");
            bankAcc = bankInfo.get("BIC_ACC");
        }
        // The four values are passed in the order currency, bank name, BIC and bank account.
        return new AccountInfo(currency, bank, bankBic, bankAcc);
    }
}
