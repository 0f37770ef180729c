/*
 * Holds a single constant, ELECTRONIC, so every stamp shows the same execution method.
 */
package com.melrinia.ibank.print.components;

/**
 * Способ исполнения документа банком, выводимый в штампе. Имя константы служит ключом
 * локализованного текста.
 */
public enum ExecutionType {
    ELECTRONIC
}
