/*
 * Outcome codes of a per-account export, carried by OpersExportResult.
 */
package com.melrinia.ibank.export.machine;

/**
 * Итог экспорта по одному счету.
 */
public enum ExportResultStatus {
    OK,
    NO_OPERATION,
    ERROR
}
