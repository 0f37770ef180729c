/*
 * Produces a gzip-compressed print export of one report. invoke takes the two DAO objects stored
 * under "$" keys, and reads the exporter type and the report data from string properties. doExport
 * then creates a temp gzip file and streams the filled report into it through MelriniaExporter.
 * The response is built from the file name, the title and the page orientation. Any failure in
 * parsing or exporting is wrapped in a SinkerException with code 4 and the ExportError message.
 */
package com.melrinia.sinker.export;

import com.melrinia.ibank.print.ExporterType;
import com.melrinia.ibank.print.MelriniaExporter;
import com.melrinia.pc_banking.security.AppStore;
import com.melrinia.sinker.OfflineUtils;
import com.melrinia.sinker.RequestHandler;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.print.report.ReportPrintHandler;
import com.melrinia.sinker.services.impl.export.model.ExportResponse;
import com.melrinia.sinker.services.impl.export.model.ReportExportData;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Print export of a report (EXPORT_REPORT, REST /export/report): the report of the requested type
 * is filled through ReportPrintHandler and written gzip-compressed to a temp file, whose name the
 * response carries. Handler requests give exportType and requestData (ReportExportData as JSON).
 */
public class ExportReport implements RequestHandler {

    @Override
    public Response invoke(Request request) throws SinkerException {
        RequestParam param = request.param;
        IVelnovioDao clientDao = (IVelnovioDao) param.get("$client_dao");
        IVelnovioDao ibankDao = (IVelnovioDao) param.get("$ibank_dao");
        try {
            // valueOfName and parseObject run inside the try. A bad exportType or malformed
            // requestData JSON therefore ends in the same export error as a failure while filling.
            ExporterType exporterType = ExporterType.valueOfName(param.getProperty("exportType"));
            ReportExportData data = OfflineUtils.parseObject(param.getProperty("requestData"), ReportExportData.class);
            return new Response(request.uid, doExport(data, exporterType, clientDao, ibankDao), "object");
        } catch (Exception e) {
            throw new SinkerException(4, Messages.get("ExportError"), e);
        }
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    public ExportResponse doExport(ReportExportData data, ExporterType exporterType, IVelnovioDao clientDao,
                                   IVelnovioDao iBankDao) throws Exception {
        File outputFile = AppStore.currentAppStore().createTempGzipFile();
        String title = getTitle(data.getReportType());
        MelriniaExporter exporter;
        // Try-with-resources closes the gzip stream before the response is built. Closing writes
        // the gzip trailer, so the file is complete only after this block.
        try (OutputStream out = new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(outputFile)))) {
            exporter = new MelriniaExporter(exporterType, out, new ReportPrintHandler(clientDao, iBankDao, data));
            exporter.setTitle(title).exportReport();
        }
        // The exporter is read after its stream is closed. isLandscape reports the orientation
        // that the export used.
        return ExportDocumentUtils.makeExportResponse(exporterType, outputFile.getName(), title, exporter.isLandscape());
    }

    private static String getTitle(String reportType) {
        // A "doc/" prefix is removed first, so "doc/overturns" and "overturns" both get the
        // special title. Null and every other type fall through to the generic title.
        String type = reportType != null && reportType.startsWith("doc/") ? reportType.substring(4) : reportType;
        if ("overturns".equals(type)) {
            return "Оборотная ведомость";
        }
        return "Отчет";
    }
}
