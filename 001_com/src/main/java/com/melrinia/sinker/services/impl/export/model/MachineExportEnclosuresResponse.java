/*
 * Immutable result for one export file: two string-to-string maps, docs and certs, plus a file
 * identifier, all set once in the constructor and read back through getters.
 */
package com.melrinia.sinker.services.impl.export.model;

import java.util.Map;

/**
 * Параметры файла для экспорта, а именно списки его компонентов.
 */
public class MachineExportEnclosuresResponse {

	private final Map<String, String> docs;
	private final Map<String, String> certs;
	private final String fileId;

	/**
	 * The maps are stored by reference, so later changes the caller makes to them show through the
	 * getters.
	 */
	public MachineExportEnclosuresResponse(Map<String, String> docs, Map<String, String> certs, String fileId) {
		this.docs = docs;
		this.certs = certs;
		this.fileId = fileId;
	}

	public Map<String, String> getDocs() {
		return docs;
	}

	public Map<String, String> getCerts() {
		return certs;
	}

	public String getFileId() {
		return fileId;
	}
}
