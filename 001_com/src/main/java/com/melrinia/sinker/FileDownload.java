/*
 * Writes an attachment's bytes to a file path given by the caller. When DOC_TYPE is present, the
 * attachment is first checked to belong to a document of that type. The bytes returned by that
 * check are discarded, and the attachment is loaded again for writing. The attachment name's
 * extension is checked through the DAO before anything is written, and the response echoes the
 * path.
 */
package com.melrinia.sinker;

import com.melrinia.sinker.core.Attachment;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.util.AttachChecker;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.Response;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Сохранение вложения в файл: ID, DOC_TYPE, PATH.
 */
public class FileDownload implements RequestHandler {

	public Response invoke(Request request) throws Exception {
		String id = request.param.getProperty("ID");
		String path = request.param.getProperty("PATH");
		if (id == null || path == null) {
			throw new SinkerException(4, Messages.get("ParamNotFound", id == null ? "ID" : "PATH"));
		}
		IVelnovioDao dao = (IVelnovioDao) request.param.get("$client_dao");
		// A non-numeric ID throws NumberFormatException here, not a SinkerException.
		long attachId = Long.parseLong(id);
		String docType = request.param.getProperty("DOC_TYPE");
		if (docType != null) {
			// Called only for its type check, which throws AttachBadID on a mismatch.
			getAttachmentData(dao, attachId, docType);
		}
		downloadAttachment(dao, attachId, path);
		return new Response(request.uid, path, "object");
	}

	public void downloadAttachment(IVelnovioDao dao, long attachId, String path) throws SinkerException {
		Attachment attach = DocumentHandler.loadAttachment(dao, attachId);
		// Runs before the write, so a rejected extension leaves the target path untouched.
		AttachChecker.checkAttachExtension(attach.name, dao);
		try {
			// Files.write creates the file, or truncates it if it exists, before writing the
			// bytes.
			Files.write(Paths.get(path), attach.getBytes());
		} catch (IOException e) {
			throw new SinkerException(4, Messages.get("CanNotWriteFile", path), e);
		}
	}

	/**
	 * Данные вложения документа типа docType.
	 */
	public static byte[] getAttachmentData(IVelnovioDao dao, Long id, String docType) throws SinkerException {
		Attachment attach = DocumentHandler.loadAttachment(dao, id);
		// The check is skipped when the attachment has no document id. Otherwise the owning
		// document is looked up by that id, and its type must equal docType exactly.
		if (docType != null && attach.docId != null && !docType.equals(dao.findDocument(String.valueOf(attach.docId)).getType())) {
			throw new SinkerException(4, Messages.get("AttachBadID", String.valueOf(id)));
		}
		return attach.getBytes();
	}

	public boolean isReadOnly() {
		return true;
	}
}
