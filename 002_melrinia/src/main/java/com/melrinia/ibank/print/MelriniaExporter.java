/*
 * Turns filled JasperReports prints into HTML, XLSX or another format chosen by ExporterType and
 * writes them to an output stream. exportReport first collects prints, either from a list set
 * directly or by running each print handler in turn, then builds an exporter configured for the
 * type and exports everything in one pass. HTML output is wrapped in a page with print CSS loaded
 * once from the classpath, an optional landscape page rule taken from the first print, inline
 * base64 images and an optional auto-print script. A swap-file virtualizer is created lazily for
 * handlers that need one, shared by all of them, and cleaned up after every export attempt.
 */
package com.melrinia.ibank.print;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRVirtualizer;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.export.HtmlResourceHandler;
import net.sf.jasperreports.engine.fill.JRSwapFileVirtualizer;
import net.sf.jasperreports.engine.type.OrientationEnum;
import net.sf.jasperreports.engine.util.JRSwapFile;
import net.sf.jasperreports.export.Exporter;
import net.sf.jasperreports.export.ExporterOutput;
import net.sf.jasperreports.export.SimpleExporterInput;
import net.sf.jasperreports.export.SimpleHtmlExporterConfiguration;
import net.sf.jasperreports.export.SimpleHtmlExporterOutput;
import net.sf.jasperreports.export.SimpleHtmlReportConfiguration;
import net.sf.jasperreports.export.SimpleXlsxReportConfiguration;
import net.sf.jasperreports.export.type.HtmlSizeUnitEnum;

public class MelriniaExporter {

    /**
     * MessageFormat placeholders: {0} title, {1} print CSS, {2} landscape page rule or empty,
     * {3} output encoding. A null title is printed as "null".
     */
    private static final String HTML_HEADER =
            "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n"
                    + "<html moznomarginboxes mozdisallowselectionprint><head>\n"
                    + "    <title>{0}</title>\n"
                    + "    <meta content=\"text/html; charset={3}\" http-equiv=\"Content-Type\"/>\n"
                    + "    <style type=\"text/css\">\n"
                    + "        {1}\n"
                    + "        {2}\n"
                    + "    </style>\n"
                    + "</head><body>";
    /**
     * Inserted into the header only when the first print's orientation is landscape.
     */
    private static final String LANDSCAPE_STYLE =
            "@page {\n" +
                    "    size: landscape;\n" +
                    "}";
    private static final String HTML_FOOTER = "</body>\n</html>";
    /**
     * Prepended to the footer when setPrint(true) so the browser opens its print dialog once the
     * page loads.
     */
    private static final String PRINT_PAGE =
            "\n<script type=\"text/javascript\">window.onload = function() {" +
                    "document.execCommand(\"print\", false, null) || window.print();" +
                    "};</script>";
    private static final String PRINT_STYLES;

    /**
     * Pages the virtualizer keeps in memory before swapping to disk.
     */
    private static final int JASPER_IN_MEMORY_OBJECTS = 100;
    /**
     * The swap file grows by this many blocks at a time; 10240 blocks of 4096 bytes is 40 MB per
     * step.
     */
    private static final int JASPER_SWAP_BLOCKS_GROWTH = 10 * 1024;
    private static final int JASPER_SWAP_BLOCK_SIZE = 4 * 1024;

    private List<AbstractPrintHandler> printHandlers;
    private boolean isPrint, isLandscape;
    private String title;
    private String encoding = "UTF-8";
    /**
     * Prints to export; stays null until setInput or the handlers supply them, and later lists are
     * appended to the first one.
     */
    protected List<JasperPrint> input;
    protected OutputStream outputStream;
    protected final ExporterType type;
    /**
     * Created on first need and reused for every handler of this exporter.
     */
    private JRVirtualizer virtualizer;

    /**
     * Leaves the output stream and handlers null, so setInput and setOutput must be called before
     * exportReport.
     */
    @Deprecated
    public MelriniaExporter(ExporterType type) {
        this.type = type;
    }

    public MelriniaExporter(ExporterType type, OutputStream outputStream, AbstractPrintHandler printHandler) {
        this.type = type;
        this.outputStream = outputStream;
        this.printHandlers = Collections.singletonList(printHandler);
    }

    public MelriniaExporter(ExporterType type, OutputStream outputStream, List<AbstractPrintHandler> printHandlers) {
        this.type = type;
        this.outputStream = outputStream;
        this.printHandlers = printHandlers;
    }

    @Deprecated
    public ExporterType getType() {
        return type;
    }

    @Deprecated
    public MelriniaExporter setInput(JasperPrint input) {
        return setJasperPrint(Collections.singletonList(input));
    }

    @Deprecated
    public MelriniaExporter setInput(List<JasperPrint> input) {
        return setJasperPrint(input);
    }

    @Deprecated
    public MelriniaExporter setInput(AbstractPrintHandler printHandler) {
        this.printHandlers = Collections.singletonList(printHandler);
        return this;
    }

    @Deprecated
    public MelriniaExporter setOutput(OutputStream outputStream) {
        this.outputStream = outputStream;
        return this;
    }

    @Deprecated
    public MelriniaExporter setOutput(OutputStream outputStream, String enc) {
        setOutput(outputStream);
        this.encoding = enc;
        return this;
    }

    public void exportReport() throws Exception {
        try {
            // Must run before getExporter: it fills input and sets isLandscape, which the HTML
            // header reads.
            createJasperPrintList();
            Exporter exporter = getExporter();
            doExport(exporter);
        } finally {
            // Runs even when filling or export fails, so swap files from the virtualizer are
            // released.
            Optional.ofNullable(virtualizer).ifPresent(JRVirtualizer::cleanup);
        }
    }

    void doExport(Exporter exporter) throws JRException {
        exporter.setExporterInput(SimpleExporterInput.getInstance(input));
        exporter.exportReport();
    }

    public MelriniaExporter setTitle(String title) {
        this.title = title;
        return this;
    }

    public MelriniaExporter setPrint(boolean isPrint) {
        this.isPrint = isPrint;
        return this;
    }

    public boolean isLandscape() {
        return isLandscape;
    }

    private Exporter getExporter() throws JRException {
        // Both checks raise JRException so callers see one exception type for missing setup.
        if (input == null || input.isEmpty()) {
            throw new JRException("Не заданы входные настройки экспортера");
        }

        if (outputStream == null) {
            throw new JRException("Не заданы выходные настройки экспортера");
        }

        Exporter exporter = ExporterFactory.createExporter(type);
        exporter.setExporterOutput(getExporterOutput());

        if (type == ExporterType.HTML) {
            SimpleHtmlReportConfiguration configuration = new SimpleHtmlReportConfiguration();
            // Sizes in points keep HTML layout in the same units as the report design.
            configuration.setSizeUnit(HtmlSizeUnitEnum.POINT);
            exporter.setConfiguration(configuration);

            SimpleHtmlExporterConfiguration htmlExporterConfiguration = new SimpleHtmlExporterConfiguration();
            // Each page boundary gets this div so the print CSS can force a page break there.
            htmlExporterConfiguration.setBetweenPagesHtml("<div class='pageBreak'></div>");
            htmlExporterConfiguration.setHtmlHeader(
                    MessageFormat.format(HTML_HEADER, title, PRINT_STYLES, isLandscape ? LANDSCAPE_STYLE : "", encoding)
            );
            String footer = HTML_FOOTER;
            if (isPrint) {
                footer = PRINT_PAGE + footer;
            }
            htmlExporterConfiguration.setHtmlFooter(footer);
            exporter.setConfiguration(htmlExporterConfiguration);
        }

        if (type == ExporterType.XLSX) {
            SimpleXlsxReportConfiguration configuration = new SimpleXlsxReportConfiguration();
            // Lets the exporter write numbers and dates as typed cells instead of text.
            configuration.setDetectCellType(true);
            exporter.setConfiguration(configuration);
        }
        return exporter;
    }

    private void createJasperPrintList() throws Exception {
        // Handlers run only when no prints were set directly; a prior setInput(JasperPrint) or
        // setInput(List) skips them.
        if (input == null) {
            AbstractPrintHandler handler;
            for (AbstractPrintHandler printHandler : printHandlers) {
                if ((handler = printHandler).needVirtualizer()) {
                    // The virtualizer goes into the handler's parameter map before it fills, so
                    // every page it produces can be swapped out.
                    handler.setVirtualizer(getSwapFileVirtualizer());
                }
                setJasperPrint(handler.createJasperPrints(type));
            }
        }
        // Landscape is decided by the first print alone; later prints do not change the page rule.
        isLandscape = input.get(0).getOrientationValue() == OrientationEnum.LANDSCAPE;
    }

    private static String getStringFromInputStream(InputStream stream) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];

        int length;
        while ((length = stream.read(buffer)) != -1) {
            baos.write(buffer, 0, length);
        }
        // Decodes only after all bytes are read, so a multi-byte character split across two
        // 1024-byte reads is still decoded whole.
        return baos.toString(StandardCharsets.UTF_8.name());
    }

    private ExporterOutput getExporterOutput() {
        if (ExporterType.HTML.equals(type)) {
            SimpleHtmlExporterOutput htmlExporterOutput = new SimpleHtmlExporterOutput(outputStream, encoding);
            // Images are kept in memory and returned as data URIs, so the HTML needs no separate
            // image files.
            htmlExporterOutput.setImageHandler(new HtmlResourceHandler() {
                private Map<String, String> images = new HashMap<>();

                @Override
                public void handleResource(String resourcePath, byte[] data) {
                    String base64String = Base64.getEncoder().encodeToString(data);
                    // Every resource is labelled image/png whatever its actual format.
                    this.images.put(resourcePath, "data:image/png;base64," + base64String);
                }

                @Override
                public String getResourcePath(String resourcePath) {
                    // Returns null for a path that handleResource never received.
                    return this.images.get(resourcePath);
                }
            });
            return htmlExporterOutput;
        }

        return new JrWriterExporterOutput(outputStream, encoding);
    }

    private MelriniaExporter setJasperPrint(List<JasperPrint> jasperPrintList) {
        // The first list is adopted as is rather than copied, so it must accept addAll when more
        // handlers follow.
        if (input == null) {
            input = jasperPrintList;
        } else {
            input.addAll(jasperPrintList);
        }
        return this;
    }

    private JRVirtualizer getSwapFileVirtualizer() {
        if (virtualizer == null) {
            JRSwapFile swapFile = new JRSwapFile(
                    System.getProperty("java.io.tmpdir"),
                    JASPER_SWAP_BLOCK_SIZE,
                    JASPER_SWAP_BLOCKS_GROWTH
            );
            // Assigns the field and returns it in one step, so later calls reuse this instance.
            return virtualizer = new JRSwapFileVirtualizer(JASPER_IN_MEMORY_OBJECTS, swapFile);
        }
        return virtualizer;
    }

    static {
        // Loaded once per class load; an IOException here fails class initialization with a
        // RuntimeException.
        try (InputStream is = MelriniaExporter.class.getResourceAsStream("/css/style_print.css")) {
            PRINT_STYLES = getStringFromInputStream(is);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }
}
