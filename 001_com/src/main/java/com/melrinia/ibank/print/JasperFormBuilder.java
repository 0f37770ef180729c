/*
 * Fills one JasperPrint per print element and inserts it, once per copy, into an ordered list that
 * the caller later exports. For each element, buildJasperForm takes the preparer's report
 * parameters and loads the main form through the export service. It then resolves subreport and
 * image parameters that the form declares but the map lacks, recursing into subreports, sets the
 * output format's landscape flag from the form, and fills the report. Insert positions are offset
 * by previousContainersPrintCount, which finishContainer moves to the list size, so each
 * container's prints follow those of earlier containers. A swap-file virtualizer is created on
 * first need, and cleanup releases it and empties the list.
 */
package com.melrinia.ibank.print;

import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.PreparerData;
import com.melrinia.ibank.print.util.AbstractJasperFormContainer;

import java.io.ByteArrayOutputStream;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.BiFunction;

import javax.imageio.ImageIO;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.JRImageRenderer;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRVirtualizer;
import net.sf.jasperreports.engine.JasperFillManager;
import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.fill.JRSwapFileVirtualizer;
import net.sf.jasperreports.engine.type.OrientationEnum;
import net.sf.jasperreports.engine.util.JRSwapFile;

import sun.awt.image.ToolkitImage;

public class JasperFormBuilder {

    private final IExportService printService;
    private final AbstractJasperFormContainer jasperFormContainer;
    private final List<JasperPrint> jasperPrints;
    private final OutputFormat outputFormat;
    /**
     * Stays null until a container asks for virtualization; once created it is reused for every
     * later fill through this builder.
     */
    private JRVirtualizer virtualizer;

    // для нумерации вступают не сами сгруппированные контейнеры а их внутренние обрабатываемые элементы,
    // для упрощения копируем номер предыдущего контейнера при новом обращении.
    private int previousContainersPrintCount;

    /**
     * Swap file block size in bytes, passed to JRSwapFile.
     */
    private static final int JASPER_SWAP_BLOCK_SIZE = 4096;
    /**
     * Number of blocks by which the swap file grows when it runs out of space.
     */
    private static final int JASPER_SWAP_BLOCKS_GROWTH = 10240;
    /**
     * How many virtualizable objects the virtualizer keeps in memory before paging them out to the
     * swap file.
     */
    private static final int JASPER_IN_MEMORY_OBJECTS = 100;

    public JasperFormBuilder(IExportService printService, AbstractJasperFormContainer jasperFormContainer, List<JasperPrint> jasperPrints, OutputFormat outputFormat) {
        this.printService = printService;
        this.jasperFormContainer = jasperFormContainer;
        this.jasperPrints = jasperPrints;
        this.outputFormat = outputFormat;
    }

    public List<JasperPrint> getItems() {
        return jasperPrints;
    }

    public <InputType, OutputType extends IPrintElement> void buildJasperForm(OutputType printElement,
                                    PreparerData preparerData, PrintContainer<InputType, OutputType> printContainer) {
        try {
            // Формирование списка параметров
            Map<String, Object> reportParams = preparerData.getReportParameters();
            PrintResourcesInfo preparedResourcesInfo = printElement.getPrintFormInfo(printService, jasperFormContainer);
            JasperReport jasperReport = loadReport(preparedResourcesInfo, reportParams);
            // The flag lives on the shared OutputFormat and is overwritten for each element, so
            // the last form filled decides the orientation HTML export uses.
            outputFormat.setLandscape(jasperReport.getOrientationValue() == OrientationEnum.LANDSCAPE);
            JRDataSource dataSource = printElement.createJrDataSource(preparerData);
            // The name matches JRParameter.REPORT_VIRTUALIZER, so the fill manager pages filled
            // pages out to the swap file instead of holding them all in memory.
            if (printContainer.needVirtualizer()) {
                reportParams.put("REPORT_VIRTUALIZER", getVirtualizer());
            }
            if (outputFormat.isIgnorePagination()) {
                reportParams.put("IS_IGNORE_PAGINATION", true);
            }
            // IS_XLSX is set under the same condition as the pagination flag; with the base
            // OutputFormat both hold only for XLSX.
            if (outputFormat.isIgnorePagination()) {
                reportParams.put("IS_XLSX", true);
            }
            JasperPrint jasperPrint = JasperFillManager.fillReport(jasperReport, reportParams, dataSource);

            // The base OutputFormat returns false here, so prints are named only when a subclass
            // overrides isPrintNamed.
            if (outputFormat.isPrintNamed()) {
                String name;
                BiFunction<OutputType, Locale, String> customFileNameGetter = printContainer.getCustomFileNameGetter();
                // A custom getter's result is used as is, without passing through
                // Util.correctFileName.
                if (customFileNameGetter != null) {
                    name = customFileNameGetter.apply(printElement, printService.getLocale());
                } else {
                    name = Util.correctFileName(printElement.getFileName(printService.getLocale()));
                }
                jasperPrint.setName(name);
            }

            // getCurrentIndex advances on every call, so it must be called exactly once per
            // element for positions to stay consecutive.
            int printElementNum = printContainer.getCurrentIndex(printElement);

            int copyNum = printContainer.getCopyNum(printService);
            for (int copyNo = 0; copyNo < copyNum; copyNo++) {
                // Example: with 3 prints from earlier containers and 2 copies, element 0 goes to
                // positions 3 and 4 and element 1 to 5 and 6. Each position equals the list size
                // at that moment, so this appends in order. Every copy is the same JasperPrint
                // instance.
                jasperPrints.add(previousContainersPrintCount + (printElementNum * copyNum + copyNo), jasperPrint);
            }
        } catch (JRException e) {
            // Printer wraps this again, since it is not a PrintException.
            throw new RuntimeException("Ошибка при формировании ПФ", e);
        }
    }

    private JasperReport loadReport(PrintResourcesInfo info, Map<String, Object> params) throws JRException {
        JasperReport report = printService.loadPrintForm(info);
        // The locale of the resources info overwrites any REPORT_LOCALE the preparers set.
        params.put("REPORT_LOCALE", info.getLocale());
        params.putAll(parseReportParams(report, params, info));
        return report;
    }

    private Map<String, Object> parseReportParams(JasperReport report, Map<String, Object> reportParams, PrintResourcesInfo info)
            throws JRException {
        for (JRParameter p : report.getParameters()) {
            // Only parameters missing from the map are resolved. A preparer-supplied value
            // therefore wins, and a subreport name seen earlier in the recursion is not loaded
            // again.
            if (!reportParams.containsKey(p.getName())) {
                Class cls = p.getValueClass();

                // Parameters of any other type are left unset here.
                if (cls.equals(JasperReport.class)) {
                    parseSubReportParams(p, reportParams, info);
                }

                if (cls.equals(JRImageRenderer.class)) {
                    parseImageParams(p, reportParams, info);
                }
            }
        }

        return reportParams;
    }

    private void parseSubReportParams(JRParameter p, Map<String, Object> reportParams, PrintResourcesInfo info)
            throws JRException {
        String name = p.getName();
        // Only names such as "jr_header" or "common/jr_header" count as subreports; other
        // JasperReport parameters stay unset.
        if (!name.startsWith("jr_") && !name.contains("/jr_")) {
            return;
        }

        PrintResourcesInfo resourcesInfo = getResourcesInfo(name, info);
        JasperReport subReport = printService.loadPrintForm(resourcesInfo);
        reportParams.put(p.getName(), subReport);

        // The recursion keeps the top-level info, so unqualified names inside the subreport
        // resolve against the top-level module. The result is ignored because the same map is
        // filled in place.
        parseReportParams(subReport, reportParams, info);
    }

    private void parseImageParams(JRParameter p, Map<String, Object> reportParams, PrintResourcesInfo info) {
        PrintResourcesInfo resourcesInfo = getResourcesInfo(p.getName(), info);
        // The loader must return a ToolkitImage or null, otherwise this cast throws
        // ClassCastException.
        ToolkitImage image = (ToolkitImage) printService.loadImage(resourcesInfo);

        JRImageRenderer renderer = createImageSourceRenderer(image);
        // A null renderer is still put, so the parameter counts as present and is not resolved
        // again.
        reportParams.put(p.getName(), renderer);
    }

    private PrintResourcesInfo getResourcesInfo(String paramName, PrintResourcesInfo info) {
        // The limit of 2 splits at the first slash only: "bank/logo" gives module "bank" and file
        // "logo", "a/b/c" gives "a" and "b/c", and "logo" uses the module of info.
        String[] paramData = paramName.split("/", 2);
        if (paramData.length > 1) {
            return new PrintResourcesInfo(paramData[0], paramData[1], info.getLocale());
        }
        return new PrintResourcesInfo(info.getModuleName(), paramName, info.getLocale());
    }

    private JRImageRenderer createImageSourceRenderer(ToolkitImage image) {
        if (null == image) {
            return null;
        }
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] imageAsBytes;
        try {
            // The image is re-encoded as PNG bytes. Any exception while encoding yields a null
            // renderer instead of failing the fill.
            ImageIO.write(image.getBufferedImage(), "png", baos);
            imageAsBytes = baos.toByteArray();
        } catch (Exception ex) {
            return null;
        }

        return JRImageRenderer.getInstance(imageAsBytes);
    }

    private JRVirtualizer getVirtualizer() {
        if (virtualizer == null) {
            // The swap file is placed in the JVM temporary directory.
            String path = System.getProperty("java.io.tmpdir");
            JRSwapFile swapFile = new JRSwapFile(path, JASPER_SWAP_BLOCK_SIZE, JASPER_SWAP_BLOCKS_GROWTH);
            virtualizer = new JRSwapFileVirtualizer(JASPER_IN_MEMORY_OBJECTS, swapFile);
        }
        return virtualizer;
    }

    public void cleanup() {
        // The list is emptied after export. The virtualizer field keeps its instance, so a later
        // fill would reuse a cleaned-up virtualizer.
        jasperPrints.clear();
        if (virtualizer != null) {
            virtualizer.cleanup();
        }
    }

    public void finishContainer() {
        // Must run after each container's elements are built; otherwise the next container's
        // positions would start inside the previous container's range.
        previousContainersPrintCount = jasperPrints.size();
    }
}
