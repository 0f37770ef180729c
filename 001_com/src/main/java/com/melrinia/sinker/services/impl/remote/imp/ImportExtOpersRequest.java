/*
 * Body of a request to import external-account statements. All three fields are NotEmpty, so
 * validation requires at least one file.
 */
package com.melrinia.sinker.services.impl.remote.imp;

import com.melrinia.sinker.services.rest.validation.NotEmpty;

import java.util.List;
import java.util.Map;

/**
 * Импорт выписок по внешним счетам: тип документа, формат файлов и сами файлы
 * ({"path": полный путь, "name": имя}).
 */
public class ImportExtOpersRequest {

    @NotEmpty(message = "Не указан тип документа")
    private String docType;

    @NotEmpty(message = "Не указан формат импорта")
    private String importFormat;

    /**
     * Each map is expected to hold the keys path and name; this is not checked here.
     */
    @NotEmpty(message = "Не выбраны файлы для импорта")
    private List<Map<String, String>> filesInfo;

    public String getDocType() {
        return docType;
    }

    public String getImportFormat() {
        return importFormat;
    }

    public List<Map<String, String>> getFilesInfo() {
        return filesInfo;
    }
}
