/*
 * Handles an export request: reads the two DAOs and the exporter type from request parameters,
 * parses the JSON requestData into ExportRequest entries, prints the referenced documents into a
 * gzip-compressed temporary file and returns an ExportResponse naming that file. invoke does the
 * parsing and wraps export failures, while doExport does the work and can also be called directly
 * with a ServiceLogger. The display name comes from getDocName, which looks the single document up
 * again to read its type, number and date.
 */
package com.melrinia.sinker.export;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.melrinia.ibank.print.ExportRequest;
import com.melrinia.ibank.print.ExporterType;
import com.melrinia.ibank.print.OutputFormat;
import com.melrinia.ibank.print.Printer;
import com.melrinia.pc_banking.security.AppStore;
import com.melrinia.sinker.RequestHandler;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.content.ContentMeta;
import com.melrinia.sinker.content.TypedContent;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.print.OfflinePrinter;
import com.melrinia.sinker.print.document.DocumentPrintContainer;
import com.melrinia.sinker.services.impl.export.model.ExportResponse;
import com.melrinia.sinker.services.rest.ServiceLogger;
import com.melrinia.sinker.util.GsonUtils;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.GZIPOutputStream;

public class ExportDocuments implements RequestHandler {
	
	@Override
	public Response invoke(Request request) throws SinkerException {
		RequestParam param = request.param;
		
		IVelnovioDao clientDao = (IVelnovioDao) param.get("$client_dao");
		IVelnovioDao ibankDao = (IVelnovioDao) param.get("$ibank_dao");

		// exportType selects the output format, and the same value later picks the file extension.
		ExporterType exporterType = ExporterType.valueOfName(param.getProperty("exportType"));
		
		JsonParser parser = new JsonParser();
		// requestData must be a JSON object whose exportData member is an array. Parsing happens
		// outside the try, so malformed input is not turned into the export SinkerException.
		JsonObject json = parser.parse(new StringReader(param.getProperty("requestData"))).getAsJsonObject();
		Gson gson = GsonUtils.getGson();
		Object parsed = gson.fromJson((JsonArray) json.get("exportData"), ExportRequest[].class);
		ExportRequest[] exportRequests = (ExportRequest[]) ExportRequest[].class.cast(parsed);
		
		try {
			ExportResponse exportResponse = doExport(clientDao, ibankDao, exporterType, exportRequests, null);
			return new Response(request.uid, exportResponse, "object");
		} catch (Throwable e) {
			throw new SinkerException(4, Messages.get("ExportError"), e);
		}
	}
	
	public ExportResponse doExport(IVelnovioDao clientDao, IVelnovioDao ibankDao, ExporterType exporterType,
			ExportRequest[] exportRequests, ServiceLogger logger) throws Exception {
		// try-with-resources closes the stream after the response is built, which finishes the
		// gzip data. Only the file's name, not its path, goes into the response.
		File outputFile = AppStore.currentAppStore().createTempGzipFile();
		
		try (OutputStream out = new GZIPOutputStream(new FileOutputStream(outputFile))) {
			
			OutputFormat format = new OutputFormat(exporterType, out);
			
			Printer printer = new OfflinePrinter(clientDao, 
					ibankDao, logger, format);
			
			List<PersistentDocument> documents = new ArrayList<>();
			// Documents are fetched one by one in request order and printed as a single container.
			for (ExportRequest exportRequest : exportRequests) {
				String id = String.valueOf(exportRequest.getId());
				PersistentDocument doc = clientDao.findDocument(id);
				documents.add(doc);
			}
			printer.addPrintContainer(new DocumentPrintContainer(documents));
			
			printer.print();
			out.flush();
			
			return ExportDocumentUtils.makeExportResponse(exporterType,
					outputFile.getName(),
					getDocName(exportRequests, clientDao),
					format.isLandscape());
		}
	}

	/**
	 * Zero or several requests give the generic list name. A single request gives the type
	 * description with the number and date appended, so number 15 adds " N 15", and characters
	 * ExportUtils treats as illegal are replaced.
	 */
	private String getDocName(ExportRequest[] exportRequests, IVelnovioDao clientDao) throws SinkerException {
		if (exportRequests.length != 1)
			return "Список документов";
		
		String exportRequestId = String.valueOf(exportRequests[0].getId());
		PersistentDocument doc = clientDao.findDocument(exportRequestId);
		TypedContent typedContent = ContentConverter.toTypedContent(
				doc.getType(), doc.getContent());
		
		String docName = getDocumentNativeName(doc.getType());
		docName += createNumberAndDateString(typedContent);
		return ExportUtils.replaceIllegalChars(docName);
	}
	
	private String getDocumentNativeName(String type) {
		ContentMeta contentMeta = ContentConverter.getDocDef(type);
		// Falls back to "Документ" when the type has no definition.
		return contentMeta != null ? contentMeta.getDescription() : "Документ";
	}
	
	private String createNumberAndDateString(TypedContent typedContent) {
		String number = typedContent.getMetaValue("number");
		String date = typedContent.getMetaValue("date");
		
		StringBuilder sb = new StringBuilder();

		// A missing number or date is left out, so a document with neither gets only the type
		// description.
		if (number != null)
			sb.append(" N ").append(number);
		if (date != null)
			sb.append(" от ").append(date);
		
		return sb.toString();
	}

	@Override
	public boolean isReadOnly() {
		// The handler only reads documents and writes a temporary file.
		return true;
	}
}
