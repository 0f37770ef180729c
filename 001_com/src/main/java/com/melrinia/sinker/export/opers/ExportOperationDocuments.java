/*
 * Exports printed documents for chosen account operations into a gzip-compressed temporary file
 * and returns a response that describes the file. doExport builds and validates an
 * OperationDocumentsRequest from the export data, then loads the hash-filtered operations report
 * through DocumentsOpersExporterHelper. An offline printer prints a container of those report rows
 * into the output format. getOutputFormat and getContainer are the points a subclass overrides to
 * change how the stream is wrapped and which container is built.
 */
package com.melrinia.sinker.export.opers;

import com.melrinia.ibank.print.ExporterType;
import com.melrinia.ibank.print.OutputFormat;
import com.melrinia.ibank.print.Printer;
import com.melrinia.ibank.print.operation_document.OperationDocumentPrintContainer;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.export.ExportDocumentUtils;
import com.melrinia.sinker.export.ExportUtils;
import com.melrinia.sinker.export.json.OperationDocumentsRequest;
import com.melrinia.sinker.print.OfflinePrinter;
import com.melrinia.sinker.services.impl.export.model.ExportResponse;
import com.melrinia.sinker.services.impl.export.model.OperationDocumentExportData;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.zip.GZIPOutputStream;

public class ExportOperationDocuments {

    public ExportResponse doExport(IVelnovioDao client, IVelnovioDao ibank, ExporterType type, OperationDocumentExportData data) throws Exception {
        final OperationDocumentsRequest operationDocumentsRequest = new OperationDocumentsRequest();
        operationDocumentsRequest.accountId = data.getAccountId();
        operationDocumentsRequest.isExternal = data.isExternal();
        // A null operation list becomes an empty hash list rather than null.
        operationDocumentsRequest.hashs = data.getOperations() != null ?
                data.getOperations().stream().map(OperationDocumentExportData.OperationInfo::getHash).collect(Collectors.toList()) :
                Collections.emptyList();
        // The organization id comes from the client DAO's sync info, not from the export data.
        operationDocumentsRequest.organizationId = client.getClientIdFromSyncInfo();

        operationDocumentsRequest.validate();

        final DocumentsOpersExporterHelper helper = new DocumentsOpersExporterHelper(ibank, client, operationDocumentsRequest);

        final File tmp = ExportUtils.createTempGzipFile();
        // The response is built inside the block, but try-with-resources closes the gzip stream
        // before the method returns. That close writes the gzip trailer, so the named temp file is
        // complete when the caller gets the response.
        try (OutputStream outputStream = new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)))) {
            OutputFormat outputFormat = getOutputFormat(type, outputStream);
            Printer printer = new OfflinePrinter(client, ibank, outputFormat);

            // The report's topics come as an iterator, and the container receives it together with
            // the same hashes, organization and account that filtered the report.
            final OperationDocumentPrintContainer container = getContainer(helper.getOperationsReport().getTopics(), operationDocumentsRequest);

            printer.addPrintContainer(container);
            printer.print();
            outputStream.flush();

            // getReportName looks the account up again through the DAO, so a missing account fails
            // here, after printing has finished.
            return ExportDocumentUtils.makeExportResponse(
                    outputFormat.getFileExtension(),
                    tmp.getName(),
                    helper.getReportName(data),
                    outputFormat.isLandscape()
            );
        }
    }

    protected OutputFormat getOutputFormat(ExporterType type, OutputStream stream){
        return new OutputFormat(type, stream);
    }

    protected OperationDocumentPrintContainer getContainer(Iterator<Map<String, String>> topics, OperationDocumentsRequest documentsRequest){
         return new OperationDocumentPrintContainer(
                topics,
                documentsRequest.hashs,
                documentsRequest.organizationId,
                documentsRequest.accountId,
                documentsRequest.isExternal);
    }

}
