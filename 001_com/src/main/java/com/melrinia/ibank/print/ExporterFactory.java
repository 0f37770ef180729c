/*
 * Maps print formats of ExporterType to a new JasperReports exporter on each call, so no exporter
 * state is shared between exports. Machine formats are rejected.
 */
package com.melrinia.ibank.print;

import net.sf.jasperreports.engine.export.HtmlExporter;
import net.sf.jasperreports.engine.export.JRCsvExporter;
import net.sf.jasperreports.engine.export.JRPdfExporter;
import net.sf.jasperreports.engine.export.JRRtfExporter;
import net.sf.jasperreports.engine.export.ooxml.JRDocxExporter;
import net.sf.jasperreports.engine.export.ooxml.JRXlsxExporter;
import net.sf.jasperreports.export.Exporter;

/**
 * Создает экспортер JasperReports для печатного формата.
 */
public class ExporterFactory {

    private ExporterFactory() {
    }

    /**
     * The raw type lets callers pass both report and exporter configurations.
     *
     * @throws IllegalArgumentException для машинных форматов, которые не печатаются через Jasper
     */
    @SuppressWarnings("rawtypes")
    public static Exporter createExporter(ExporterType type) {
        // A null type makes the switch throw NullPointerException. The default branch catches _1C,
        // IBANK2, STF and MULTICASH, and its message shows the external name, for example "1C"
        // rather than "_1C".
        switch (type) {
            case HTML:
                return new HtmlExporter();
            case PDF:
                return new JRPdfExporter();
            case XLSX:
                return new JRXlsxExporter();
            case RTF:
                return new JRRtfExporter();
            case DOCX:
                return new JRDocxExporter();
            case CSV:
                return new JRCsvExporter();
            default:
                throw new IllegalArgumentException("Формат " + type.getName() + " не поддерживается для печати");
        }
    }
}
