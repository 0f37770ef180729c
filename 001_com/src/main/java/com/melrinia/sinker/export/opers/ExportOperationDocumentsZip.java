/*
 * Zip variant of the operation documents export. It wraps the output stream in a ZipOutputStream
 * handled by ZipOutputFormat. It also builds the container with
 * OperationDocumentPrintContainer::getZipFileName as an extra argument, leaving the rest of
 * doExport unchanged.
 */
package com.melrinia.sinker.export.opers;

import com.melrinia.ibank.print.ExporterType;
import com.melrinia.ibank.print.OutputFormat;
import com.melrinia.ibank.print.ZipOutputFormat;
import com.melrinia.ibank.print.operation_document.OperationDocumentPrintContainer;
import com.melrinia.sinker.export.json.OperationDocumentsRequest;

import java.io.OutputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.zip.ZipOutputStream;

public class ExportOperationDocumentsZip extends ExportOperationDocuments{

    @Override
    protected OutputFormat getOutputFormat(ExporterType type, OutputStream stream) {
        // The zip data is written into the gzip stream that doExport opened, so the temp file
        // holds a gzip-compressed zip archive.
        return new ZipOutputFormat(type, new ZipOutputStream(stream));
    }

    @Override
    protected OperationDocumentPrintContainer getContainer(Iterator<Map<String, String>> topics, OperationDocumentsRequest documentsRequest) {
        return new OperationDocumentPrintContainer(
                topics,
                documentsRequest.hashs,
                documentsRequest.organizationId,
                documentsRequest.accountId,
                documentsRequest.isExternal,
                OperationDocumentPrintContainer::getZipFileName);
    }
}
