/*
 * Looks up the path registered for FILE_ID, checks that it is still a regular file, and answers
 * with its name and parent folder. The registration is dropped both on success and when the file
 * is gone, so a found id can be used only once.
 */
package com.melrinia.sinker;

import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.Response;

import java.io.File;

/**
 * Hands over a file that a machine export registered through Handler.addExportFile. The request
 * carries the id from the export response in FILE_ID; the answer names the temporary file the
 * same way AllFileDownload does (tempFileName, tempFolder), and the id is then released.
 */
public class GetExportedFileHandler implements RequestHandler {

    @Override
    public Response invoke(Request request) throws SinkerException {
        String fileId = request.param.getProperty("FILE_ID");
        // A missing FILE_ID is reported like an unknown id, with "null" in the message.
        String path = fileId == null ? null : Handler.getExportFile(fileId);
        if (path == null) {
            throw new SinkerException(4, "Файл экспорта с идентификатором " + fileId + " не найден");
        }
        File file = new File(path);
        if (!file.isFile()) {
            // A registration whose file was deleted, or which points to a directory, is dropped so
            // the id no longer points at nothing.
            Handler.removeExportFile(fileId);
            throw new SinkerException(4, "Файл экспорта с идентификатором " + fileId + " не найден");
        }
        Content content = new Content();
        content.put("tempFileName", file.getName());
        content.put("tempFolder", file.getParent());
        // Removed only after the content is built, so a second request with the same id gets the
        // not-found error.
        Handler.removeExportFile(fileId);
        return new Response(request.uid, content, "object");
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }
}
