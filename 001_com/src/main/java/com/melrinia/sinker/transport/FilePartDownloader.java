/*
 * Rebuilds a file that the server sends in parts. download first checks whether the first part
 * already holds the server's full byte count. If not, it keeps requesting the next part at an
 * offset equal to the bytes read so far, records each part through the DAO and appends it to the
 * caller's list. It stops when a part's read count equals its server count. makeFile then joins
 * the local files of all parts, in list order, into fileName beside the first part's file.
 * removeFileFromServer sends a separate offset -1 request on a background thread.
 */
package com.melrinia.sinker.transport;

import __.px;

import com.melrinia.sinker.Handler;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.update.DownloadFilePart;
import com.melrinia.util.log.TraceLog;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Properties;

public class FilePartDownloader {
    private final String fileName;
    /**
     * Maximum number of part requests download may make; the one-argument constructor passes -1.
     */
    private final int attemptCount;

    public FilePartDownloader(String fileName) {
        this(fileName, -1);
    }

    public FilePartDownloader(String fileName, int attemptCount) {
        this.fileName = fileName;
        this.attemptCount = attemptCount;
    }

    /**
     * dataParts must be non-empty, and the list is changed: each received part is appended to it.
     * For example, if the first part read 400 of 1000 bytes, the first request carries FILE_OFFSET
     * 400.
     */
    public File download(
            List<FilePart> dataParts,
            TraceLog cmdLog,
            IVelnovioDao dao) throws IOException, SinkerException, px, UpdateFileNotFoundException {
        FilePart firstPart = dataParts.get(0);

        long serverSize = firstPart.getServerByteCount();
        long fileLength = firstPart.getReadedByteCount();

        if (serverSize == fileLength) {
            cmdLog.write("Файл успешно загружен");
            return makeFile(firstPart.getFile().getParentFile(), dataParts);
        }

        // attemptCount == -1 means unlimited attempts
        for (int i = 0; i < attemptCount || attemptCount == -1; i++) {
            ServerRequest request = makeNextPartRequest(dataParts);

            ServerResponse rspnc = TransportSystem.doRequest(request);

            // A FILE_NOT_FOUND property aborts the download with its value as the message, before
            // the payload is examined.
            String errorCode = rspnc.props.getProperty("FILE_NOT_FOUND");
            if (errorCode != null) {
                throw new UpdateFileNotFoundException(errorCode);
            }
            // This is computed before the new part is added to the list. In the 400 of 1000
            // example, the log reports 600 bytes left even though the part just received is not
            // counted yet.
            long nowLength = firstPart.getServerByteCount() - getOffset(dataParts);

            cmdLog.write("Дозакачка файла. Попытка N" + (i + 1) + ". Осталось скачать " + nowLength + " байт");

            if (!(rspnc.data instanceof FilePart)) {
                throw new IllegalStateException("Ожидается информация о загружаемом файле, а получен объект: " + rspnc.data);
            }

            FilePart filePart = (FilePart) rspnc.data;

            // The part is stored before the zero-length check, so an empty part still gets a
            // record.
            saveUpdateDownloadInfo(filePart, dao);

            dataParts.add(filePart);

            cmdLog.write("Дозакачка файла. Попытка N" + (i + 1) + ". Загружено " + filePart.getReadedByteCount() + " байт");

            // With zero bytes read, the next offset would not move. Throwing here stops the same
            // request from repeating, which would otherwise loop forever when attemptCount is -1.
            if (filePart.getReadedByteCount() == 0) {
                throw new IllegalStateException("Невозможно получить обновление от СП");
            }

            if (filePart.getServerByteCount() == filePart.getReadedByteCount()) {
                cmdLog.write("Файл успешно загружен");
                return makeFile(firstPart.getFile().getParentFile(), dataParts);
            }
        }

        // Reached only when attemptCount is not -1 and every attempt ended without a complete
        // part.
        throw new IllegalStateException("Количсество попыток скачивания обновления достигло допустимо-возможного значения");
    }

    /**
     * The request is fire-and-forget. The caller returns at once, and a failure is only written to
     * the log.
     */
    public void removeFileFromServer(FilePart part, TraceLog cmdLog) {
        cmdLog.write("Отправка запроса на сервер: ресурс '" + part.getServerFileId() + "' больше не требуется");

        Properties param = new Properties();
        // An offset of -1 together with the file id forms the request announcing that the resource
        // is no longer needed.
        param.put("FILE_OFFSET", "-1");
        param.put("FILE_ID", part.getServerFileId());
        ServerRequest request = new ServerRequest("FILE_PART", param);

        Thread deleteFileThread = new Thread(
                () -> {
                    try {
                        TransportSystem.doRequest(request);
                    } catch (SinkerException e) {
                        Handler.writeLog(e);
                    }
                }
        );
        // As a daemon thread, it does not keep the JVM running if the application exits before the
        // request finishes.
        deleteFileThread.setDaemon(true);
        deleteFileThread.start();
    }


    /**
     * Stores the part's absolute local path, server file id, bytes read and server byte count.
     */
    public void saveUpdateDownloadInfo(FilePart filePart, IVelnovioDao dao) throws px {
        DownloadFilePart downloadFilePart = new DownloadFilePart();
        downloadFilePart.filePath = filePart.getFile().getAbsolutePath();
        downloadFilePart.fileId = filePart.getServerFileId();
        downloadFilePart.fileLength = filePart.getReadedByteCount();
        downloadFilePart.serverByteCount = filePart.getServerByteCount();
        dao.insertOrm(downloadFilePart);
    }


    /**
     * The offset is the sum of bytes read across all previous parts, and the file id always comes
     * from the first part.
     */
    private ServerRequest makeNextPartRequest(List<FilePart> prevParts) throws px {
        Properties param = new Properties();
        long offset = getOffset(prevParts);
        param.put("FILE_OFFSET", String.valueOf(offset));
        param.put("FILE_ID", prevParts.get(0).getServerFileId());
        return new ServerRequest("FILE_PART", param);
    }

    /**
     * Any existing file with that name is replaced. Parts are appended in list order, so the list
     * order must match the byte order of the file.
     */
    private File makeFile(File destination, List<FilePart> prevParts) throws IOException {
        File file = new File(destination, fileName);
        if (file.isFile()) {
            file.delete();
        }
        try (FilePartStream fileWriter = new FilePartStream(file)) {
            for (FilePart filePart : prevParts) {
                fileWriter.append(filePart.getFile());
            }
        }
        return file;
    }

    /**
     * Sums the read counts; an empty list gives 0.
     */
    private int getOffset(List<FilePart> prevParts) {
        return prevParts.stream().mapToInt(FilePart::getReadedByteCount).sum();
    }
}
