package com.melrinia.sinker.transport;

/**
 * Сервер банка не нашел запрошенный файл обновления (заголовок ответа FILE_NOT_FOUND).
 */
public class UpdateFileNotFoundException extends Exception {

    private final String fileId;

    public UpdateFileNotFoundException(String fileId) {
        super("Файл обновления не найден на сервере: " + fileId);
        this.fileId = fileId;
    }

    public String getFileId() {
        return fileId;
    }
}
