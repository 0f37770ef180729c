/*
 * Uploads a batch of external-account statement files to the server as one zip archive and turns
 * the server's JSON reply into a list of response items. importExtOpers builds the zip from the
 * request's file info and sends it with the headers produced by makeServerRequestProperties. It
 * deletes the zip afterwards, whether the call succeeds or fails.
 */
package com.melrinia.sinker.services.impl.remote.imp;

import com.melrinia.sinker.OfflineUtils;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.SyncImportExtOpers;
import com.melrinia.sinker.transport.ServerResponse;

import java.io.File;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

public class ImportExtOpersHelper {
    private static final String IMPORT_RESULT_LIST = "IMPORT_RESULT_LIST";

    private final ImportExtOpersRequest request;

    public ImportExtOpersHelper(ImportExtOpersRequest request) {
        this.request = request;
    }

    public List<ImportExtOpersResponseItem> importExtOpers() throws SinkerException {
        File importFile = null;
        try {
            SyncImportExtOpers sync = new SyncImportExtOpers();
            importFile = sync.createZipFile(request.getFilesInfo());
            ServerResponse response = sync
                    .sendFileToServer(makeServerRequestProperties(request), importFile);
            Object data = response.getData();
            if (data instanceof Throwable) {
                // This exception is caught by the catch block below and wrapped again, so callers
                // see only the outer message, with this one as its cause.
                throw new SinkerException(4, ((Throwable) data).getMessage());
            }

            // If the data is not a String, or the reply map has no IMPORT_RESULT_LIST entry, the
            // runtime error that follows is also caught below and reported with the same generic
            // message and code 4.
            String json = (String) data;
            Map respMap = OfflineUtils.parseObject(json, Map.class);
            List<Map<String, Object>> respList = (List<Map<String, Object>>) respMap.get(IMPORT_RESULT_LIST);
            return respList.stream().map(ImportExtOpersResponseItem::new).collect(Collectors.toList());
        } catch (Throwable e) {
            throw new SinkerException(4,
                    "Ошибка при импорте выписок по внешним счетам", e);
        } finally {
            // importFile stays null when createZipFile itself fails, so the delete runs only for
            // an archive that was actually created.
            if (importFile != null) importFile.delete();
        }
    }

    private Properties makeServerRequestProperties(ImportExtOpersRequest request) {
        Properties requestProperties = new Properties();
        requestProperties.setProperty("DOC_TYPE", request.getDocType());
        requestProperties.setProperty("IMPORT-FORMAT", request.getImportFormat());
        requestProperties.setProperty("Content-Type", "text");
        return requestProperties;
    }
}
