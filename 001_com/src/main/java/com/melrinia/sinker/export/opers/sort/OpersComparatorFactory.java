/*
 * Turns the page's sort string into one chained comparator. Each usable token adds a tie-breaker
 * after the previous ones, and when no token is usable the default chain is used.
 */
package com.melrinia.sinker.export.opers.sort;

import com.melrinia.sinker.core.AccountOperation;

import java.util.Comparator;

/**
 * Builds the order of statement operations from the column sort state of the page: tokens
 * separated by ";", each a sign ("+" ascending, "-" descending) followed by an OperationsSorter id,
 * e.g. "-OD;+ND". Unknown ids are skipped. Without a usable token the operations go by operation
 * date, then document number (partial-payment statements then by partial payment number).
 */
public final class OpersComparatorFactory {

    private OpersComparatorFactory() {
    }

    public static Comparator<AccountOperation> getAccountOperationComparator(String sortingOrder, String format,
                                                                             String accountCurrency) {
        Comparator<AccountOperation> result = null;
        if (sortingOrder != null) {
            for (String token : sortingOrder.split(";")) {
                token = token.trim();
                // Tokens shorter than two characters have no id after the sign and are ignored, as
                // are the empty pieces produced by ";;".
                if (token.length() < 2) {
                    continue;
                }
                OperationsSorter sorter = findSorter(token.substring(1));
                if (sorter == null) {
                    continue;
                }
                // Only "-" reverses; any other first character sorts ascending.
                Comparator<AccountOperation> comparator = token.charAt(0) == '-'
                        ? sorter.getComparator().reversed() : sorter.getComparator();
                // The first accepted token is the primary key: with "-OD;+ND", operations go by OD
                // descending, and ties by ND ascending.
                result = result == null ? comparator : result.thenComparing(comparator);
            }
        }
        // Reached when sortingOrder is null or no token matched a sorter. "partial" is the only
        // format that inserts the partial payment number between the date and the document number.
        if (result == null) {
            result = OperationsSorter.OPER_DATE.getComparator();
            if ("partial".equals(format)) {
                result = result.thenComparing(OperationsSorter.NUM_PARTIAL_PAY.getComparator());
            }
            result = result.thenComparing(OperationsSorter.DOC_NUM.getComparator());
        }
        return result;
    }

    private static OperationsSorter findSorter(String id) {
        for (OperationsSorter sorter : OperationsSorter.values()) {
            if (sorter.getId().equals(id)) {
                return sorter;
            }
        }
        return null;
    }
}
