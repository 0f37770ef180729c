/*
 * Exports each JasperPrint on its own rather than as one batch. For every print, in list order,
 * the exporter gets that print alone as input, and the hooks are called before and after it with
 * the print's name. finishSeparatedExport runs once after the loop. By default the hooks do
 * nothing.
 */
package com.melrinia.ibank.print;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.export.Exporter;
import net.sf.jasperreports.export.SimpleExporterInput;

public abstract class AbstractSeparatedOutputFormat extends OutputFormat {
    public AbstractSeparatedOutputFormat(ExporterType exporterType, OutputStream out) {
        super(exporterType, out);
    }

    @Override
    public boolean isPrintNamed() {
        return true;
    }

    @Override
    protected void export(List<JasperPrint> jasperPrintList, Exporter exporter) {
        try {
            for (JasperPrint jasperPrint : jasperPrintList) {
                String printName = jasperPrint.getName();
                processBeforeSingleExport(printName);
                exporter.setExporterInput(new SimpleExporterInput(jasperPrint));
                exporter.exportReport();
                processAfterSingleExport(printName);
            }
            finishSeparatedExport();
        } catch (Exception e) {
            throw new RuntimeException("Ошибка при экспорте ПФ", e);
        }
    }

    protected void processBeforeSingleExport(String printName) throws IOException {
    }

    protected void processAfterSingleExport(String printName) {
    }

    protected void finishSeparatedExport() throws IOException {
    }

}
