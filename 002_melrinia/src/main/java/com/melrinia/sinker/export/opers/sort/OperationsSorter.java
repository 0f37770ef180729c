/*
 * Defines the sort keys for account operations. Each constant pairs a short text id with a
 * comparator over one AccountOperation field. Most comparators delegate to compareItems, which
 * puts null before any value and otherwise uses the field's natural order. The enum does no
 * sorting itself; getId and getComparator are package-private, so only code in this package can
 * read a key's id and comparator.
 */
package com.melrinia.sinker.export.opers.sort;

import com.melrinia.sinker.core.AccountOperation;

import java.util.Comparator;

/**
 * Перечисление для сортировки операций
 */
public enum OperationsSorter {

    /**
     * Номер документа
     */
    DOC_NUM("ND", new Comparator<AccountOperation>() {
        public final int compare(AccountOperation operation, AccountOperation other) {
            // Because the comparison goes through compareItems, an operation without a document
            // number sorts before one that has it.
            return compareItems(operation.documentNumber,  other.documentNumber);
        }
    }),
    /**
     * Дата операции
     */
    OPER_DATE("OD", new Comparator<AccountOperation>() {
        public final int compare(AccountOperation operation, AccountOperation other) {
            return compareItems(operation.date,  other.date);
        }
    }),
    /**
     * Дебет
     */
    DEBET("D", new Comparator<AccountOperation>() {
        public final int compare(AccountOperation operation, AccountOperation other) {
            return compareItems(operation.debit,  other.debit);
        }
    }),
    /**
     * Кредит
     */
    CREDIT("C", new Comparator<AccountOperation>() {
        public final int compare(AccountOperation operation, AccountOperation other) {
            return compareItems(operation.credit,  other.credit);
        }
    }),
    /**
     * Код операции
     */
    OPER_CODE("OC", new Comparator<AccountOperation>() {
        public final int compare(AccountOperation operation, AccountOperation other) {
            return compareItems(operation.operationCode,  other.operationCode);
        }
    }),
    /**
     * Корр счет
     */
    CORR_ACC("CA", new Comparator<AccountOperation>() {
        public final int compare(AccountOperation operation, AccountOperation other) {
            return compareItems(operation.corrAcc,  other.corrAcc);
        }
    }),
    /**
     * Наименование корреспондента
     */
    CORR("CN", new Comparator<AccountOperation>() {
        public final int compare(AccountOperation operation, AccountOperation other) {
            return compareItems(operation.corrName,  other.corrName);
        }
    }),
    /**
     * Дата документа
     */
    DATE_DOC("DD", new Comparator<AccountOperation>() {
        public final int compare(AccountOperation operation, AccountOperation other) {
            return compareItems(operation.documentDate,  other.documentDate);
        }
    }),
    /**
     * Счет (все операции считаются равными)
     */
    ACCOUNT("AC", new Comparator<AccountOperation>() {
        public final int compare(AccountOperation operation, AccountOperation other) {
            // Every pair compares equal, so this key never changes relative order. Under a stable
            // sort the order comes from other keys or from the input.
            return 0;
        }
    }),
    /**
     * ИНН корреспондента
     */
    CORR_INN("CI", new Comparator<AccountOperation>() {
        public final int compare(AccountOperation operation, AccountOperation other) {
            return compareItems(operation.corrInn,  other.corrInn);
        }
    }),
    /**
     * Наименование банка корреспондента
     */
    CORR_BANK("CBN", new Comparator<AccountOperation>() {
        public final int compare(AccountOperation operation, AccountOperation other) {
            return compareItems(operation.corrBankName,  other.corrBankName);
        }
    }),
    /**
     * БИК банка корреспондента
     */
    CORR_BANK_BIC("CBB", new Comparator<AccountOperation>() {
        public final int compare(AccountOperation operation, AccountOperation other) {
            return compareItems(operation.corrBankBic,  other.corrBankBic);
        }
    }),
    /**
     * Счет банка-корреспондента
     */
    CORR_BANK_ACC("CBA", new Comparator<AccountOperation>() {
        public final int compare(AccountOperation operation, AccountOperation other) {
            return compareItems(operation.corrBankAcc,  other.corrBankAcc);
        }
    }),
    /**
     * КБК
     */
    CBC("CK", new Comparator<AccountOperation>() {
        public final int compare(AccountOperation operation, AccountOperation other) {
            return compareItems(operation.chargeKbk,  other.chargeKbk);
        }
    }),
    /**
     * Код
     */
    CODE("CODE", new Comparator<AccountOperation>() {
        public final int compare(AccountOperation operation, AccountOperation other) {
            return compareItems(operation.zzzzzzzzzzzCode,  other.zzzzzzzzzzzCode);
        }
    }),
    /**
     * Written as a lambda, but it has the same null-first comparison as the anonymous-class keys.
     */
    REZ_FIELD("RF", (operation, other) -> compareItems(operation.rezField,  other.rezField)),
    /**
     * Назначение
     */
    CONDITION("NP", new Comparator<AccountOperation>() {
        public final int compare(AccountOperation operation, AccountOperation other) {
            return compareItems(operation.paymentPurpose,  other.paymentPurpose);
        }
    }),
    /**
     * Референция
     */
     REFERENCE("REF", new Comparator<AccountOperation>() {
         public final int compare(AccountOperation operation, AccountOperation other) {
             return compareItems(operation.zzzzzzzOperationRef,  other.zzzzzzzOperationRef);
         }
     }),
    /**
     * Номер частичного платежа
     */
    NUM_PARTIAL_PAY("NPP", new Comparator<AccountOperation>() {
        public final int compare(AccountOperation operation, AccountOperation other) {
            // Two missing numbers are equal, and a missing number sorts before any present one,
            // the same rule compareItems applies.
            if(operation.zzzzzzNumPartialPay == null && other.zzzzzzNumPartialPay == null) {
                return 0;
            } else if(operation.zzzzzzNumPartialPay == null) {
                return -1;
            } else if(other.zzzzzzNumPartialPay == null) {
                return 1;
            } else {
                // Numbers are compared as integers, not text, so "9" sorts before "10", while
                // string order would put "10" first. A value that is not a valid integer makes
                // Integer.parseInt throw NumberFormatException out of the comparator.
                return compareItems(Integer.parseInt(operation.zzzzzzNumPartialPay), Integer.parseInt(other.zzzzzzNumPartialPay));
            }
        }
    });

    /**
     * Short code naming the key, such as "OD" for the operation date. The ids are distinct only
     * because the literals differ; the constructor does not check this.
     */
    private final String id;

    private final Comparator<AccountOperation> comparator;

    private OperationsSorter(String id, Comparator<AccountOperation> comparator) {
        this.id = id;
        this.comparator = comparator;
    }

    final String getId() {
        return id;
    }

    final Comparator<AccountOperation> getComparator() {
        return comparator;
    }

    /**
     * Позволяет сравнить два объекта
     *
     * @param first первый объект
     * @param second второй объект
     * @return 0, если первый равен второму, отрицательное число
     * если первый меньше второго, и положительное число в противном случае.
     */
    private static int compareItems(Comparable first, Comparable second) {
        // The reference check returns 0 early, which also covers both arguments being null.
        if(first == second)
            return 0;
        // Null is smaller than any value, so empty fields come first in ascending order.
        if(first == null)
            return -1;
        if(second == null)
            return 1;
        // This is a raw Comparable call. Each constant passes two values of the same field, so
        // both arguments share a type.
        return first.compareTo(second);
    }
}
