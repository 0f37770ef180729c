/*
 * Supplies CsvOpersExporter's column switches and the lookups behind the currency and client
 * columns.
 */
package com.melrinia.ibank.export.machine.opers.csv;

import com.melrinia.ibank.export.machine.opers.OpersExportInfo;

/**
 * Настройки и данные для выгрузки операций в CSV.
 */
public interface CsvOpersExporterHelper {

    boolean isExportClientName();

    boolean isExportOperId();

    String getAccountCurrency(OpersExportInfo exportInfo);

    String getOrganizationName(long organizationId);

    boolean isMulticlient();
}
