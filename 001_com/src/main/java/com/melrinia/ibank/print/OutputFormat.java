/*
 * Turns a list of filled JasperPrints into one document of a chosen exporter type written to the
 * given stream. Each export call builds a fresh exporter from ExporterFactory, then attaches an
 * output and a configuration for the format. Landscape is a mutable flag that JasperFormBuilder
 * sets while filling; it affects only the HTML header and is read when export runs. The print
 * stylesheet is loaded once from the classpath when the class initialises. HTML output inlines
 * images as base64 data URIs, so no image files are written.
 */
package com.melrinia.ibank.print;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.export.HtmlResourceHandler;
import net.sf.jasperreports.export.Exporter;
import net.sf.jasperreports.export.ExporterOutput;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleHtmlExporterConfiguration;
import net.sf.jasperreports.export.SimpleHtmlExporterOutput;
import net.sf.jasperreports.export.SimpleHtmlReportConfiguration;
import net.sf.jasperreports.export.SimplePdfReportConfiguration;
import net.sf.jasperreports.export.SimpleXlsxReportConfiguration;
import net.sf.jasperreports.export.type.HtmlSizeUnitEnum;

public class OutputFormat {

    /**
     * MessageFormat pattern: {0} is the print stylesheet, {1} the landscape rule or "", and {2}
     * the encoding. CSS braces are safe because they arrive as arguments, but a brace or single
     * quote added to this pattern itself would need MessageFormat quoting.
     */
    private static final String HTML_HEADER = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n" +
            "<html moznomarginboxes mozdisallowselectionprint><head>\n" +
            "    <meta content=\"text/html; charset={2}\" http-equiv=\"Content-Type\"/>\n" +
            "    <style type=\"text/css\">\n" +
            "        {0}\n" +
            "        {1}\n" +
            "    </style>\n" +
            "</head><body>";
    private static final String LANDSCAPE_STYLE = "@page {\n" +
            "    size: landscape;\n" +
            "}";
    private static final String HTML_FOOTER = "</body>\n" +
            "</html>";
    /**
     * Appended before the closing tags when isPrint is set. After load it waits 10 ms, then tries
     * execCommand("print") and falls back to window.print() when that returns false.
     */
    private static final String PRINT_PAGE = "\n" +
            "<script type=\"text/javascript\">window.onload = function() { setTimeout(function() { document.execCommand(\"print\", false, null) || window.print(); }, 10)};</script>";
    private static final String PRINT_STYLES;

    static {
        // If the resource is missing, reading the null stream fails during static initialisation
        // and the class cannot be used at all.
        try (InputStream crtInputStream = OutputFormat.class.getResourceAsStream("/css/style_print.css")) {
            PRINT_STYLES = getStringFromInputStream(crtInputStream);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    protected final ExporterType printFormat;
    protected final OutputStream outputStream;
    private final String encoding;
    /**
     * Defaults to false until JasperFormBuilder sets it from the filled form's orientation.
     */
    private boolean isLandscape;
    private boolean isPrint;

    public OutputFormat(ExporterType printFormat, OutputStream outputStream) {
        this(printFormat, outputStream, false);
    }

    public OutputFormat(ExporterType printFormat, OutputStream outputStream, boolean isPrint) {
        this(printFormat, outputStream, isPrint, StandardCharsets.UTF_8.name());
    }

    public OutputFormat(ExporterType printFormat, OutputStream outputStream, String encoding) {
        this(printFormat, outputStream, false, encoding);
    }

    /**
     * The encoding is used both for the HTML meta charset and for the output writer.
     */
    public OutputFormat(ExporterType printFormat, OutputStream outputStream, boolean isPrint, String encoding) {
        this.printFormat = printFormat;
        this.outputStream = outputStream;
        this.isPrint = isPrint;

        this.encoding = encoding;
    }

    private static String getStringFromInputStream(InputStream is) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length;
        while ((length = is.read(buffer)) != -1) {
            result.write(buffer, 0, length);
        }

        // Decodes as UTF-8 regardless of the configured output encoding.
        return result.toString(StandardCharsets.UTF_8.name());
    }

    public void export(List<JasperPrint> jasperPrints) {
        export(jasperPrints, getExporter());
    }

    /**
     * Subclasses can pass their own exporter. A JRException is rethrown unchecked.
     */
    protected void export(List<JasperPrint> jasperPrints, Exporter exporter) {
        try {
            SimpleExporterInput exporterInput = SimpleExporterInput.getInstance(jasperPrints);
            exporter.setExporterInput(exporterInput);
            exporter.exportReport();
        } catch (JRException e) {
            throw new RuntimeException("Ошибка при экспорте", e);
        }
    }

    private Exporter getExporter() {
        // A new exporter per call means the landscape flag and isPrint are read at export time,
        // not at construction.
        Exporter exporter = ExporterFactory.createExporter(printFormat);

        ExporterOutput exporterOutput = getExporterOutput();
        exporter.setExporterOutput(exporterOutput);

        if (printFormat == ExporterType.HTML) {
            SimpleHtmlReportConfiguration simpleHtmlExporterConfiguration = new SimpleHtmlReportConfiguration();
            simpleHtmlExporterConfiguration.setSizeUnit(HtmlSizeUnitEnum.POINT);
            exporter.setConfiguration(simpleHtmlExporterConfiguration);

            SimpleHtmlExporterConfiguration exporterConfiguration = new SimpleHtmlExporterConfiguration();
            // Pages are separated by a div with class pageBreak, which the injected print styles
            // can target.
            exporterConfiguration.setBetweenPagesHtml("<div class='pageBreak'></div>");
            exporterConfiguration.setHtmlHeader(MessageFormat.format(HTML_HEADER,
                    PRINT_STYLES, isLandscape ? LANDSCAPE_STYLE : "", encoding));
            exporterConfiguration.setHtmlFooter(isPrint ? PRINT_PAGE + HTML_FOOTER : HTML_FOOTER);
            exporter.setConfiguration(exporterConfiguration);
        }
        if (printFormat == ExporterType.XLSX) {
            SimpleXlsxReportConfiguration simpleXlsxReportConfiguration = new SimpleXlsxReportConfiguration();
            // Lets the XLSX exporter write values as typed cells, such as numbers, rather than
            // text.
            simpleXlsxReportConfiguration.setDetectCellType(true);
            exporter.setConfiguration(simpleXlsxReportConfiguration);
        }
        if (printFormat == ExporterType.PDF) {
            SimplePdfReportConfiguration pdfConfiguration = new SimplePdfReportConfiguration();
            pdfConfiguration.setForceLineBreakPolicy(true);
            exporter.setConfiguration(pdfConfiguration);
        }

        return exporter;
    }

    private ExporterOutput getExporterOutput() {
        if (ExporterType.HTML.equals(printFormat)) {
            SimpleHtmlExporterOutput exporterOutput = new SimpleHtmlExporterOutput(outputStream, encoding);
            // handleResource stores each image as a data URI, and getResourcePath returns that URI
            // as the image path, so images end up embedded in the page. The MIME type is always
            // png, whatever bytes arrive. The map belongs to this one output.
            exporterOutput.setImageHandler(new HtmlResourceHandler() {
                private Map<String, String> images = new HashMap<>();

                @Override
                public void handleResource(String id, byte[] data) {
                    images.put(id, "data:image/png;base64," + Base64.getEncoder().encodeToString(data));
                }

                @Override
                public String getResourcePath(String id) {
                    return images.get(id);
                }
            });
            return exporterOutput;
        }
        // Formats other than HTML write through JrWriterExporterOutput with the same stream and
        // encoding.
        return new JrWriterExporterOutput(outputStream, encoding);
    }

    public String getFileExtension() {
        return printFormat.getFileExtension();
    }

    public String getMimeType() {
        return printFormat.getMimeType();
    }

    public boolean isPrintNamed() {
        // JasperFormBuilder names prints only when this returns true.
        return false;
    }

    public boolean isIgnorePagination() {
        // True only for XLSX; JasperFormBuilder then fills without pagination and also sets
        // IS_XLSX.
        if (printFormat == ExporterType.XLSX)
            return true;
        return false;
    }

    public boolean isLandscape() {
        return isLandscape;
    }

    public void setLandscape(boolean landscape) {
        isLandscape = landscape;
    }
}
