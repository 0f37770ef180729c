package com.melrinia.ibank.print;

import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.export.Exporter;
import net.sf.jasperreports.export.SimpleExporterInput;

/**
 * Экспортирует все переданные документы в архив
 */
public class ZipMelriniaExporter extends MelriniaExporter {

    /**
     * @param type информация о формате, в котором следует выгружать документы.
     * @deprecated Используйте {@link #ZipMelriniaExporter(ExporterType, ZipOutputStream, NamedPrintHandlerWrapper)}
     */
    @Deprecated
    public ZipMelriniaExporter(ExporterType type) {
        super(type);
    }

    /**
     * @param type информация о формате, в котором следует выгружать документы.
     * @param outputStream поток, напрмую в который будет записываться результат.
     * @param exportHandler используемый принтер.
     */
    public ZipMelriniaExporter(ExporterType type, ZipOutputStream outputStream,
                            NamedPrintHandlerWrapper exportHandler) {
        super(type, outputStream, exportHandler);
    }

    @Override
    public void doExport(Exporter exporter) throws JRException {
        // outputStream must be a ZipOutputStream, or this cast fails.
        ZipOutputStream zipOutput = (ZipOutputStream) outputStream;
        try {
            for (JasperPrint print : input) {
                // Each print becomes one entry; two prints with the same name make putNextEntry
                // throw, ending the export with JRException.
                zipOutput.putNextEntry(new ZipEntry(print.getName() + "." + type.getFileExtension()));
                exporter.setExporterInput(new SimpleExporterInput(print));
                // Output written to the zip stream now goes into the open entry.
                exporter.exportReport();
                zipOutput.closeEntry();
            }
            // finish writes the archive directory but leaves the underlying stream open.
            zipOutput.finish();
        } catch (IOException e) {
            throw new JRException("Ошибка при экспорте в архив", e);
        }
    }

    @Override
    public String getFileExtension() {
        return "zip";
    }

    @Override
    public String getMimeType() {
        return "application/zip";
    }
}
