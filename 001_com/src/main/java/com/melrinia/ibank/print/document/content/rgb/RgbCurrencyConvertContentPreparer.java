/*
 * Fills the content map for a currency conversion print form with a bank detail string, an inside
 * flag, currency codes and verbal sale and purchase sums. The bank detail text comes from the
 * inside-bank fields when TRANSFER_KIND is INSIDE or absent, and from the outside-bank fields
 * otherwise. Currency codes and verbal sums are resolved through Util with the export service.
 */
package com.melrinia.ibank.print.document.content.rgb;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.content.CurrencyConvertContentPreparer;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.math.BigDecimal;
import java.util.Map;

public class RgbCurrencyConvertContentPreparer extends CurrencyConvertContentPreparer {

    @Override
    public void prepareContent(IExportService service, InfExportDocument document, Map<String, Object> contentResult) {
        StringBuilder bankName = new StringBuilder();
        // IS_INSIDE is true only for the exact value INSIDE; a missing TRANSFER_KIND still takes
        // the inside branch below but leaves the flag false.
        boolean isInside = "INSIDE".equals(document.get("TRANSFER_KIND"));
        if (document.get("TRANSFER_KIND") == null || isInside) {
            String bankNameInside = document.getValueByName("CLN_BNK_NAME");
            String accBuyCurrencyInside = document.getValueByName("INSIDE_PURCHASE_ACCOUNT");
            // When an account is present it is prefixed with the separator ' в ', so account A1
            // and bank B give 'A1 в B'; without an account only the bank name is written.
            bankName.append(accBuyCurrencyInside == null ? "" : accBuyCurrencyInside + " в ").append(bankNameInside);
        } else {
            String bankCountryCode = document.getValueByName("OUTSIDE_BNK_COUNTRY_CODE");
            String bankBic = document.getValueByName("OUTSIDE_BNK_BIC");
            String bankBicType = document.getValueByName("OUTSIDE_BNK_BIC_TYPE");
            String bankNameOutside = document.getValueByName("OUTSIDE_BNK_NAME");
            String bankAddress = document.getValueByName("OUTSIDE_BNK_ADDR");
            String accBuyCurrencyOutside = document.getValueByName("OUTSIDE_PURCHASE_ACCOUNT");
            String bankBicWithType = getBic(bankBic, bankBicType);
            // The length check runs after the account and BIC text are appended, so '; ' is
            // inserted only when one of them produced text; country code, bank name and address
            // follow on separate lines, and missing parts are skipped.
            bankName
                    .append(accBuyCurrencyOutside == null ? "" : accBuyCurrencyOutside + " в ")
                    .append(bankBicWithType)
                    .append(bankName.length() == 0 ? "" : "; ")
                    .append(bankCountryCode == null ? "" : "Country Code " + bankCountryCode)
                    .append("\n")
                    .append(bankNameOutside == null ? "" : bankNameOutside + "\n")
                    .append(Util.defaultString(bankAddress));
        }

        contentResult.put("IS_INSIDE", isInside);
        contentResult.put("BANK_DETAIL", bankName.toString());
        contentResult.put("PURCHASE_CURRENCY_CODE", Util.getCurrencyCode(service, (String) document.get("PURCHASE_CURRENCY")));
        contentResult.put("SALE_CURRENCY_CODE", Util.getCurrencyCode(service, (String) document.get("SALE_CURRENCY")));
        contentResult.put("VERBAL_SALE_AMOUNT_WITH_CURRENCY",
                Util.sumToVerbalByCurrency(
                        service,
                        (BigDecimal) document.get("SALE_SUM"),
                        (String) document.get("SALE_CURRENCY"),
                        false
                ));
        contentResult.put("VERBAL_PURCHASE_AMOUNT_WITH_CURRENCY",
                Util.sumToVerbalByCurrency(
                        service,
                        (BigDecimal) document.get("PURCHASE_SUM"),
                        (String) document.get("PURCHASE_CURRENCY"),
                        false
                ));
    }
}
