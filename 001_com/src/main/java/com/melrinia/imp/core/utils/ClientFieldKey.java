/*
 * Keys for client attributes read through IClientSource. Each constant carries its own lookup
 * string, separate from the constant name.
 */
package com.melrinia.imp.core.utils;

/**
 * Реквизиты клиента и их ключи в сведениях о клиенте. Ключ "A.B" означает поле B карты,
 * хранящейся под ключом A.
 */
public enum ClientFieldKey {
    TYPE("TYPE"),
    INN("INN"),
    KPP("KPP"),
    KPP_ADDON("KPP_ADDON"),
    OKPO("OKPO"),
    ADDRESS("ADDRESS"),
    FACT_ADDRESS("FACT_ADDRESS"),
    COUNTRY_CODE("COUNTRY_CODE"),
    ENG_COUNTRY("ENG_COUNTRY"),
    ENG_CITY("ENG_CITY"),
    ENG_ADDRESS("ENG_ADDRESS"),
    LAST_NAME("LAST_NAME"),
    FIRST_NAME("FIRST_NAME"),
    MIDDLE_NAME("MIDDLE_NAME"),
    BRANCH_ID("BRANCH_ID"),
    NONRES_TRANSIT_ACC("NONRES_TRANSIT_ACC"),
    PRODUCT_TRANSIT_ACC("PRODUCT_TRANSIT_ACC"),
    BANK_FEE("BANK_FEE"),
    FEE_TYPE("FEE_TYPE"),
    SETTLEMENT_DOCS_REQUIREMENT("SETTLEMENT_DOCS_REQUIREMENT");

    /**
     * Each key here equals its constant name, but lookups use this string through getOfflineKey.
     * Renaming a constant without changing its key therefore keeps lookups working.
     */
    private final String offlineKey;

    ClientFieldKey(String offlineKey) {
        this.offlineKey = offlineKey;
    }

    public String getOfflineKey() {
        return offlineKey;
    }
}
