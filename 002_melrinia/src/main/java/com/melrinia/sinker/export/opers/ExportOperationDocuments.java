/*
 * Exports the documents of selected operations as one gzip-compressed report file. doExport copies
 * the account, the external flag and each operation's hash and code from the export data into a
 * validated request. It then hands a helper built on that request to makeExportResponse, which
 * subclasses can replace.
 */
package com.melrinia.sinker.export.opers;

import com.melrinia.ibank.print.MelriniaExporter;
import com.melrinia.ibank.print.ExporterType;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.export.ExportDocumentUtils;
import com.melrinia.sinker.export.ExportHelper;
import com.melrinia.sinker.export.ExportUtils;
import com.melrinia.sinker.export.json.OperationDocumentsRequest;
import com.melrinia.sinker.print.operation_document.OperationDocumentOfflinePrintHandler;
import com.melrinia.sinker.services.impl.export.model.ExportResponse;
import com.melrinia.sinker.services.impl.export.model.OperationDocumentExportData;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.zip.GZIPOutputStream;

public class ExportOperationDocuments {
	public ExportResponse doExport(IVelnovioDao clientDao, IVelnovioDao ibankDao, ExporterType exporterType, OperationDocumentExportData data) throws Exception {
		OperationDocumentsRequest operationDocumentsRequest = new OperationDocumentsRequest();
		operationDocumentsRequest.accountId = data.getAccountId();
		operationDocumentsRequest.isExternal = data.isExternal();
		// Hashes and codes are added in the same order, one per operation; a null operation list
		// leaves both lists empty.
		operationDocumentsRequest.hashs = new ArrayList<>();
		operationDocumentsRequest.operCodes = new ArrayList<>();
		if(data.getOperations() != null){
			for(OperationDocumentExportData.OperationInfo operationInfo: data.getOperations()){
				operationDocumentsRequest.hashs.add(operationInfo.getHash());
				operationDocumentsRequest.operCodes.add(operationInfo.getCode());
			}
		}
		// The organization id comes from the client DAO's sync info, not from the export data.
		operationDocumentsRequest.organizationId = clientDao.getClientIdFromSyncInfo();
		operationDocumentsRequest.validate();

		return makeExportResponse(clientDao, ibankDao, exporterType, data, new DocumentsOpersExporterHelper(ibankDao, clientDao, operationDocumentsRequest));
	}

	protected ExportResponse makeExportResponse(IVelnovioDao clientDao, IVelnovioDao ibankDao, ExporterType exporterType, OperationDocumentExportData data, DocumentsOpersExporterHelper operationDocumentsRequest) throws Exception {
		File tempGzipFile = ExportUtils.createTempGzipFile();
		// The exporter writes through a gzip stream into a temp file; the response carries only
		// the file name, the title and the page orientation.
		try (OutputStream outputStream = new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(tempGzipFile)))) {
			// The title is computed before export, from the export data, via getReportName.
			String title = operationDocumentsRequest.getReportName(data);
			ExportHelper exportHelper = new ExportHelper(clientDao);
			MelriniaExporter melriniaExporter = new MelriniaExporter(exporterType, outputStream, new OperationDocumentOfflinePrintHandler(clientDao, ibankDao, operationDocumentsRequest.getOperationsReport(), exportHelper, operationDocumentsRequest.getAccountInfo(), data));
			melriniaExporter.setTitle(title);
			melriniaExporter.exportReport();
			outputStream.flush();
			return ExportDocumentUtils.makeExportResponse(exporterType, tempGzipFile.getName(), title, melriniaExporter.isLandscape());
		}
	}
}
