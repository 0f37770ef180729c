/*
 * Supplies the data for one printed report. It acts as an iterator that yields exactly one
 * ListResponse. The expected order is: getReportPrintDataProvider picks the subclass, parseRequest
 * sets its parameters, and next runs the loader with loaderCommand and the properties from
 * getProperties plus both DAOs. createJasperDataSource then turns the response's header, rows and
 * additional fields into a Jasper data source.
 */
package com.melrinia.sinker.print.report;

import com.melrinia.ibank.print.IPrintDataProvider;
import com.melrinia.ibank.print.datasource.ReportDataSource;
import com.melrinia.sinker.RequestHandler;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.export.overturns.OfflineOverturnBalanceExporter;
import com.melrinia.sinker.services.impl.export.model.ReportExportData;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.sinker.web.protocol.ListResponse;
import com.melrinia.sinker.web.protocol.Request;

import java.util.HashMap;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Properties;

import net.sf.jasperreports.engine.JRDataSource;

/**
 * Данные отчета для печати: один отчет, строки которого загружает обработчик loader по запросу
 * из {@link #getProperties()}. Форма отчета - "jr_&lt;сущность&gt;" в модуле сущности.
 */
public abstract class AbstractOfflineReportPrintDataProvider implements IPrintDataProvider<ListResponse<Content>> {

    protected final IVelnovioDao clientDao;
    protected final IVelnovioDao ibankDao;
    /**
     * The command name sent to loader in every request.
     */
    private final String loaderCommand;
    private final String entityName;
    private final RequestHandler loader;
    /**
     * Set once next has run and never reset, so each instance yields a single response.
     */
    private boolean loaded;

    protected AbstractOfflineReportPrintDataProvider(String loaderCommand, String entityName, RequestHandler loader,
                                                     IVelnovioDao clientDao, IVelnovioDao ibankDao) {
        this.loaderCommand = loaderCommand;
        this.entityName = entityName;
        this.loader = loader;
        this.clientDao = clientDao;
        this.ibankDao = ibankDao;
    }

    /**
     * Поставщик данных отчета по типу отчета ("overturns" или "doc/overturns").
     *
     * @throws IllegalArgumentException для неизвестного типа отчета
     */
    public static AbstractOfflineReportPrintDataProvider getReportPrintDataProvider(String reportType,
                                                                                    IVelnovioDao clientDao,
                                                                                    IVelnovioDao iBankDao) {
        // A leading "doc/" is removed: "doc/overturns" becomes "overturns". A null type passes
        // through unchanged and ends in the exception below.
        String type = reportType != null && reportType.startsWith("doc/") ? reportType.substring(4) : reportType;
        if ("overturns".equals(type)) {
            return new OfflineOverturnBalanceExporter(clientDao, iBankDao);
        }
        // Only "overturns" is recognised; any other type, including null, is rejected here.
        throw new IllegalArgumentException("Неизвестный тип отчета: " + reportType);
    }

    /**
     * Разбирает параметры запроса на экспорт отчета.
     */
    public void parseRequest(ReportExportData exportData) {
        // Missing parameters become an empty map, so subclasses never receive null.
        parseRequest(exportData.getParams() == null ? new HashMap<>() : exportData.getParams());
    }

    protected abstract void parseRequest(Map<String, String> params);

    /**
     * Параметры запроса к обработчику, загружающему строки отчета.
     */
    protected abstract Properties getProperties();

    /**
     * Поля отчета помимо заголовка и строк.
     */
    public abstract Map<String, Object> getAdditionalFields(ListResponse<Content> response) throws Exception;

    public String getEntityName() {
        return entityName;
    }

    public String getFormName() {
        // The form name is the entity name with the "jr_" prefix; the entity "x" gives "jr_x".
        return "jr_" + entityName;
    }

    @Override
    public boolean hasNext() {
        return !loaded;
    }

    @Override
    @SuppressWarnings("unchecked")
    public ListResponse<Content> next() {
        if (loaded) {
            throw new NoSuchElementException();
        }
        // The flag is set before loading, so a failed load is not retried and hasNext then returns
        // false.
        loaded = true;
        Properties properties = getProperties();
        // The DAOs are added to the Properties object that getProperties returned, under these two
        // keys, for the loader to read.
        properties.put("$client_dao", clientDao);
        properties.put("$ibank_dao", ibankDao);
        try {
            // The result is cast without a check, so data of another type fails only when the
            // response is used.
            return (ListResponse<Content>) loader.invoke(new Request(null, loaderCommand, properties, null)).getData();
        } catch (Exception e) {
            // next cannot throw checked exceptions, so loader failures are wrapped with the cause
            // kept.
            throw new RuntimeException("Ошибка при загрузке данных отчета", e);
        }
    }

    @Override
    public JRDataSource createJasperDataSource(ListResponse<Content> response) throws Exception {
        // Rows are handed over as an iterator, so the data source walks the response content once.
        return new ReportDataSource(response.getHeader(), response.getContent().iterator(),
                getAdditionalFields(response));
    }

    /**
     * Nothing to release: the loaded response is returned to the caller and not held here.
     */
    @Override
    public void close() {
    }
}
