/*
 * Read-only view of a client organization: its name plus attributes looked up by string key.
 */
package com.melrinia.ibank.print.document.data;

/**
 * Сведения об организации клиента: наименование и атрибуты (INN, KPP, OGRN, ADDRESS, FIO, ...).
 */
public interface InfOrganization {
    String getName();

    Object getAttribute(String name);
}
