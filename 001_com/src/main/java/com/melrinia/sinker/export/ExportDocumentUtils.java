/*
 * Helps build export results: an ExportResponse describing the produced file, and entry names made
 * unique within a set.
 */
package com.melrinia.sinker.export;

import com.melrinia.ibank.print.ExporterType;
import com.melrinia.sinker.services.impl.export.model.ExportResponse;

import java.util.Set;

public class ExportDocumentUtils {
	
	static final String CHARACTER_ENCODING = "UTF-8";
	
	private ExportDocumentUtils() {
		
	}
	
	public static ExportResponse makeExportResponse(ExporterType exporterType, String fileName, 
			String docName, boolean landscape) {
	
		return makeExportResponse(exporterType.getFileExtension(), fileName, docName, landscape);
	}
	
	public static ExportResponse makeExportResponse(String format, String fileName, 
			String docName, boolean landscape) {
		
		ExportResponse exportResponse = new ExportResponse();
		exportResponse.setFilePath(fileName);
		exportResponse.setLandscape(landscape);
		exportResponse.setFormat(format);
		
		// HTML output gets no download file name. Other formats get docName plus the extension, so
		// "Report" and "pdf" give "Report.pdf".
		if (!ExporterType.HTML.getFileExtension().equals(format))
			exportResponse.setFileName(docName + "." + format);
		return exportResponse;
	}
	
	/**
	 * Adds the name to entries and returns it if it is new. Otherwise it inserts " 1", " 2" and so
	 * on before the last dot until an unused name is found, so with "a.pdf" taken the result is "a
	 * 1.pdf", then "a 2.pdf". The name must contain a dot, as insertion at index -1 throws.
	 */
	public static String prepareEntryName(final String entryName, final Set<String> entries) {
		if (entries.add(entryName)) {
			return entryName;
		} else {
			int counter = 1;
			for (;;) {
				final String newEntryName = new StringBuilder(entryName).insert(entryName.lastIndexOf("."), " " + counter++).toString();
				if (entries.add(newEntryName)) {
					return newEntryName;
				}
			}
		}
	}
}
