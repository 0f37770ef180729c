/*
 * Exposes the CSV field separator that the export code reads from the client profile.
 */
package com.melrinia.ibank.export;

import com.melrinia.ibank.export.machine.CsvSeparatorType;

/**
 * Настройки машинного экспорта из профиля клиента (секция "export").
 */
public interface IExportSettings {

    CsvSeparatorType getSeparatorType();
}
