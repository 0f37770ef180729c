/*
 * Replaces the single gzip report with a zip archive holding one filled Jasper print per requested
 * operation, each named by getFilledData. The archive is named after the single document's path,
 * or after the period list name when there are zero or several documents.
 */
package com.melrinia.sinker.export.opers;

import com.melrinia.ibank.print.ExporterType;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.export.ExportDocumentUtils;
import com.melrinia.sinker.export.ExportUtils;
import com.melrinia.sinker.services.impl.export.model.ExportResponse;
import com.melrinia.sinker.services.impl.export.model.OperationDocumentExportData;

import java.util.List;

import javafx.util.Pair;

public class ExportOperationDocumentsZip extends ExportOperationDocuments {

    @Override
	protected ExportResponse makeExportResponse(IVelnovioDao clientDao, IVelnovioDao ibankDao, ExporterType exporterType, OperationDocumentExportData data, DocumentsOpersExporterHelper operationDocumentsRequest) throws Exception {
        Pair<String, List<DocumentsOpersExporterHelper.ExportOperation>> filledData = operationDocumentsRequest.getFilledData(exporterType, data.getBeginDate(), data.getEndDate());
        String tmpArchiveFile = ExportUtils.exportToZipFile(exporterType, filledData.getValue());
		return ExportDocumentUtils.makeZipExportResponse(tmpArchiveFile, filledData.getKey());
	}
}
