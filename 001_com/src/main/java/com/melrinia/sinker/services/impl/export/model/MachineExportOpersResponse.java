/*
 * Mutable result of a machine statement export, filled by setters: the file id, plus a map from
 * account id to a result text for accounts that were empty or failed.
 */
package com.melrinia.sinker.services.impl.export.model;

import java.util.Map;

/**
 * Результат машинного экспорта выписки: идентификатор выгруженного файла (для GET_EXPORTED_FILE;
 * нет, если выгружать нечего) и результаты по счетам без операций или с ошибкой.
 */
public class MachineExportOpersResponse {
    private String fileId;
    private Map<Long, String> accountResults;

    /**
     * Null when there was nothing to export, so check it before asking for the file.
     */
    public String getFileId() {
        return fileId;
    }

    public void setFileId(String fileId) {
        this.fileId = fileId;
    }

    public Map<Long, String> getAccountResults() {
        return accountResults;
    }

    public void setAccountResults(Map<Long, String> accountResults) {
        this.accountResults = accountResults;
    }
}
