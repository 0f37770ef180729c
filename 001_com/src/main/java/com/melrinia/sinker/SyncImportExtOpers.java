/*
 * Packs the given files into one temporary zip and sends a file to the bank as an IMPORT_EXT_OPERS
 * request; createZipFile produces the archive that sendFileToServer can then send with its
 * properties.
 */
package com.melrinia.sinker;

import com.melrinia.pc_banking.security.AppStore;
import com.melrinia.sinker.transport.ServerRequest;
import com.melrinia.sinker.transport.ServerResponse;
import com.melrinia.sinker.transport.TransportSystem;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Отправка файлов выписок по внешним счетам в банк одним zip-архивом.
 */
public class SyncImportExtOpers {

	/**
	 * @param filesInfo файлы: "path" - полный путь, "name" - имя в архиве (по умолчанию имя файла)
	 */
	public File createZipFile(List<Map<String, String>> filesInfo) throws IOException {
		File zip = AppStore.currentAppStore().getTempFile("import_ext_opers_");
		// Try-with-resources closes the stream even when a copy fails, in which case a partial
		// temp file is left behind.
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
			for (Map<String, String> info : filesInfo) {
				File file = new File(info.get("path"));
				String name = info.get("name") != null ? info.get("name") : file.getName();
				// Entry names must be unique: two files with the same "name" or the same file name
				// make putNextEntry throw ZipException.
				out.putNextEntry(new ZipEntry(name));
				Files.copy(file.toPath(), out);
				out.closeEntry();
			}
		}
		return zip;
	}

	public ServerResponse sendFileToServer(Properties properties, File file) throws SinkerException {
		return TransportSystem.doRequest(new ServerRequest("IMPORT_EXT_OPERS", properties, file));
	}
}
