/*
 * Holds a document's history as an immutable snapshot of records in arrival order and answers
 * questions about it: the first or last entry into a state, the signing records, and the last
 * client save time. Both state lookups share isChangeTo, which counts a record as an entry into a
 * state only when the record before it is in a different state, or when it is the first record.
 * Statuses are compared with ==, which works because InfStatus keeps one instance per code.
 */
package com.melrinia.ibank.print.document.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

/**
 * История документа: записи в порядке их появления и поиск по ним.
 */
public class InfHistory {
    /**
     * These are the statuses in which a record counts as a client save. getLastSaveDate looks for
     * them starting from the newest record.
     */
    private static final List<InfStatus> SAVE_STATUSES = Collections.unmodifiableList(java.util.Arrays.asList(
            InfStatus.ST_NEW, InfStatus.ST_NEW_LOCAL, InfStatus.ST_DRAFT, InfStatus.ST_DRAFT_LOCAL));

    private final List<InfHistoryRecord> records;

    public InfHistory(List<InfHistoryRecord> records) {
        // The list is copied before it is wrapped, so later changes to the caller's list never
        // reach the history.
        this.records = Collections.unmodifiableList(new ArrayList<>(records));
    }

    public List<InfHistoryRecord> getRecordList() {
        return records;
    }

    public int getRecordCount() {
        return records.size();
    }

    public InfHistoryRecord getRecord(int index) {
        return records.get(index);
    }

    /**
     * Первая запись перехода документа в состояние. Состояния проверяются по порядку приоритета:
     * возвращается запись первого состояния, которое есть в истории.
     *
     * @return запись или null
     */
    public InfHistoryRecord getStateChangeRecord(InfStatus... statuses) {
        // The outer loop over statuses sets the priority. For (ST_EXECUTED, ST_ACCEPTED), an
        // EXECUTED entry anywhere in the history wins over an ACCEPTED entry that came earlier.
        for (InfStatus status : statuses) {
            for (int i = 0; i < records.size(); i++) {
                if (isChangeTo(i, status)) {
                    return records.get(i);
                }
            }
        }
        return null;
    }

    /**
     * Последняя запись перехода документа в состояние (последний цикл обработки).
     *
     * @return запись или null
     */
    public InfHistoryRecord getStateChangeRecordInLastCycle(InfStatus status) {
        // The scan runs backwards to find the latest entry. In states A, B, A, B, B the result is
        // index 3: index 4 is not an entry because its predecessor is already B.
        for (int i = records.size() - 1; i >= 0; i--) {
            if (isChangeTo(i, status)) {
                return records.get(i);
            }
        }
        return null;
    }

    /**
     * Записи подписания документа в порядке истории.
     */
    public List<InfHistoryRecord> getSigners() {
        List<InfHistoryRecord> signers = new ArrayList<>();
        for (InfHistoryRecord record : records) {
            if (record.isActionTypeWithSign()) {
                signers.add(record);
            }
        }
        return signers;
    }

    /**
     * Время последнего сохранения документа клиентом (последняя запись в состоянии нового или
     * черновика), иначе время первой записи; null для пустой истории.
     */
    public Date getLastSaveDate() {
        for (int i = records.size() - 1; i >= 0; i--) {
            if (SAVE_STATUSES.contains(records.get(i).getStateCode())) {
                return records.get(i).getActionTime();
            }
        }
        return records.isEmpty() ? null : records.get(0).getActionTime();
    }

    private boolean isChangeTo(int index, InfStatus status) {
        // For states NEW, NEW, DRAFT, index 1 is not an entry into NEW because index 0 is NEW too,
        // while index 2 is an entry into DRAFT.
        return records.get(index).getStateCode() == status
                && (index == 0 || records.get(index - 1).getStateCode() != status);
    }
}
