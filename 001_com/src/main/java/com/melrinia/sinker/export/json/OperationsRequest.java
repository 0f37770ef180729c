/*
 * Holds request data for an account statement over a date range, with optional extended filters
 * and a selection of operations. validate throws a RuntimeException at the first rule the data
 * breaks.
 */
package com.melrinia.sinker.export.json;

import com.melrinia.sinker.util.StringUtils;

import java.util.Date;

public class OperationsRequest {
    public Long clientId;
    public Long accountId;
    public Date beginDate;
    public Date endDate;
    public String format;
    public String columnSortState;
    public boolean external;
    public ExtendedFilterRequestData extendedFilter;
    public boolean selectedOpers;
    public String operHashes;
    public boolean withDocuments;

    /**
     * Filter values, amounts included, are kept as strings, and validate does not check them.
     */
    public static class ExtendedFilterRequestData {
        public String corrName;
        public String corrBankBic;
        public String corrAcc;
        public String corrInn;
        public String amountFrom;
        public String amountTo;
        public String docNum;
        public String chargeKbk;
        public String operDetails;
        public String efName;
        public String efValue;
        public String efOperand;
        public String operType;
    }

    public void validate() {
        if (clientId == null) {
            throw new RuntimeException("Отсутствует идентификатор клиента");
        }

        if (accountId == null) {
            throw new RuntimeException("Отсутствует идентификатор счета");
        }

        if (format == null) {
            throw new RuntimeException("Не указан формат выписки");
        }

        // Selected operations are allowed only with the standard format and need a non-blank
        // operHashes string.
        if (selectedOpers) {
            if (!"standard".equals(format)) {
                throw new RuntimeException("Некорректный формат печати операций по счету");
            }
            if (StringUtils.isBlank(operHashes)) {
                throw new RuntimeException("Не указан список операций");
            }
        }

        // Dates are compared only when both are set, and equal dates pass because before is
        // strict.
        if (endDate != null && beginDate != null && endDate.before(beginDate)) {
            throw new RuntimeException("Дата начала получения выписки должна быть раньше даты окончания");
        }
    }

}
