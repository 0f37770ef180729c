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
import net.sf.jasperreports.export.SimplePdfReportConfiguration;
import net.sf.jasperreports.export.SimpleXlsxReportConfiguration;
import net.sf.jasperreports.export.type.HtmlSizeUnitEnum;

/** Создание переданного отчета. */
@Deprecated
public class MelriniaExporter {
    /**
     * The header is a MessageFormat pattern. {0} receives the print stylesheet, {1} receives
     * the landscape page rule or an empty string, {2} the title. Apostrophes or braces added here would be read
     * as pattern syntax.
     */
    private static final String HTML_HEADER = "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Transitional//EN\" " +
            "\"http://www.w3.org/TR/xhtml1/DTD/xhtml1-transitional.dtd\">\n" +
            "<html moznomarginboxes mozdisallowselectionprint><head>\n" +
            "    <meta content=\"text/html; charset={3}\" http-equiv=\"Content-Type\"/>\n" +
            "    <title>{2}</title>\n" +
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
     * This script is added before the footer only in print mode. The 10 ms delay lets the page
     * finish loading before the print dialog opens, and window.print() runs when execCommand
     * returns false.
     */
    private static final String PRINT_PAGE = "\n" +
            "<script type=\"text/javascript\">" +
            "window.onload = function() { setTimeout(function() { document.execCommand(\"print\", false, null) || window.print(); }, 10)};" +
            "</script>";

    /**
     * Read once when the class is initialized. An IOException there fails class initialization, so
     * no instance can be created afterwards.
     */
    private static final String PRINT_STYLES;

    //Настройки для virtualizer'a jasperreports
    private static final int JASPER_IN_MEMORY_OBJECTS = 100;

    /**
     * Minimum swap file growth, counted in blocks. With 4096-byte blocks, each growth adds 10240 ×
     * 4096 = 41,943,040 bytes (40 MiB).
     */
    private static final int JASPER_SWAP_BLOCKS_GROWTH = 10240;
    private static final int JASPER_SWAP_BLOCK_SIZE = 4096;
    static {
        try (InputStream inputStream = MelriniaExporter.class.getResourceAsStream("/css/style_print.css")) {
            PRINT_STYLES = getStringFromInputStream(inputStream);
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    protected final ExporterType type;
    protected List<JasperPrint> input;
    protected OutputStream outputStream;
    private List<AbstractPrintHandler> printHandlers;
    private boolean isPrint;
    private String encoding = StandardCharsets.UTF_8.name();
    private boolean isLandscape;
    private String title;

    /**
     * Created on first request and shared by every handler of one export. exportReport releases
     * it.
     */
    private JRVirtualizer virtualizer;

    /**
     * @param type тип выходных данных принтера
     * @deprecated Для корректной работы с {@link JRVirtualizer} следует использовать конструктор {@link MelriniaExporter(ExporterType, OutputStream, AbstractPrintHandler)}
     */
    @Deprecated
    public MelriniaExporter(ExporterType type) {
        // With this constructor, outputStream and printHandlers stay null until the setters are
        // called.
        this.type = type;
    }

    /**
     * @param type тип выходных данных принтера
     * @param outputStream устанавливаемый OutputStream
     * @param printHandler входящий принтхендлер
     */
    public MelriniaExporter(ExporterType type, OutputStream outputStream, AbstractPrintHandler printHandler) {
        this(type, outputStream, StandardCharsets.UTF_8.name(), printHandler);
    }

    /**
     *
     * @param type тип выходных данных принтера
     * @param outputStream устанавливаемый OutputStream
     * @param printHandler входящий принтхендлер
     * @param encoding устанавливаемая кодировка в потоке
     */
    public MelriniaExporter(ExporterType type, OutputStream outputStream, String encoding, AbstractPrintHandler printHandler) {
        this(type, outputStream, encoding, Collections.singletonList(printHandler));
    }

    /**
     *
     * @param type тип выходных данных принтера
     * @param outputStream устанавливаемый OutputStream
     * @param printHandlers список принтхендлеров
     */
    public MelriniaExporter(ExporterType type, OutputStream outputStream, List<AbstractPrintHandler> printHandlers) {
        this(type, outputStream, StandardCharsets.UTF_8.name(), printHandlers);
    }

    /**
     *
     * @param type тип выходных данных принтера
     * @param outputStream устанавливаемый OutputStream
     * @param encoding устанавливаемая кодировка в потоке
     * @param printHandlers список принтхендлеров
     */
    public MelriniaExporter(ExporterType type, OutputStream outputStream, String encoding, List<AbstractPrintHandler> printHandlers) {
        this.type = type;
        this.outputStream = outputStream;
        this.encoding = encoding;
        this.printHandlers = printHandlers;
    }

    /**
     * Возвращает тип выходных данных принтера.
     * @return тип выходных данных принтера
     */
    @Deprecated
    public ExporterType getType() {
        return type;
    }

    /**
     * Устанавливает входящий JasperPrint.
     * @param input входящий JasperPrint
     * @return MelriniaExporter
     * @deprecated Используйте вместо входящего JasperPrint AbstractPrintHandler
     */
    @Deprecated
    public MelriniaExporter setInput(JasperPrint input) {
        return setJasperPrint(Collections.singletonList(input));
    }

    /**
     * Устанавливает входящий список jasperprint объектов.
     * @param input входящий список jasperprint объектов
     * @return MelriniaExporter
     * @deprecated Используйте вместо входящего списка JasperPrint AbstractPrintHandler
     */
    @Deprecated
    public MelriniaExporter setInput(List<JasperPrint> input) {
        return setJasperPrint(input);
    }

    /**
     * Устанавливает входящий принт-хендлер.
     * @param input входящий принт-хендлер
     * @return MelriniaExporter
     * @deprecated Для корректной работы с {@link JRVirtualizer} следует использовать конструктор {@link MelriniaExporter(ExporterType, OutputStream, AbstractPrintHandler)}
     */
    @Deprecated
    public MelriniaExporter setInput(AbstractPrintHandler input) {
        this.printHandlers = Collections.singletonList(input);
        return this;
    }

    /**
     * Устанавливает исходящий поток.
     * @param output исходящий поток
     * @return MelriniaExporter
     * @deprecated Для корректной работы с {@link JRVirtualizer} следует использовать конструктор {@link MelriniaExporter(ExporterType, OutputStream, AbstractPrintHandler)}
     */
    @Deprecated
    public MelriniaExporter setOutput(OutputStream output) {
        this.outputStream = output;
        return this;
    }

    /**
     * Устанавливает исходящий поток с заданной кодировкой
     * @param output исходящий поток
     * @param encoding кодировка
     * @return MelriniaExporter
     * @deprecated Для корректной работы с {@link JRVirtualizer} следует использовать конструктор {@link MelriniaExporter(ExporterType, OutputStream, String, AbstractPrintHandler)}
     */
    @Deprecated
    public MelriniaExporter setOutput(OutputStream output, String encoding) {
        setOutput(output);
        this.encoding = encoding;
        return this;
    }

    /**
     * Экспорт объекта JasperPrint в исходящий поток.<br>
     * Поток должен быть проинициализирован, иначе возникнет исключение {@link JRException}.
     * @throws Exception ошибка при формировании отчета
     */
    public void exportReport() throws Exception {
        // createJasperPrintList must run before getExporter, because it fills input and sets
        // isLandscape, which the HTML header reads.
        try {
            createJasperPrintList();
            doExport(getExporter());
        } finally {
            // The swap file is cleaned up even when filling or exporting throws.
            Optional.ofNullable(virtualizer).ifPresent(JRVirtualizer::cleanup);
        }
    }

    protected void doExport(Exporter exporter) throws JRException {
        // All JasperPrints in input go into one output, in list order.
        exporter.setExporterInput(SimpleExporterInput.getInstance(input));
        exporter.exportReport();
    }

    /**
     * Задает режим печати.
     * @param print режим печати
     * @return MelriniaExporter
     */
    public MelriniaExporter setPrint(boolean print) {
        isPrint = print;
        return this;
    }

    /**
     * Задает заголовок HTML-документа.
     * @param title заголовок
     * @return MelriniaExporter
     */
    public MelriniaExporter setTitle(String title) {
        this.title = title;
        return this;
    }

    /**
     * Возвращает расширение файла.
     * @return расширение файла
     */
    public String getFileExtension() {
        return type.getFileExtension();
    }

    public boolean isLandscape() {
        return isLandscape;
    }

    /**
     * Возвращает mime type
     * @return mime type
     */
    public String getMimeType() {
        return type.getMimeType();
    }

    private Exporter getExporter() throws JRException {
        // Missing or empty input and a missing output stream are reported as JRException before
        // any exporter is built.
        if (input == null || input.isEmpty()) {
            throw new JRException("Не заданы входные настройки экспортера");
        }
        if (outputStream == null) {
            throw new JRException("Не заданы выходные настройки экспортера");
        }
        Exporter exporter = ExporterFactory.createExporter(type);
        exporter.setExporterOutput(getExporterOutput());
        if(type == ExporterType.HTML) {
            SimpleHtmlReportConfiguration reportConfig = new SimpleHtmlReportConfiguration();
            reportConfig.setSizeUnit(HtmlSizeUnitEnum.POINT);
            exporter.setConfiguration(reportConfig);
            SimpleHtmlExporterConfiguration configuration = new SimpleHtmlExporterConfiguration();
            // Each page boundary is marked with a div of class pageBreak.
            configuration.setBetweenPagesHtml("<div class='pageBreak'></div>");
            // The stylesheets are passed as arguments instead of being joined into the pattern,
            // because the braces in CSS would break MessageFormat.
            configuration.setHtmlHeader(MessageFormat.format(HTML_HEADER, PRINT_STYLES, isLandscape ? LANDSCAPE_STYLE : "", title == null ? "" : title, encoding));
            configuration.setHtmlFooter(isPrint ? PRINT_PAGE + HTML_FOOTER : HTML_FOOTER);
            exporter.setConfiguration(configuration);
        }

        if(type == ExporterType.XLSX) {
            SimpleXlsxReportConfiguration configuration = new SimpleXlsxReportConfiguration();
            // Numeric and date values become typed cells instead of text.
            configuration.setDetectCellType(true);
            exporter.setConfiguration(configuration);
        }

        if(type == ExporterType.PDF) {
            SimplePdfReportConfiguration configuration = new SimplePdfReportConfiguration();
            // Forces the line breaks computed while the report was filled.
            configuration.setForceLineBreakPolicy(true);
            exporter.setConfiguration(configuration);
        }

        return exporter;
    }

    private void createJasperPrintList() throws Exception {
        // Handlers are used only when no JasperPrint list was set directly. Otherwise they are
        // ignored.
        if (input == null) {
            for (AbstractPrintHandler printHandler : printHandlers) {
                printHandler.checkBeforePrint();
                // The virtualizer is attached before createJasperPrints so that filling can swap
                // objects out.
                if (printHandler.needVirtualizer()) {
                    printHandler.setVirtualizer(getSwapFileVirtualizer());
                }
                setJasperPrint(printHandler.createJasperPrints(type));
            }
        }
        // The orientation of the first report decides the landscape rule for the whole HTML
        // output.
        isLandscape = input.get(0).getOrientationValue() == OrientationEnum.LANDSCAPE;
    }

    /**
     * Reads to the end and decodes as UTF-8. The caller closes the stream.
     */
    private static String getStringFromInputStream(InputStream is) throws IOException {
        ByteArrayOutputStream result = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int length;
        while ((length = is.read(buffer)) != -1) {
            result.write(buffer, 0, length);
        }
        return result.toString(StandardCharsets.UTF_8.name());
    }

    private ExporterOutput getExporterOutput() {
        ExporterOutput output;
        if(ExporterType.HTML.equals(type)) {
            SimpleHtmlExporterOutput htmlOutput = new SimpleHtmlExporterOutput(outputStream, encoding);
            // изображения встраиваются в HTML в виде data URI
            htmlOutput.setImageHandler(new HtmlResourceHandler() {
                // Each image is kept as a base64 data URI, so the HTML needs no separate files. An
                // unknown id yields null. The MIME type is always image/png.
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
            output = htmlOutput;
        } else {
            // Every format other than HTML writes through JrWriterExporterOutput with the same
            // encoding.
            output = new JrWriterExporterOutput(outputStream, encoding);
        }
        return output;
    }

    /**
     * The first list is stored by reference and later lists are appended to it. With several
     * sources, the first list must accept addAll, and the singleton list built by
     * setInput(JasperPrint) does not.
     */
    private MelriniaExporter setJasperPrint(List<JasperPrint> jasperPrints) {
        if (input == null) {
            input = jasperPrints;
        } else {
            input.addAll(jasperPrints);
        }
        return this;
    }

    /**
     * The swap file lives in the system temp directory. Later calls return the same virtualizer.
     */
    private JRVirtualizer getSwapFileVirtualizer() {
        if (virtualizer == null) {
            int swapFileBlockSize = JASPER_SWAP_BLOCK_SIZE;
            int swapFileMinGrowth = JASPER_SWAP_BLOCKS_GROWTH;
            JRSwapFile swapFile = new JRSwapFile(System.getProperty("java.io.tmpdir"), swapFileBlockSize, swapFileMinGrowth);
            virtualizer = new JRSwapFileVirtualizer(JASPER_IN_MEMORY_OBJECTS, swapFile);
        }
        return virtualizer;
    }
}
