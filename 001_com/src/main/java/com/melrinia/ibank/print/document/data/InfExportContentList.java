/*
 * Table rows of a list field, iterable as InfExportContent, with a size and a string-map view.
 */
package com.melrinia.ibank.print.document.data;

import java.util.List;
import java.util.Map;

/**
 * Строки спискового поля документа (таблицы).
 */
public interface InfExportContentList extends Iterable<InfExportContent> {
    int size();

    /**
     * Строки как карты "поле - значение в виде строки".
     */
    List<Map<String, String>> toList();
}
