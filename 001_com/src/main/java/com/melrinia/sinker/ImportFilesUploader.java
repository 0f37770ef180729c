/*
 * Handles the first step of a file import. The request body has two parts separated by ";": a
 * header map that must name the import format, and a description of a folder and the file names in
 * it. The header length, file count and total size are checked first. Each file is then copied to
 * a fresh temporary file in the import folder. The mapping from original to temporary names, split
 * into main files and attachments, is stored in an ImportFlow under the session attribute
 * "$import_flow". While that attribute is set, another upload in the same session is refused.
 */
package com.melrinia.sinker;

import com.melrinia.imp.core.objects.ImportFlow;
import com.melrinia.imp.core.objects.ImportFormat;
import com.melrinia.imp.core.utils.ImportUtils;
import com.melrinia.sinker.util.StringUtils;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.Response;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Класс обрабатывает запроса на предварительную загрузку файлов.
 */
public class ImportFilesUploader implements RequestHandler {

    private static final String IMPORT_FORMAT_KEY = "IMPORT-FORMAT";
    private static final int MAX_HEADER_LENGTH = 1000;
    private static final int MAX_FILES_COUNT = 500;

    /**
     * 1024 * 1024 * 100 = 104,857,600 bytes, computed in int and widened. It limits the sum of all
     * files, not each file.
     */
    static final long DEFAULT_MAX_FILE_SIZE = 1024 * 1024 * 100; // 100 Mb

    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public Response invoke(Request req) throws SinkerException {
        Handler.writeLog("Загрузка файлов импорта. Начало.");
        //процесс импорта уже запущен в этой сессии
        if (Handler.getSessionAttribute("$import_flow") != null) {
            throw new SinkerException(4, "Загрузка файлов импорта. Текущий процесс импорта не завершен. " +
                    "[идентификатор_существующего_процесса=" + ((ImportFlow) Handler.getSessionAttribute("$import_flow")).getSessionId() + "].");
        }
        // A body without ";" has no second part. The resulting ArrayIndexOutOfBoundsException ends
        // in the generic catch below.
        String[] split = ((String) req.data).split(";");
        try {
            Map<String, String> headers = parseHeaders(split[0]);
            String importFormatStr = headers.get(IMPORT_FORMAT_KEY);
            if (importFormatStr == null || StringUtils.isEmpty(importFormatStr)) {
                throw new SinkerException(4, "Отсутствует обязательный параметр: " + IMPORT_FORMAT_KEY);
            }

            FilesInfo filesInfo = parseFilesInfo(split[1]);
            if (filesInfo.fileNames.size() > MAX_FILES_COUNT) {
                throw new SinkerException(4, "Превышено максимальное количество файлов." + " Допустимое количество: " + MAX_FILES_COUNT);
            }
            // Runs before any copying, so no file is copied when the count or size limit fails.
            validateEntriesSize(filesInfo.path, filesInfo.fileNames, DEFAULT_MAX_FILE_SIZE, "Превышен максимальный размер загружаемых файлов. Допустимый размер: {0}");

            Map<String, String> fileNamesMap = new LinkedHashMap<>();
            Map<String, String> attachmentsFileNames = new HashMap<>();
            Path importFolder = ImportUtils.getImportPath();

            try {
                for (String fileName : filesInfo.fileNames) {
                    // With a null suffix createTempFile makes a unique name ending in ".tmp". The
                    // maps keep the original name as key and this name as value.
                    File tempFile = File.createTempFile("import", null, importFolder.toFile());
                    File file = new File(filesInfo.path, fileName);
                    Files.copy(file.toPath(), tempFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

                    // Names containing a slash are attachments and go to their own map. Only the
                    // remaining names count as import files, and the LinkedHashMap keeps them in
                    // the order of fileNames.
                    if (fileName.contains("/")) { //прикрепления ко вложениям
                        attachmentsFileNames.put(fileName, tempFile.getName());
                    } else {
                        fileNamesMap.put(fileName, tempFile.getName());
                    }
                }
            } catch (Exception e) {
                Handler.writeLog("Ошибка при загрузке файлов импорта", e);
                // On any copy failure the whole import folder is removed, including files copied
                // earlier in this loop.
                ImportUtils.deleteTempFolder(importFolder.toFile());
                throw new SinkerException(4, "ImportFilesUploader-INTERNAL_ERROR");
            }

            // Reached with an empty list or when every name contains a slash; copied attachments
            // go with the folder.
            if (fileNamesMap.isEmpty()) {
                Handler.writeLog("Отсутствуют файлы импорта в папке для обмена");
                ImportUtils.deleteTempFolder(importFolder.toFile());
                throw new SinkerException(4, "Отсутствуют файлы импорта в папке для обмена.");
            }

            long importProcessId = Handler.getNextProcessId();
            ImportFlow importFlowObject = new ImportFlow(importProcessId, importFolder.toString());
            ImportFormat importFormat = ImportFormat.getByString(importFormatStr);

            importFlowObject.setImportFormat(importFormat);
            importFlowObject.setFileNamesMap(fileNamesMap);
            importFlowObject.setAttachmentNamesMap(attachmentsFileNames);
            Handler.setSessionAttribute("$import_flow", importFlowObject);

            Handler.writeLog("Загрузка файлов импорта. " + "[идентификатор_процесса_импорта={" + importProcessId + "}].");
            Handler.writeLog("Загрузка файлов импорта. Конец.");
            return new Response(req.uid, null, "object");

        } catch (SinkerException e) {
            // SinkerExceptions pass through with their own message. Any other failure, such as a
            // malformed body, is logged and becomes one generic error.
            throw e;
        } catch (Exception e) {
            Handler.writeLog("Ошибка при чтении заголовков", e);
            throw new SinkerException(4, "Внутренняя ошибка загрузки файлов импорта");
        }
    }


    static FilesInfo parseFilesInfo(String infoPart) throws SinkerException {
        try {
            return OfflineUtils.parseObject(infoPart, FilesInfo.class);
        } catch (IOException e) {
            throw new SinkerException(4, "Ошибка при загрузку файлов импорта", e);
        }
    }

    static void validateEntriesSize(final String path, List<String> fileNames, long maxFileSize, String errorMessage) throws SinkerException {
        // The running total is checked after each file, so the error comes at the first file that
        // takes it over the limit: with 100 MB, files of 60 MB and 50 MB fail at the second.
        // File.length returns 0 for a missing file, so such a name adds nothing. The limit is
        // passed as a String so MessageFormat prints it without grouping separators.
        long totalSize = 0;
        for (String fileName : fileNames) {
            totalSize += new File(path, fileName).length();
            if (totalSize > maxFileSize) {
                throw new SinkerException(4, MessageFormat.format(errorMessage, String.valueOf(maxFileSize)));
            }
        }
    }

    /**
     * Читает первую строку из запроса с параметрами.
     * Если прочитать заголовок не удалось или размер заголовка больше чем MAX_HEADER_LENGTH,
     * то генерируется исключение SinkerException.
     *
     * @param header строка заголовка
     * @return Map<String, String> пригодную для работы в качестве заголовков
     */
    private Map<String, String> parseHeaders(String header) throws SinkerException {
        Map<String, String> result;

        // Checked before the header is logged or parsed.
        if (header.length() > MAX_HEADER_LENGTH) {
            Handler.writeLog("Превышен максимальный размер заголовка");
            throw new SinkerException(4, "Внутренняя ошибка загрузки файлов импорта");
        }

        try {
            Handler.writeLog(header);
            result = OfflineUtils.parseObject(header, Map.class);
        } catch (IOException e) {
            throw new SinkerException(4, "Ошибка при загрузку файлов импорта", e);
        }
        return result;
    }

    /**
     * Filled from the second part of the request body by OfflineUtils.parseObject. Every entry of
     * fileNames is resolved against path.
     */
    public static class FilesInfo {
        String path;
        List<String> fileNames;
    }
}
