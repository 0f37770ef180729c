package com.melrinia.sinker.transport;

import java.io.File;
import java.io.IOException;

/**
 * Часть файла, принятая с сервера: идентификатор файла на сервере, сколько байт сервер собирался
 * передать начиная с запрошенного смещения, сколько принято и файл, куда они записаны. Если прием
 * оборвался, принятая часть все равно годится для дозакачки, а ошибка хранится здесь.
 */
public class FilePart {

    private final String serverFileId;
    private final int serverByteCount;
    private final int readedByteCount;
    private final File file;
    private final IOException error;

    public FilePart(String serverFileId, int serverByteCount, int readedByteCount, File file, IOException error) {
        this.serverFileId = serverFileId;
        this.serverByteCount = serverByteCount;
        this.readedByteCount = readedByteCount;
        this.file = file;
        this.error = error;
    }

    public String getServerFileId() {
        return serverFileId;
    }

    public int getServerByteCount() {
        return serverByteCount;
    }

    public int getReadedByteCount() {
        return readedByteCount;
    }

    public File getFile() {
        return file;
    }

    public IOException getError() {
        return error;
    }

    public boolean isComplete() {
        return serverByteCount == readedByteCount;
    }

    @Override
    public String toString() {
        return "FilePart[" + serverFileId + ", " + readedByteCount + " of " + serverByteCount + ", " + file + "]";
    }
}
