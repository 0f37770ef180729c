/*
 * Read-only view of a client's print options: display flags, copy count, a custom stamp status
 * text and whether printing is enabled. Implementations supply all values, and callers only read
 * them.
 */
package com.melrinia.ibank.print;

/**
 * Настройки печати клиента (раздел профиля "print").
 */
public interface IPrintSettings {
    boolean isBankStamp();

    boolean isEcpOwnerInfo();

    boolean isClientComment();

    boolean isServiceInfo();

    boolean isBankComment();

    boolean isAcceptInfo();

    boolean isPrintSystemDate();

    boolean isCopyDocs();

    int getCopyNum();

    boolean isPrintingEnabled();

    boolean isStampCurrentDate();

    String getStampCustomStatus();

    boolean isSignersList();
}
