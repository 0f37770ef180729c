/*
 * Adds a partial-payment history to the print values of a document that entered the ST_IN_CATALOG
 * state. prepareContent reads the history and writes the in-catalog date. It skips documents whose
 * subclass-chosen state came later. If the subclass hook agrees, fillPartialPayInfo loads
 * operations through exportService with a filter from createFilter. It sorts them, fills missing
 * remainders and stores the item list and the latest payment date. It can also store operator sign
 * data. Each subclass supplies the state, whether to copy sign fields, and needFillPartialPayInfo.
 */
package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.DateExportUtils;
import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportDocument;
import com.melrinia.ibank.print.document.data.InfHistory;
import com.melrinia.ibank.print.document.data.InfHistoryRecord;
import com.melrinia.ibank.print.document.data.InfStatus;
import com.melrinia.ibank.print.entity.PartialPayFilterValues;
import com.melrinia.ibank.print.entity.PartialPayOpersComparator;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class AbstractPartialPayContentPreparer implements IBankDataContentPreparer {

    /**
     * Only documents in one of these four states are handled; all others are skipped by
     * isNeededToPrepare.
     */
    private static final List<InfStatus> ACTUAL_STATES_FOR_PARTIAL_PAYMENTS =
            Arrays.asList(
                    InfStatus.ST_IN_CATALOG, InfStatus.ST_EXECUTED, InfStatus.ST_REJECTED, InfStatus.ST_DELETED_AFTER_REJECT
            );

    /**
     * One formatter per object, used for both IN_ACC9092_DATE and LAST_DATE_PAY in
     * day.month.four-digit-year form.
     */
    private final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
    /**
     * State whose change record, if later than entry into ST_IN_CATALOG, stops anything from being
     * printed.
     */
    private InfStatus status;
    /**
     * When true, each item also carries KEY_ID, SIGN_TS and OWNER_KEY_INF, and OPERS_SIGN_INFO may
     * be filled.
     */
    private boolean needOperatorSignInfo;

    AbstractPartialPayContentPreparer(InfStatus status, boolean needOperatorSignInfo) {
        this.status = status;
        this.needOperatorSignInfo = needOperatorSignInfo;
    }

    @Override
    public boolean isNeededToPrepare(IExportService exportService, InfExportDocument doc) {
        return ACTUAL_STATES_FOR_PARTIAL_PAYMENTS.contains(doc.getStateCode());
    }

    @Override
    public void prepareContent(IExportService exportService, InfExportDocument doc, Map<String, Object> resultValues) throws Exception {
        InfHistory history = doc.getHistory();
        // Without an in-catalog record nothing at all is added, not even the date.
        InfHistoryRecord stRec = exportService.getStateChangeRecordByStateCode(history, InfStatus.ST_IN_CATALOG);
        if (stRec == null) {
            return;
        }

        Date inCatalogStateChangeTime = stRec.getActionTime();
        stRec = exportService.getStateChangeRecordByStateCode(history, status);

        // Если документ перешёл в заданное состояние позже, чем в картотеку, печатать нечего
        if ((stRec != null) && stRec.getActionTime().after(inCatalogStateChangeTime)) {
            return;
        }

        // Дата помещения документа в картотеку
        resultValues.put("IN_ACC9092_DATE",      sdf.format(inCatalogStateChangeTime));
        if (needFillPartialPayInfo(exportService, doc)) {
            fillPartialPayInfo(exportService, doc, resultValues);
        }
    }

    /**
     * Subclass hook deciding whether operations are loaded once the in-catalog date has been
     * written.
     */
    abstract boolean needFillPartialPayInfo(IExportService exportService, InfExportDocument doc);

    private void fillPartialPayInfo(IExportService exportService, InfExportDocument doc, Map<String, Object> resultValues) throws Exception {
        List<Map<String, Object>> partialPayItems = new ArrayList<Map<String, Object>>();
        Date lastDatePay = null;
        boolean blankNum = false;
        // Each operation is a string map: NPP number, OD date, ND document number, D amount, RS
        // remainder.
        List<Map<String, String>> collectedRawOpers = exportService.loadPartialPayInfo(createFilter(exportService, doc));
        for (Map<String, String> operation : collectedRawOpers) {
            Map<String, Object> partialPayInfo = new HashMap<String, Object>();

            String numPay = operation.get("NPP");
            // Set once any operation lacks a number; the flag is handed to the comparator that
            // orders the items.
            if (!blankNum && Util.isEmpty(numPay)) {
                blankNum = true;
            }
            partialPayInfo.put("NUM_PAY",   numPay);

            String datePayStr = operation.get("OD");
            partialPayInfo.put("DATE_PAY",  datePayStr);
            try {
                Date datePay = DateExportUtils.parseDate(datePayStr);
                // Keeps the greatest date seen; an unparsable OD is wrapped by createException and
                // aborts the whole fill.
                lastDatePay = lastDatePay == null
                        ? datePay
                        : (datePay.compareTo(lastDatePay) > 0
                                ? datePay // дата ПП больше последней
                                : lastDatePay); // дата ПП меньше/равна последней
            } catch (ParseException pe) {
                throw exportService.createException(pe);
            }
            partialPayInfo.put("NUM_DOC",   operation.get("ND"));
            partialPayInfo.put("AMOUNT",    operation.get("D"));
            partialPayInfo.put("REMAINS",   operation.get("RS"));

            if (needOperatorSignInfo) {
                // Данные о подписи операциониста
                partialPayInfo.put("KEY_ID", operation.get("KEY_ID"));
                partialPayInfo.put("SIGN_TS", operation.get("SIGN_TS"));
                partialPayInfo.put("OWNER_KEY_INF", operation.get("OWNER_KEY_INF"));
            }

            partialPayItems.add(partialPayInfo);
        }

        // With no operations only IN_ACC9092_DATE stays in the result.
        if (partialPayItems.isEmpty()) {
            return;
        }

        Collections.sort(partialPayItems, new PartialPayOpersComparator(blankNum));

        // Остаток считается от суммы документа в порядке сортировки платежей
        BigDecimal paymentSum = (BigDecimal) doc.get("AMOUNT");
        for (Map<String, Object> payment : partialPayItems) {
            paymentSum = paymentSum.subtract(new BigDecimal((String) payment.get("AMOUNT")));
            // если остаток не задан, берём вычисленный
            if (payment.get("REMAINS") == null) {
                payment.put("REMAINS", paymentSum.toString());
            }
        }

        resultValues.put("PAID_AMOUNT_ITEMS", partialPayItems);
        // PAID_AMOUNT is copied only when the document has it; otherwise the key stays absent.
        BigDecimal bankAmount = (BigDecimal) doc.get("PAID_AMOUNT");
        if (bankAmount != null) {
            resultValues.put("PAID_AMOUNT", bankAmount);
        }

        if (lastDatePay != null) {
            resultValues.put("LAST_DATE_PAY", sdf.format(lastDatePay));
        }

        if (needOperatorSignInfo) {
            // Walks from the end of the sorted list. CURRENT_TIME is read from resultValues, so it
            // is set only if an earlier preparer put it there.
            for (int i = partialPayItems.size() - 1; i >= 0; i--) {
                Map<String, Object> payment = partialPayItems.get(i);
                final String keyId = (String) payment.get("KEY_ID");
                final String signTsVal = (String) payment.get("SIGN_TS");

                // На печать попадает последняя запись с заполненными ключом и временем подписи
                if (Util.isNotEmpty(keyId) && Util.isNotEmpty(signTsVal)) {
                    Map<String, String> signTelegramInfo = new HashMap<String, String>();
                    signTelegramInfo.put("SIGNER_KEY", keyId);
                    signTelegramInfo.put("SIGNER_NAME", (String) payment.get("OWNER_KEY_INF"));
                    signTelegramInfo.put("SIGN_TS", signTsVal);
                    signTelegramInfo.put("CURRENT_TIME", (String) resultValues.get("CURRENT_TIME"));

                    resultValues.put("OPERS_SIGN_INFO", signTelegramInfo);
                    return;
                }
            }
        }
    }

    /**
     * Empty values are dropped by addFilterCondition, so missing document fields just narrow the
     * filter less; the BRANCH value comes from the bank's BIC.
     */
    private Map<String, String> createFilter(IExportService exportService, InfExportDocument doc) {
        String docType = doc.getType();
        PartialPayFilterValues filterInfo = PartialPayFilterValues.getDocTypeFilter(docType);
        Map<String, String> filter = new HashMap<String, String>();

        addFilterCondition(filter, "ACCOUNT",           doc.getValueByName("PAYER_ACCOUNT"));
        addFilterCondition(filter, "BRANCH",            exportService.getBankInfoFromRef(doc).getBic());
        addFilterCondition(filter, "CORR_BANK_BIC",     doc.getValueByName("RCPT_BANK_BIC"));

        String corrAcc = doc.getValueByName("RCPT_ACCOUNT");
        // Нулевой счёт получателя в фильтр не добавляется
        if (!"00000000000000000000".equals(corrAcc)) {
            addFilterCondition(filter, "CORR_ACC",      corrAcc);
        }

        addFilterCondition(filter, "PAY_DOC_NUM",       doc.getValueByName("NUM_DOC"));

        addFilterCondition(filter, "PAY_DOC_DATE",      doc.getValueByName("DATE_DOC"));

        addFilterCondition(filter, "OPER_TYPE",         filterInfo.getOperTypeValue());
        addFilterCondition(filter, "OPER_CODE",         filterInfo.getOperCodeValue());
        addFilterCondition(filter, "PAY_DOC_CIPHER",    filterInfo.getPayDocCipherValue());

        addFilterCondition(filter, "IGNORE_CHECK_REPORT_PERMISSION", "true");

        // TYPE is set unconditionally, bypassing the emptiness check.
        filter.put("TYPE", "doc/extract");

        return filter;
    }

    /**
     * Adds the condition only for non-empty values, keeping blank keys out of the filter.
     */
    private void addFilterCondition(Map<String, String> filter, String name, String value) {
        if (Util.isNotEmpty(value)) {
            filter.put(name, value);
        }
    }
}
