/*
 * Orders partial-payment rows, each a map from field name to value, for printing. The flag is
 * chosen once per comparator and should describe the whole list. With it set, rows are ordered by
 * date only, so numbered and unnumbered rows mix consistently.
 */
package com.melrinia.ibank.print.entity;

import com.melrinia.ibank.print.DateExportUtils;

import java.util.Comparator;
import java.util.Date;
import java.util.Map;

/**
 * Порядок частичных оплат: по номеру частичного платежа (NUM_PAY), а если у части оплат номера
 * нет - по дате оплаты (DATE_PAY, dd.MM.yyyy). Равные номера упорядочиваются по дате.
 */
public class PartialPayOpersComparator implements Comparator<Map<String, Object>> {
    private final boolean hasRowsWithoutNumber;

    public PartialPayOpersComparator(boolean hasRowsWithoutNumber) {
        this.hasRowsWithoutNumber = hasRowsWithoutNumber;
    }

    @Override
    public int compare(Map<String, Object> first, Map<String, Object> second) {
        if (!hasRowsWithoutNumber) {
            // A missing or non-numeric NUM_PAY parses as Long.MAX_VALUE and sorts after the
            // numbered rows. A null value becomes "null" through String.valueOf, which also fails
            // to parse.
            int byNumber = Long.compare(toNumber(first.get("NUM_PAY")), toNumber(second.get("NUM_PAY")));
            if (byNumber != 0) {
                return byNumber;
            }
        }
        // Rows with no DATE_PAY go last. For example, NUM_PAY "2" dated 01.03 and NUM_PAY "2"
        // dated 15.02 tie on number, so the 15.02 row comes first.
        return Comparator.nullsLast(Comparator.<Date>naturalOrder())
                .compare(toDate(first.get("DATE_PAY")), toDate(second.get("DATE_PAY")));
    }

    private static long toNumber(Object value) {
        try {
            return Long.parseLong(String.valueOf(value).trim());
        } catch (NumberFormatException e) {
            return Long.MAX_VALUE;
        }
    }

    private static Date toDate(Object value) {
        return value == null ? null : DateExportUtils.parseDate(value.toString());
    }
}
