/*
 * Attaches files from the local disk to an existing document. PATH holds paths separated by ";",
 * and DOC_ID must parse as a number. All sizes and names are validated together first, so a set
 * that fails validation is rejected before any file is read or saved. Each file is then read whole
 * and saved as a "doc/attach" attachment, and the response lists the new ids in path order.
 */
package com.melrinia.sinker;

import com.melrinia.sinker.core.Attachment;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Вложение файлов с диска в документ: PATH (файлы через ";"), DOC_TYPE, DOC_ID. Ответ - id
 * вложений.
 */
public class FileUploader implements RequestHandler {

	public Response invoke(Request request) throws Exception {
		RequestParam param = request.param;
		IVelnovioDao dao = (IVelnovioDao) param.get("$client_dao");
		String paths = param.getProperty("PATH");
		if (paths == null) {
			throw new SinkerException(4, Messages.get("ParamNotFound", "PATH"));
		}
		Long docId;
		try {
			// Long.valueOf also throws NumberFormatException for a missing DOC_ID, so absent and
			// malformed ids both end as DocBadID.
			docId = Long.valueOf(param.getProperty("DOC_ID"));
		} catch (NumberFormatException e) {
			throw new SinkerException(4, Messages.get("DocBadID", param.getProperty("DOC_ID")));
		}
		List<File> files = new ArrayList<>();
		List<Long> sizes = new ArrayList<>();
		List<String> names = new ArrayList<>();
		// For example, "a.txt;;b.txt;" gives two files: split drops the trailing empty piece, and
		// the empty middle piece is skipped.
		for (String path : paths.split(";")) {
			if (!path.isEmpty()) {
				File f = new File(path);
				files.add(f);
				// File.length returns 0 for a missing file, so a missing path passes the size
				// check and fails later when it is read.
				sizes.add(f.length());
				names.add(f.getName());
			}
		}
		DocumentHandler.validateAttachSizes(dao, sizes, names, docId, param.getProperty("DOC_TYPE"));
		List<Long> ids = new ArrayList<>();
		for (File f : files) {
			Attachment attach = new Attachment();
			attach.type = "doc/attach";
			try {
				attach.data = Files.readAllBytes(f.toPath());
			} catch (IOException e) {
				// Nothing in this method removes the attachments already saved for earlier files
				// when a later read fails.
				throw new SinkerException(4, Messages.get("CanNotReadFile", f.getPath()), e);
			}
			ids.add(DocumentHandler.saveAttach(dao, docId, attach, f.getName(), attach.data.length, false));
		}
		return new Response(request.uid, ids, "list");
	}

	public boolean isReadOnly() {
		return false;
	}
}
