package com.melrinia.sinker;

import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.content.ContentMeta;
import com.melrinia.sinker.content.TypedContent;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.export.ExportUtils;
import com.melrinia.sinker.services.rest.ServiceLogger;
import com.melrinia.sinker.util.AttachChecker;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;

import java.io.File;
import java.io.FileOutputStream;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Пакетное скачивание вложений.
 */
public class AllFileDownload implements RequestHandler {

    /**
     * {@inheritDoc}
     */
    @Override
    public Response invoke(Request request) throws SinkerException {
        // The ID is only checked for being numeric; the parsed value is dropped and the original
        // string is passed on. A missing ENTITY-ID also fails here, because Long.parseLong(null)
        // throws NumberFormatException.
        RequestParam param = request.param;
        String entityId = param.getProperty("ENTITY-ID");
        try {
            Long.parseLong(entityId);
        } catch (NumberFormatException e) {
            throw new SinkerException(4, MessageFormat.format("Некорректный идентификатор документа: {0}", entityId));
        }
        String entityType = param.getProperty("ENTITY-TYPE");
        if (entityType == null) {
            throw new SinkerException(4, "Не задан тип документа");
        }
        IVelnovioDao dao = (IVelnovioDao) param.get("$client_dao");
        Content content;
        // CONTRACT and LOAN_AGREEMENT are loaded as contracts; every other type is loaded as a
        // document. With a null logger, skipped attachments are reported through Handler.writeLog.
        switch (entityType) {
            case "CONTRACT":
            case "LOAN_AGREEMENT":
                content = downloadAllContractAttachments(dao, entityId, entityType, null);
                break;
            default:
                content = downloadAllDocumentAttachments(dao, entityId, entityType, null);
                break;
        }
        return new Response(request.uid, content, "object");
    }

    /**
     * Скачать все вложения документа в zip архиве.
     *
     * @param dao      - DAO-обьект
     * @param docID    - идентификатор документа
     * @param docType  - тип документа
     * @param logger   - логгер
     *
     * @return Content с информацией о скачанном файле
     * @throws SinkerException - при ошибке генерации zip файла
     */
    public Content downloadAllDocumentAttachments(IVelnovioDao dao, String docID, String docType, ServiceLogger logger) throws SinkerException {
        PersistentDocument document = dao.findDocument(docID);
        // The attachment list of a document comes from its "A" attribute.
        String attachData = document.getAttribule("A");
        return downloadAllAttachments(dao, makeFileName(document), ContentConverter.toContentList(attachData), docType, logger);
    }

    /** {@inheritDoc} */
    @Override
    public boolean isReadOnly() {
        return false;
    }

    /**
     * Скачать все вложения договора/кредитного договора в zip архив.
     *
     * @param dao         - DAO-обьект
     * @param contractID  - идентификатор договора
     * @param contractType - тип договора
     * @param logger      - логгер
     *
     * @return Content с информацией о скачанном файле
     * @throws SinkerException - при ошибке загрузки договора или генерации zip файла
     */
    private Content downloadAllContractAttachments(IVelnovioDao dao, String contractID, String contractType, ServiceLogger logger) throws SinkerException {
        try {
            // Any failure, including a SinkerException from building the archive, is rethrown as
            // one SinkerException with code 4 that keeps the cause.
            Map contractContent = dao.loadCurmContract(contractID).toMap();
            return downloadAllAttachments(dao, makeFileName(contractContent), createAttachmentContent(contractContent), contractType, logger);
        } catch (Exception e) {
            throw new SinkerException(4, "Ошибка при скачивании всех прикрепленных файлов", e);
        }
    }

    /**
     * Пакетное скачивание прикрепленных файлов в zip архив.
     *
     * @param dao         - DAO-обьект
     * @param filename    - имя итогового zip-файла
     * @param attachments - список вложений
     * @param documentType - тип документа
     * @param logger      - логгер
     * @return Content с информацией о скачанном файле
     * @throws SinkerException - at error writing to a zip file
     */
    private Content downloadAllAttachments(IVelnovioDao dao, String filename, List<Content> attachments, String documentType, ServiceLogger logger) throws SinkerException {
        Content result = new Content();
        try {
            // Each entry name in a zip must be unique, because ZipOutputStream rejects a duplicate
            // with a ZipException. The set records every name already written.
            Set<String> existingAttachNames = new HashSet<>();
            // The file is not deleted here; the caller finds it through tempFileName and
            // tempFolder.
            File tempFile = File.createTempFile("download", null);
            // The archive is closed, which completes the zip, before the result is filled in.
            try (ZipOutputStream outZip = new ZipOutputStream(new FileOutputStream(tempFile), ExportUtils.getZipCharset())) {
                for (Content attach : attachments) {
                    String attachName = attach.get("NAME");
                    // Only a SinkerException skips a single attachment. Any other exception, such
                    // as a non-numeric SIZE or ID, aborts the whole archive.
                    try { //Добавляем только те вложения, которые проходят валидацию
                        AttachChecker.checkAttach(attachName, Long.valueOf(attach.get("SIZE")), dao);
                        // The name is corrected before deduplication, so uniqueness is checked
                        // against the names actually written.
                        attachName = ExportUtils.correctZipName(attachName);
                        outZip.putNextEntry(new ZipEntry(prepareEntryName(attachName, existingAttachNames)));
                        outZip.write(FileDownload.getAttachmentData(dao, Long.valueOf(attach.get("ID")), documentType));
                        outZip.closeEntry();
                    } catch (SinkerException e) {
                        if (logger == null) {
                            Handler.writeLog(e.getMessage());
                        } else {
                            logger.error(e.getMessage());
                        }
                    }
                }
            }
            result.put("fileName", filename);
            result.put("tempFileName", tempFile.getName());
            result.put("tempFolder", tempFile.getParent());
        } catch (Throwable t) {
            throw new SinkerException(4, "Ошибка при скачивании всех прикрепленных файлов");
        }
        return result;
    }

    /**
     * @param name имя прикрепленного файла
     * @param allReadyExistNames все имена, которые уже записаны в ZIP архив
     * @return Готовое имя для записи в архив
     */
    private static String prepareEntryName(String name, Set<String> allReadyExistNames) {
        //Если нет такого имени, отдаем имя без изменений
        if (allReadyExistNames.add(name)) {
            // Set.add returns true only when the name is new, and it also records the name.
            return name;
        }
        // Номер вставляется перед расширением, а при его отсутствии - в конец имени
        int dotIndex = name.lastIndexOf(".");
        // For "a.txt" the number goes before ".txt"; for "readme" it goes at the end.
        int insertPosition = dotIndex < 0 ? name.length() : dotIndex;
        int increment = 1;
        String newName;
        do { //создаем имена инкрементируя номер файла
            // Numbers are tried from 1 upward: a second "a.txt" becomes "a 1.txt", and if that
            // name is taken it becomes "a 2.txt". Generated names are recorded too, so a later
            // file literally named "a 1.txt" becomes "a 1 1.txt".
            newName = new StringBuilder(name).insert(insertPosition, new StringBuilder(" ").append(increment++).toString()).toString();
        } while (!allReadyExistNames.add(newName));
        return newName;
    }

    /**
     * Сформировать имя файла архива вида "Название документа Nномер_документа дата_документа.zip".
     *
     * @param document документ
     * @return имя файла архива
     */
    private String makeFileName(PersistentDocument document) {
        ContentMeta docDef = ContentConverter.getDocDef(document.getType());
        StringBuilder sb = new StringBuilder(docDef.getDescription());
        TypedContent content = ContentConverter.toTypedContent(document.getType(), document.getContent());
        String value;
        // The number and date are added only when the document definition declares the field and
        // the value is not null. For example, "Desc N15 date.zip", or "Desc.zip" when neither
        // applies.
        if (docDef.hasMetaSectionField("number") && (value = content.getMetaValue("number")) != null) {
            sb.append(" N").append(value);
        }
        if (docDef.hasMetaSectionField("date") && (value = content.getMetaValue("date")) != null) {
            sb.append(" ").append(value);
        }
        sb.append(".zip");
        // Illegal characters are replaced across the whole name, including the description.
        return ExportUtils.replaceIllegalChars(sb.toString());
    }

    /**
     * Сформировать имя файла архива вида "Кредитный договор/Контракт N номер_контракта дата_контракта.zip".
     *
     * @param contractContent договор
     * @return имя файла архива
     */
    private String makeFileName(Map<String, Object> contractContent) {
        // Any type other than LOAN_AGREEMENT, including a missing one, gets the "Контракт" prefix.
        String prefix = "LOAN_AGREEMENT".equals(contractContent.get("type")) ? "Кредитный договор" : "Контракт";
        // String.valueOf turns a missing number or date into the text "null" inside the name.
        String contractNumber = String.valueOf(contractContent.get("contractNum"));
        String contractDate = String.valueOf(contractContent.get("contractDate"));
        return MessageFormat.format("{0} N{1} {2}.zip", prefix, contractNumber, contractDate);
    }

    /**
     * Преобразовать список вложений в Content адаптированный для метода downloadAllAttachments.
     *
     * @param contractContent договор
     * @return адаптированный список вложений
     */
    private List<Content> createAttachmentContent(Map<String, Object> contractContent) {
        List<Content> result = new ArrayList<>();
        // A missing "attachments" list causes a NullPointerException in the loop, which the caller
        // wraps in a SinkerException.
        List<Map<String, Object>> attachments = (List<Map<String, Object>>) contractContent.get("attachments");
        for (Map<String, Object> attachInfo : attachments) {
            Content attach = new Content();
            // Keys are renamed to the NAME, ID and SIZE keys read by downloadAllAttachments. A
            // missing id or len becomes "null", and that later fails Long.valueOf.
            attach.put("NAME", String.valueOf(attachInfo.get("name")));
            attach.put("ID", String.valueOf(attachInfo.get("id")));
            attach.put("SIZE", String.valueOf(attachInfo.get("len")));
            result.add(attach);
        }
        return result;
    }
}
