package com.melrinia.imp.core.objects;

import java.util.ArrayList;
import java.util.List;

/**
 * Результат импорта документа (или файла) с вложенными записями об отдельных ошибках.
 */
public class ImportResult {

    private String name;
    private ImportResultState state;
    private String message;
    private String docId;
    private final List<ImportResult> records = new ArrayList<>();

    public ImportResult(String name, ImportResultState state, String message) {
        this.name = name;
        this.state = state;
        this.message = message;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public ImportResultState getState() {
        return state;
    }

    public void setState(ImportResultState state) {
        this.state = state;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public String getDocId() {
        return docId;
    }

    public void setDocId(String docId) {
        this.docId = docId;
    }

    public List<ImportResult> getRecords() {
        return records;
    }

    public void addRecord(ImportResult record) {
        records.add(record);
    }
}
