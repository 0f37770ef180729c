/*
 * Fills print forms one data item at a time. createJasperPrints pulls items from the data provider
 * and lets the provider build a data source and add parameters. It then fills the form through the
 * loader and hands each result to prepareFilledData and then addFilledData with the provider's
 * current index. Subclasses supply the provider, the loader and the way results are stored. The
 * list passed to the constructor is what gets returned, and try-with-resources closes the provider
 * even when filling fails.
 */
package com.melrinia.ibank.print;

import com.melrinia.ibank.print.document.IExportService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRParameter;
import net.sf.jasperreports.engine.JRVirtualizer;
import net.sf.jasperreports.engine.JasperPrint;

/**
 * Класс управляет печатью PrintContainer.
 * Осуществляет заполнение печатных форм, а также вызывает добавления в документы новых данных.
 */
public abstract class AbstractPrintHandler<InputType> {

    protected final List<JasperPrint> jasperPrintList;

    protected final IExportService exportService;

    /**
     * Shared by every item of a run and across runs. Parameters put by the provider or by
     * setVirtualizer stay for later items, because the map is never cleared.
     */
    private final Map<String, Object> reportParameters = new HashMap<>();

    public AbstractPrintHandler(List<JasperPrint> jasperPrintList, IExportService exportService) {
        this.jasperPrintList = jasperPrintList;
        this.exportService = exportService;
    }

    public void checkBeforePrint() {

    }

    protected final List<JasperPrint> createJasperPrints(ExporterType exporterType) throws Exception {
        // An XLSX exporter sets both flags true; any other type sets both false.
        reportParameters.put("IS_XLSX", exporterType == ExporterType.XLSX);
        reportParameters.put("IS_IGNORE_PAGINATION", exporterType == ExporterType.XLSX);

        final AbstractPrintFormLoader printFormLoader = getPrintFormLoader();
        try (IPrintDataProvider printDataProvider = getDataProvider()) {

            while (printDataProvider.hasNext()) {
                InputType data = (InputType) printDataProvider.next();
                JRDataSource jrDataSource = printDataProvider.createJasperDataSource(data);
                printDataProvider.putAdditionalParams(reportParameters);
                JasperPrint jasperPrint = printFormLoader.fill(data, jrDataSource, reportParameters);
                prepareFilledData(data, jasperPrint);
                addFilledData(printDataProvider.getCurrentIndex(), jasperPrint);
            }
        }
        return jasperPrintList;
    }

    final void setVirtualizer(JRVirtualizer jrVirtualizer) {
        reportParameters.put(JRParameter.REPORT_VIRTUALIZER, jrVirtualizer);
    }

    public boolean needVirtualizer() {
        return false;
    }

    protected void prepareFilledData(InputType inputType, JasperPrint jasperPrint) {

    }

    protected abstract IPrintDataProvider<InputType> getDataProvider();

    protected abstract AbstractPrintFormLoader<InputType> getPrintFormLoader() throws Exception;

    protected abstract void addFilledData(int iteration, JasperPrint filledForm);

}
