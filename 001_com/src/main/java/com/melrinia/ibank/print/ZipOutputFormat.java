package com.melrinia.ibank.print;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Записывает результат в zip.
 */
public class ZipOutputFormat extends AbstractSeparatedOutputFormat {

    /**
     * Entry names already used in this archive, without extension.
     */
    private final Set<String> usedNames = new HashSet<>();

    /**
     * Конструктор.
     *
     * @param printFormat формат, в котором выгружаются документы.
     * @param outputStream получатель результата работы.
     */
    public ZipOutputFormat(ExporterType printFormat, ZipOutputStream outputStream) {
        super(printFormat, outputStream);
    }

    @Override
    public String getFileExtension() {
        return "zip";
    }

    @Override
    public String getMimeType() {
        return "application/zip";
    }

    @Override
    protected void processBeforeSingleExport(String exportName) throws IOException {
        ZipOutputStream zipOutputStream = (ZipOutputStream) outputStream;
        // The name is made unique before the extension is added.
        zipOutputStream.putNextEntry(new ZipEntry(prepareName(exportName) + "." + printFormat.getFileExtension()));
    }

    /**
     * finish writes the archive end without closing the underlying stream.
     */
    @Override
    protected void finishSeparatedExport() throws IOException {
        ((ZipOutputStream) outputStream).finish();
    }

    /**
     * Добавляет к повторяющемуся имени суффикс вида _(n), чтобы имена записей в архиве не совпадали.
     */
    private String prepareName(String exportName) {
        // report, report, report become report, report_(1), report_(2); a counter is skipped if
        // that name was already taken.
        String name = exportName;
        if (!usedNames.add(exportName)) {
            int dublicate = 1;
            do {
                name = exportName + "_(" + dublicate++ + ")";
            } while (!usedNames.add(name));
        }
        return name;
    }
}
