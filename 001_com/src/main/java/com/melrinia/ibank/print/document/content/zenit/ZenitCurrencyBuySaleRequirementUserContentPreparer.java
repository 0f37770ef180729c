/*
 * Adds ISO alphabetic currency codes and a verbal currency amount to the print content of a
 * currency buy/sale requirement and of its recall. prepareContent reads codes and amounts from the
 * document. prepareRecallContent reads them from the content map itself, so that map must already
 * hold the SALE_/BUY_ amount and code entries before it is called.
 */
package com.melrinia.ibank.print.document.content.zenit;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.content.IUserDataContentPreparer;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.math.BigDecimal;
import java.util.Map;

public class ZenitCurrencyBuySaleRequirementUserContentPreparer implements IUserDataContentPreparer {

    @Override
    public void prepareContent(IExportService exportService, InfExportDocument document, Map<String, Object> content) {

        final String saleCurrencyCode = exportService.getAlphabeticCurrencyCode(document.get("SALE_CURR_CODE"));
        final String buyCurrencyCode = exportService.getAlphabeticCurrencyCode(document.get("BUY_CURR_CODE"));
        // The fee code is looked up only when it is present; otherwise ISO_CODE_FEE_CURR is stored
        // as null.
        final String feeCurrencyCode = (document.get("FEE_CURR_CODE") == null) ? null
                : exportService.getAlphabeticCurrencyCode(document.get("FEE_CURR_CODE"));
        content.put("ISO_CODE_SALE_CURR", saleCurrencyCode);
        content.put("ISO_CODE_BUY_CURR", buyCurrencyCode);
        content.put("ISO_CODE_FEE_CURR", feeCurrencyCode);
        // A non-null sale amount selects the sale amount and the sale currency; otherwise the buy
        // amount and buy currency are used, even if that amount is null too.
        boolean isSaleAccount = document.get("SALE_CURR_AMOUNT") != null;
        content.put("VERBAL_CURR_AMOUNT_WITH_CURRENCY",
                Util.currencySum2Verbal(exportService,
                        isSaleAccount ? (BigDecimal) document.get("SALE_CURR_AMOUNT") : (BigDecimal) document.get("BUY_CURR_AMOUNT"),
                        isSaleAccount ? saleCurrencyCode : buyCurrencyCode,
                        true));
    }

    @Override
    public void prepareRecallContent(IExportService exportService, InfExportDocument document, Map<String, Object> content) {
        boolean isSaleAccount = content.get("SALE_CURR_AMOUNT") != null;
        content.put("VERBAL_CURR_AMOUNT_WITH_CURRENCY",
                Util.currencySum2Verbal(exportService,
                        isSaleAccount ? (BigDecimal) content.get("SALE_CURR_AMOUNT") : (BigDecimal) content.get("BUY_CURR_AMOUNT"),
                        exportService.getAlphabeticCurrencyCode(isSaleAccount ? (String) content.get("SALE_CURR_CODE") : (String) content.get("BUY_CURR_CODE")),
                        true));
    }
}
