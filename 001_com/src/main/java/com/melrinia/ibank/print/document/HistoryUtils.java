/*
 * Finds the execution date of an exported document, choosing its source by document type. Payments
 * use EXECUTE_DATE when it is set, and enclosures use OPER_DATE. All other documents use the
 * history record of the move to the executed status.
 */
package com.melrinia.ibank.print.document;

import com.melrinia.ibank.print.document.data.InfExportDocument;
import com.melrinia.ibank.print.document.data.InfHistory;
import com.melrinia.ibank.print.document.data.InfHistoryRecord;
import com.melrinia.ibank.print.document.data.InfStatus;

import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Вспомогательные методы для работы с историей документов
 *
 */
public class HistoryUtils {

    /**
     * Only static methods are provided, so instances are blocked.
     */
    private HistoryUtils() {

    }


    public static Date getExecutedDate(InfExportDocument document, IExportService exportService) {
        InfHistory history = document.getHistory();

        Date date;
        if ("doc/payment".equalsIgnoreCase(document.getType()) && document.keySet().contains("EXECUTE_DATE")
                && document.getValueByName("EXECUTE_DATE") != null) {

            date = (Date) document.get("EXECUTE_DATE");
        } else if ("doc/enclosure".equalsIgnoreCase(document.getType())) {
            date = (Date) document.get("OPER_DATE");
        } else {
            // With no executed-status record, the export service's exception is thrown instead of
            // returning null.
            InfHistoryRecord record = history.getStateChangeRecord(InfStatus.ST_EXECUTED);
            if (record == null) {
                throw exportService.createException(MessageFormat.format("Не удалось найти в истории запись о переводе документа с id = {0} типа {1} в статус {2}",
                        document.getId(), document.getType(), "Исполнен"));
            }


            String comment = record.getDescription();

            // A description of at least 10 characters has its last 10 read as dd.MM.yyyy; if
            // parsing fails, or the description is shorter or null, the record's action time is
            // used.
            if (comment != null && comment.length() > 9) {
                String dateStr = comment.substring(comment.length() - 10); // берем последние 10 символов - дату
                try {

                    date = new SimpleDateFormat("dd.MM.yyyy").parse(dateStr);

                } catch (ParseException e) {
                    date = record.getActionTime();
                }
            } else {
                date = record.getActionTime();
            }
        }
        return date;
    }

}
