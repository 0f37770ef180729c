/*
 * Offline print handler for reports described by ReportExportData. The data provider is chosen by
 * report type on first use and cached, getDataProvider feeds it the export data, and the form
 * loader takes its module and form names from that same provider.
 */
package com.melrinia.sinker.print.report;

import com.melrinia.ibank.print.AbstractPrintFormLoader;
import com.melrinia.ibank.print.IPrintDataProvider;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.print.AbstractOfflinePrintHandler;
import com.melrinia.sinker.print.OfflinePrintFormLoader;
import com.melrinia.sinker.services.impl.export.model.ReportExportData;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.sinker.web.protocol.ListResponse;

/**
 * Обработчик запроса создания отчета
 */
public class ReportPrintHandler extends AbstractOfflinePrintHandler<ListResponse<Content>>{

    private final ReportExportData exportData;

    /**
     * Created lazily by getProvider so that the data provider and the form loader work with one
     * instance.
     */
    private AbstractOfflineReportPrintDataProvider dataProvider;

    public ReportPrintHandler(IVelnovioDao clientDao, IVelnovioDao iBankDao, ReportExportData exportData) {
        super(clientDao, iBankDao, null);
        this.exportData = exportData;
    }

    @Override
    protected IPrintDataProvider<ListResponse<Content>> getDataProvider() {
        AbstractOfflineReportPrintDataProvider result = getProvider();
        // parseRequest runs on the cached provider each time getDataProvider is called.
        result.parseRequest(exportData);
        return result;
    }

    @Override
    protected AbstractPrintFormLoader<ListResponse<Content>> getPrintFormLoader() throws Exception {
        // This local shadows the field but holds the same cached provider; parseRequest is not
        // called here, so the entity and form names are whatever the provider reports at this
        // point.
        AbstractOfflineReportPrintDataProvider dataProvider = getProvider();
        return new OfflinePrintFormLoader<>(clientDao, dataProvider.getEntityName(), dataProvider.getFormName());
    }

    private AbstractOfflineReportPrintDataProvider getProvider(){
        if(dataProvider == null){
            dataProvider =  AbstractOfflineReportPrintDataProvider.getReportPrintDataProvider(
                    exportData.getReportType(), clientDao, iBankDao);
        }
        return dataProvider;
    }
}
