/*
 * For a client inquiry that carries a correction indicator, reorders its two table lists by ROW_ID
 * and tells the template which table layout and correction sign to use. Documents without the
 * indicator are left untouched.
 */
package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.DateExportUtils;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * Класс для добавления в контекст шаблона запроса признаков исправления и упорядоченных строк таблиц
 */
public class InquiryUserContentPreparer implements IUserDataContentPreparer {

    @Override
    public void prepareContent(IExportService service, InfExportDocument doc, Map<String, Object> contentData) {
        String correctionIndicator = doc.getValueByName("CORRECTION_INDICATOR");
        if (correctionIndicator == null) {
            return;
        }

        // Sorting comes after the indicator check, so documents without an indicator keep their
        // original row order.
        sortList(contentData);

        boolean isOldTable;
        if ("1".equals(correctionIndicator)) {
            String correctionSerialNum = doc.getValueByName("CORRECTION_SERIAL_NUM");
            // A correction without a serial number falls back to the old table; e.g. serial "2"
            // gives the sign "*(2)", and no serial gives "*".
            isOldTable = correctionSerialNum == null;
            contentData.put("CORRECTION_SIGN", isOldTable ? "*" : "*(" + correctionSerialNum + ")");
        } else {
            // Старая таблица используется для документов, датированных ранее 28.12.2015
            isOldTable = ((Date) doc.get("DATE_DOC")).before(DateExportUtils.parseDate("28.12.2015"));
        }
        contentData.put("IS_OLD_138i_TABLE", isOldTable);
    }

    // Строки таблиц упорядочиваются по ROW_ID, строки без ROW_ID идут последними
    @SuppressWarnings("unchecked")
    private void sortList(Map<String, Object> contentData) {
        getFieldsList().parallelStream().forEach(fieldName -> {
            // Each named list must already be in contentData; it is copied into a new list, the
            // copy is sorted, and the copy replaces the entry.
            List<Map<String, Object>> list = ((List<Map<String, Object>>) contentData.get(fieldName)).stream().collect(Collectors.toList());
            // nullsLast keeps rows without ROW_ID at the end; e.g. ROW_IDs 3, null, 1 sort to 1,
            // 3, null.
            list.sort(Comparator.comparing((Map<String, Object> e) -> (Comparable<Object>) e.get("ROW_ID"), Comparator.nullsLast(Comparator.naturalOrder())));
            contentData.put(fieldName, list);
        });
    }

    private List<String> getFieldsList() {
        return Arrays.asList("CUR_INQUIRY", "COMMENTS_INQUIRY");
    }
}
