/*
 * Fills one report per input item that a data provider yields, using a form loader chosen by
 * export format, and hands each result to a subclass through addFilledData. A single parameter map
 * is shared by every fill call, so the format flags, the locale the loader puts into it and any
 * virtualizer set beforehand apply to all items. The returned list is the one passed to the
 * constructor; subclasses decide in addFilledData whether and where each print is stored.
 */
package com.melrinia.ibank.print;

import com.melrinia.ibank.print.document.IExportService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRVirtualizer;
import net.sf.jasperreports.engine.JasperPrint;

public abstract class AbstractPrintHandler<InputType> {

    protected final List<JasperPrint> jasperPrintList;
    protected final IExportService exportService;

    /**
     * Reused across calls and across items: the loader's fill(inputType, ...) writes REPORT_LOCALE
     * into this same map.
     */
    private final Map<String, Object> reportParameters = new HashMap<>();

    public AbstractPrintHandler(List<JasperPrint> jasperPrintList, IExportService exportService) {
        this.jasperPrintList = jasperPrintList;
        this.exportService = exportService;
    }

    public final List<JasperPrint> createJasperPrints(ExporterType exporterType) throws Exception {
        boolean isXlsx = exporterType == ExporterType.XLSX;
        // For XLSX, pagination is switched off and IS_XLSX is true; every other format gets false
        // for both keys.
        reportParameters.put("IS_XLSX", isXlsx);
        reportParameters.put("IS_IGNORE_PAGINATION", isXlsx);

        AbstractPrintFormLoader printFormLoader = getPrintFormLoader(exporterType);

        // Try-with-resources closes the provider even when a fill throws, which ends the loop and
        // propagates the exception.
        try (IPrintDataProvider<InputType> dataProvider = getDataProvider()) {
            while (dataProvider.hasNext()) {
                InputType inputType = dataProvider.next();
                JasperPrint filledReport = printFormLoader.fill(inputType,
                        dataProvider.createJasperDataSource(inputType),
                        reportParameters);
                prepareFilledData(inputType, filledReport);
                // With the default getCurrentIndex every print is reported at index 0 unless the
                // provider overrides it.
                addFilledData(dataProvider.getCurrentIndex(), filledReport);
            }
        }
        return jasperPrintList;
    }

    /**
     * MelriniaExporter calls this before createJasperPrints when needVirtualizer returns true.
     */
    final void setVirtualizer(JRVirtualizer virtualizer)  {
        reportParameters.put(JRParameter.REPORT_VIRTUALIZER, virtualizer);
    }

    /**
     * Default keeps all filled pages in memory; override to return true for large reports.
     */
    public boolean needVirtualizer() {
        return false;
    }

    /**
     * Hook run after each fill and before addFilledData; does nothing by default.
     */
    protected void prepareFilledData(InputType inputType, JasperPrint filledReport) {

    }

    public abstract IPrintDataProvider<InputType> getDataProvider();

    public abstract AbstractPrintFormLoader<InputType> getPrintFormLoader(ExporterType exporterType) throws Exception;

    public abstract void addFilledData(int index, JasperPrint filledReport);
}
