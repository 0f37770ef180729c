/*
 * One account in a machine export. Both values are primitives, so an absent id reads 0 and an
 * absent flag reads false.
 */
package com.melrinia.sinker.services.impl.export.model;

/**
 * Счет машинного экспорта выписки: идентификатор и признак внешнего счета.
 */
public class OpersAccountData {
    private long accountId;
    private boolean external;

    public long getAccountId() {
        return accountId;
    }

    public boolean isExternal() {
        return external;
    }
}
