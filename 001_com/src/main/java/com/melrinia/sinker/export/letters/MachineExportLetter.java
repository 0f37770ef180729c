/*
 * Writes several letters into one ZIP archive in a temporary file. For each document id it opens
 * an entry, lets LetterExportEngine write the letter into it and closes it. It then adds each
 * attachment under a folder named after the letter file. Once the archive is closed, the file is
 * registered with Handler under a new process id and returned with an OK result per document.
 */
package com.melrinia.sinker.export.letters;

import com.melrinia.ibank.print.ExporterType;
import com.melrinia.sinker.DocumentHandler;
import com.melrinia.sinker.Handler;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.export.ExportUtils;
import com.melrinia.sinker.services.impl.export.model.MachineExportLettersResponse;
import com.melrinia.sinker.util.AttachChecker;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class MachineExportLetter {
    public MachineExportLettersResponse doExport(IVelnovioDao clientDao, IVelnovioDao ibankDao, List<Long> docIdList) throws SinkerException {
        File tempFile = null;
        try {
            Map<String, String> resultMap = new HashMap<>();
            tempFile = ExportUtils.createTempExportFile();
            try (ZipOutputStream outputStream = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(tempFile)),
                    StandardCharsets.UTF_8);) {
                // Passing the same id twice produces a duplicate entry name, which ZipOutputStream
                // rejects, so the export fails.
                for (Long docId : docIdList) {
                    String fileName = this.makeFileName(docId);
                    // The prefix is the file name without the extension that makeFileName appends;
                    // for document 42 it is the date part followed by _42.
                    String attachFilePrefix = fileName.substring(0, fileName.lastIndexOf("."));
                    outputStream.putNextEntry(new ZipEntry(fileName));
                    List<Map<String, String>> attachFiles = new LetterExportEngine(ibankDao, clientDao, docId).export(attachFilePrefix, outputStream);
                    outputStream.closeEntry();

                    if (attachFiles != null) {
                        for (Map<String, String> attachFile : attachFiles) {
                            String attachName = attachFile.get("attachName");
                            // Each attachment name goes through AttachChecker before its bytes are
                            // loaded. An exception here, like any other in the loop, fails the
                            // whole export and deletes the temporary file.
                            AttachChecker.checkAttachExtension(attachName, clientDao);

                            outputStream.putNextEntry(new ZipEntry(attachFilePrefix + "/" + attachName));
                            outputStream.write(
                                    DocumentHandler.loadRawAttach(clientDao, Long.valueOf(attachFile.get("attachId")))
                            );
                            outputStream.closeEntry();
                        }
                    }

                    resultMap.put(docId.toString(), "OK");
                }
            }
            String uuid = String.valueOf(Handler.getNextProcessId());
            Handler.addExportFile(uuid, tempFile.getPath());
            return new MachineExportLettersResponse(resultMap, uuid);
        } catch (Exception ex) {
            if (tempFile != null) {
                tempFile.delete();
            }
            throw new SinkerException(4, "Ошибка при экспорте письма", ex);
        }
    }

    private String makeFileName(Long docId) {
        // A new SimpleDateFormat is made per call from the current moment, so letters exported
        // together differ in name only through the document id.
        DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_");
        return dateFormat.format(new Date()) + docId +
                "." + ExporterType.IBANK2.getFileExtension();
    }
}
