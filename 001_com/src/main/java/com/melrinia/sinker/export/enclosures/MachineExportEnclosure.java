/*
 * Builds one ZIP archive from stored documents. EnclosureExportEngine renders each document into
 * an in-memory buffer, which is copied into the document's own text entry. The operator key
 * certificates the engine reports are then added as XML entries. The archive goes to a temporary
 * file that is registered with Handler under a new process id. That id is returned with the
 * per-document and per-certificate results, and invoke wraps them as an object response.
 */
package com.melrinia.sinker.export.enclosures;

import com.melrinia.sinker.Handler;
import com.melrinia.sinker.RequestHandler;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.content.TypedContent;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.export.ExportDocumentUtils;
import com.melrinia.sinker.export.ExportUtils;
import com.melrinia.sinker.services.impl.export.model.MachineExportEnclosuresResponse;
import com.melrinia.sinker.util.KeyCertificateUtils;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.Response;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class MachineExportEnclosure implements RequestHandler {

    @Override
    public Response invoke(Request request) throws SinkerException {
        // The client DAO arrives through the request parameters, and request.data is expected to
        // be a list of maps whose ID values are the document ids to export.
        IVelnovioDao clientDao = (IVelnovioDao) request.param.get("$client_dao");

        @SuppressWarnings("unchecked")
        List<Map<String, String>> docs = (List<Map<String, String>>) request.data;
        List<String> docIdList = docs.stream().map(doc -> doc.get("ID")).collect(Collectors.toList());

        MachineExportEnclosuresResponse exportResponse = this.doExport(clientDao, docIdList);

        Map<String, Object> data = new HashMap<>();
        data.put("DOCS", exportResponse.getDocs());
        data.put("FILE_ID", exportResponse.getFileId());

        return new Response(request.uid, data, "object");
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    public MachineExportEnclosuresResponse doExport(IVelnovioDao dao, List<String> docIdList) throws SinkerException {
        File tempFile = null;
        // One buffer is reused for every document and reset before each engine call, so each entry
        // receives only that document's bytes.
        try (ByteArrayOutputStream captureOutputStream = new ByteArrayOutputStream()){
            // Certificate ids are collected in a set, so a certificate shared by several documents
            // is written to the archive once.
            Set<String> certIdSet = new HashSet<>();
            Map<String, String> resultMap = new HashMap<>();
            tempFile = ExportUtils.createTempExportFile();
            Map<String, String> exportedCerts;
            try (ZipOutputStream outputStream = new ZipOutputStream(new FileOutputStream(tempFile), StandardCharsets.UTF_8)) {
                EnclosureExportEngine engine = new EnclosureExportEngine();
                Set<String> entryNames = new HashSet<>();
                for (String docId : docIdList) {
                    // A failure while loading, converting or exporting any document aborts the
                    // whole export, so resultMap only ever records OK values.
                    PersistentDocument doc = dao.findDocument(docId);
                    TypedContent content = ContentConverter.toTypedContent(doc.getType(), doc.getContent());
                    String fileName = makeEnclosureFileName(content);
                    captureOutputStream.reset();
                    List<String> certIds = engine.export(doc, captureOutputStream);
                    certIdSet.addAll(certIds);
                    resultMap.put(docId, "OK");

                    // The shared entryNames set is passed to prepareEntryName so it can take into
                    // account the names already used by earlier documents in this archive.
                    String entryName = ExportDocumentUtils.prepareEntryName(fileName, entryNames);
                    outputStream.putNextEntry(new ZipEntry(entryName));
                    outputStream.write(captureOutputStream.toByteArray());
                    outputStream.closeEntry();
                }
                // Certificates are written after all documents, while the ZIP stream is still
                // open.
                exportedCerts = this.exportCerts(certIdSet, outputStream);
            }
            // Registration happens only after try-with-resources has closed the ZIP, so the file
            // handed out already has its central directory written.
            String uuid = String.valueOf(Handler.getNextProcessId());
            Handler.addExportFile(uuid, tempFile.getPath());
            return new MachineExportEnclosuresResponse(resultMap, exportedCerts, uuid);
        } catch (Exception ex) {
            // On any failure the partly written temporary file is removed, and the error is
            // rethrown as a SinkerException with code 4.
            if (tempFile != null) {
                tempFile.delete();
            }
            throw new SinkerException(4, "Ошибка при экспорте приложения к валютной выписке", ex);
        }
    }

    private Map<String, String> exportCerts(Set<String> certIdSet, ZipOutputStream zos) {
        Map<String, String> resultMap = new HashMap<>();
        // Each certificate is handled on its own. An exception stores its localized message as
        // that id's result instead of stopping the export, and null content leaves neither an
        // entry nor a result.
        for (String certId : certIdSet) {
            try {
                String certContent = KeyCertificateUtils.getPublicOperatorKeyCertificate(String.valueOf(certId));
                if (certContent != null) {
                    zos.putNextEntry(new ZipEntry(certId + ".xml"));
                    zos.write(certContent.getBytes());
                    zos.closeEntry();
                    resultMap.put(certId, "OK");
                }
            } catch (Exception ex) {
                resultMap.put(certId, ex.getLocalizedMessage());
            }
        }
        return resultMap;
    }

    /**
     * The name is built from account, operation date, amount and currency. For example, account
     * 123, date 04.12.2026, amount 100 and currency RUB give "... счету 123 от 04.12.2026 сумма 100.00 RUB.txt".
     */
    private String makeEnclosureFileName(TypedContent origin) {
        // A BigDecimal amount is printed with toPlainString, so MessageFormat applies no locale
        // number formatting: 1234.50 stays 1234.50 instead of becoming 1,234.5 in an English
        // locale.
        Object amount = origin.get("AMOUNT");
        return MessageFormat.format("Приложение к выписке по счету {0} от {1,date,dd.MM.yyyy} сумма {2} {3}.txt",
                origin.get("ACCOUNT"), origin.get("OPER_DATE"),
                amount instanceof BigDecimal ? ((BigDecimal) amount).toPlainString() : amount, origin.get("AMOUNT_CURRENCY"));
    }
}
