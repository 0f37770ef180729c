/*
 * Puts bank stamp data into report parameters. isNeededToPrepare requires both the print setting
 * and the element to ask for a stamp. prepareContent fills the stamp status, key owner, stamp
 * date, signature check result, bank details and signer key ids.
 */
package com.melrinia.ibank.print;

import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfBank;
import com.melrinia.text.Transliterator;

import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Класс помещает подготовленные данные, которые используются
 * для печати информации о банке, в документ.
 * Для использования класса в контейнере необходимо реализовать интерфейс {@link IBankStampElement}.
 */
public class BankStampPreparer implements IBankInfoPreparer<IBankStampElement> {

    @Override
    public boolean isNeededToPrepare(IExportService exportService, IBankStampElement stampElement) {
        if (exportService.loadPrintSettings().isBankStamp() && stampElement.isNeedBankStamp()) {
            return true;
        }
        return false;
    }

    @Override
    public void prepareContent(IExportService exportService, IBankStampElement stampElement, Map<String, Object> reportParams) {
        // English output applies only when the element is localized and the print locale is
        // Locale.US. It transliterates the owner name and switches the bank name and BIC to the
        // English name and the SWIFT code.
        boolean isEnglishLocale = stampElement.isLocalized() && Locale.US.equals(exportService.getPrintLocale());
        reportParams.put("PRINT_STAMP", "true");
        String ownerKeyInf = stampElement.getOwnerKeyInf(exportService);
        reportParams.put("OWNER_KEY_INF", isEnglishLocale ? Transliterator.transliterateByIcao9303(ownerKeyInf) : ownerKeyInf);
        reportParams.put("STAMP_STATUS", stampElement.getStampStatus());
        reportParams.put("STAMP_CUSTOM_STATUS", exportService.loadPrintSettings().getStampCustomStatus());
        reportParams.put("EXECUTION_TYPE", stampElement.getExecutionType());
        // With the current-date setting on, the stamp uses the service's current time; otherwise
        // it uses the element's own date. If that date is null, STAMP_DATE stays unset and
        // getBankInfo receives null.
        Date stampDate = exportService.loadPrintSettings().isStampCurrentDate() ? exportService.getCurrentTime() : stampElement.getStampDate(exportService);
        if (stampDate != null) {
            reportParams.put("STAMP_DATE", DateExportUtils.formatDate(stampDate));
        }
        reportParams.put("CHECK_SIGNS_RES", stampElement.getSignRes(exportService));
        InfBank infBank = stampElement.getBankInfo(exportService, stampDate);
        if (infBank != null) {
            reportParams.put("BANK_NAME", isEnglishLocale ? infBank.getEngName() : infBank.getName());
            reportParams.put("BANK_BIC", isEnglishLocale ? infBank.getSwift() : infBank.getBic());
            reportParams.put("BANK_ACC", infBank.getBillCorr());
        }
        int keyNumber = 1;
        for (SignerInfo signerInfo : stampElement.getSigners(exportService)) {
            String keyId = signerInfo.getKeyId();
            reportParams.put("KEY_" + keyNumber, keyId);
            keyNumber++;
            // At most two signers are recorded: after KEY_1 and KEY_2 the counter reaches 3 and
            // the loop stops. With fewer signers, the later keys stay unset.
            if (keyNumber >= 3) break;
        }
    }

}
