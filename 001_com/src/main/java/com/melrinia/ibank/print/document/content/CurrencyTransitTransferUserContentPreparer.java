/*
 * Fills the print-template context for a currency transit transfer document. When any of the five
 * legacy fields is set, their present values plus the notification sum are packed as one row under
 * LIST. Then the sale, transfer and notification amounts are spelled out with their currency
 * through Util.sumToVerbalByCurrency, and so is the forced-sale amount when present. The recall
 * variant reads only from contentData.
 */
package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public class CurrencyTransitTransferUserContentPreparer implements IUserDataContentPreparer {
    private static final List<String> OLD_CURM_FIELDS =
            Arrays.asList("UNC", "CO_CODE", "CONTRACT_NUM", "CONTRACT_DATE", "DOC_PROV_TYPE");

    @Override
    public void prepareContent(IExportService service, InfExportDocument doc, Map<String, Object> contentData) {
        boolean isOldCurm = OLD_CURM_FIELDS.stream().anyMatch(field -> doc.get(field) != null);
        if (isOldCurm) {
            // Null fields are filtered out first because Collectors.toMap throws on null values;
            // e.g. with only UNC and CO_CODE set, the row holds those two keys plus CO_AMOUNT.
            Map<String, Object> oldCurmValues = OLD_CURM_FIELDS.stream()
                    .filter(field -> doc.get(field) != null)
                    .collect(Collectors.toMap(Function.identity(), doc::get));
            oldCurmValues.put("CO_AMOUNT", doc.get("NOTIFICATION_SUM"));
            // The template receives the legacy values as a one-row list.
            contentData.put("LIST", Collections.singletonList(oldCurmValues));
        }
        if (doc.get("FSALE_SUM") != null) {
            contentData.put("VERBAL_FORCE_SALE_AMOUNT_WITH_CURRENCY",
                    Util.sumToVerbalByCurrency(service, (BigDecimal) doc.get("FSALE_SUM"),
                            (String) doc.get("FSALE_SUM_CURRENCY"), true));
        }
        // These three are written on every call, even when the sum or currency is absent from the
        // document.
        contentData.put("VERBAL_SALE_AMOUNT_WITH_CURRENCY",
                Util.sumToVerbalByCurrency(service, (BigDecimal) doc.get("SALE_SUM"),
                        (String) doc.get("SALE_CURRENCY"), true));
        contentData.put("VERBAL_TRANSFER_AMOUNT_WITH_CURRENCY",
                Util.sumToVerbalByCurrency(service, (BigDecimal) doc.get("TRANSFER_SUM"),
                        (String) doc.get("TRANSFER_CURRENCY"), true));
        contentData.put("VERBAL_NOTIFICATION_AMOUNT_WITH_CURRENCY",
                Util.sumToVerbalByCurrency(service, (BigDecimal) doc.get("NOTIFICATION_SUM"),
                        (String) doc.get("NOTIFICATION_CURRENCY"), true));
    }

    @Override
    public void prepareRecallContent(IExportService service, InfExportDocument doc, Map<String, Object> contentData) {
        // Reads the sum and currency from contentData rather than from the document, so those keys
        // must already be in the map when this runs.
        contentData.put("VERBAL_NOTIFICATION_SALE_AMOUNT_WITH_CURRENCY",
                Util.currencySum2Verbal(service, (BigDecimal) contentData.get("NOTIFICATION_SUM"),
                        (String) contentData.get("NOTIFICATION_CURRENCY"), true));
    }
}
