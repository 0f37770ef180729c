package com.melrinia.sinker.services.impl.export.model;

import java.util.Map;

/**
 * Параметры файла для экспорта по письмам, а именно списки его компонентов.
 */
public class MachineExportLettersResponse {

	private final Map<String, String> docs;
	private final String fileId;

	/**
	 * The map is stored as passed and getDocs returns that same instance, so caller changes stay
	 * visible.
	 */
	public MachineExportLettersResponse(Map<String, String> docs, String fileId) {
		this.docs = docs;
		this.fileId = fileId;
	}

	public Map<String, String> getDocs() {
		return docs;
	}

	public String getFileId() {
		return fileId;
	}
}
