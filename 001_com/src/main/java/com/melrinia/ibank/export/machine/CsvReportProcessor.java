/*
 * Supplies the rows CsvExporter writes: the header cells once, then the cells for each item map.
 */
package com.melrinia.ibank.export.machine;

import java.util.List;
import java.util.Map;

/**
 * Даёт CsvExporter заголовок и ячейки строки для каждого элемента.
 */
public interface CsvReportProcessor {

    List<String> getHeaderElements();

    List<String> getContentElements(Map<String, String> item);
}
