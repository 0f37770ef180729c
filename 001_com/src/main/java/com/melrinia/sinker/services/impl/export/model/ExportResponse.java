/*
 * Mutable answer of an export to a file, filled through setters after the export runs. Until set,
 * the three strings are null and the orientation is false.
 */
package com.melrinia.sinker.services.impl.export.model;

/**
 * Результат экспорта в файл: имя временного gzip-файла в workspace/tmp, формат (расширение),
 * имя файла для сохранения (кроме HTML) и ориентация страницы.
 */
public class ExportResponse {
    private String filePath;
    private String format;
    private String fileName;
    // the page hands this answer on to /printBridge/print, which reads "isLandscape"
    private boolean isLandscape;

    public String getFilePath() {
        return filePath;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    /**
     * The accessors name the bean property landscape, while the field is isLandscape. Which name
     * appears in the output depends on whether fields or accessors are read, so keep the two in
     * step when renaming.
     */
    public boolean isLandscape() {
        return isLandscape;
    }

    public void setLandscape(boolean landscape) {
        this.isLandscape = landscape;
    }
}
