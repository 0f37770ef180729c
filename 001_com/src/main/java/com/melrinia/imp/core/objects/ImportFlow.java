package com.melrinia.imp.core.objects;

import java.util.Collections;
import java.util.Map;

/**
 * Загруженные для импорта файлы одного процесса: временная папка, формат, исходные имена файлов
 * и вложений с именами их копий.
 */
public class ImportFlow {

    private final long sessionId;
    private final String folder;
    private ImportFormat importFormat;
    private Map<String, String> fileNamesMap = Collections.emptyMap();
    private Map<String, String> attachmentNamesMap = Collections.emptyMap();

    public ImportFlow(long sessionId, String folder) {
        this.sessionId = sessionId;
        this.folder = folder;
    }

    public long getSessionId() {
        return sessionId;
    }

    public String getFolder() {
        return folder;
    }

    public ImportFormat getImportFormat() {
        return importFormat;
    }

    public void setImportFormat(ImportFormat importFormat) {
        this.importFormat = importFormat;
    }

    public Map<String, String> getFileNamesMap() {
        return fileNamesMap;
    }

    public void setFileNamesMap(Map<String, String> fileNamesMap) {
        this.fileNamesMap = fileNamesMap;
    }

    public Map<String, String> getAttachmentNamesMap() {
        return attachmentNamesMap;
    }

    public void setAttachmentNamesMap(Map<String, String> attachmentNamesMap) {
        this.attachmentNamesMap = attachmentNamesMap;
    }
}
