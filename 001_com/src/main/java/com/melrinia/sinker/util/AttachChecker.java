/*
 * Validates an attachment's name and size against two client settings, which are read through the
 * DAO on every call. The extension test always runs first, even when the size is unknown. The size
 * limit is then applied only when both the setting and the size are present. Failures are reported
 * as SinkerException carrying a message text.
 */
package com.melrinia.sinker.util;

import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.dao.IVelnovioDao;

import java.util.Locale;

/**
 * Проверка вложений по настройкам клиента: наибольший размер файла в байтах
 * (documents.attachments.max_size, пусто или 0 - без ограничения) и запрещенные расширения
 * (documents.attachments.denied_extensions, через ";" или ",").
 */
public final class AttachChecker {

    static final String MAX_SIZE_PROPERTY = "documents.attachments.max_size";
    static final String DENIED_EXTENSIONS_PROPERTY = "documents.attachments.denied_extensions";

    private AttachChecker() {
    }

    public static void checkAttach(String name, Long size, IVelnovioDao dao) throws SinkerException {
        checkAttachExtension(name, dao);
        String maxSize = getProperty(dao, MAX_SIZE_PROPERTY);
        if (StringUtils.isBlank(maxSize) || size == null) {
            return;
        }
        long limit;
        try {
            limit = Long.parseLong(maxSize.trim());
        } catch (NumberFormatException e) {
            // A setting that is not a whole number, such as "10MB", is rejected rather than
            // ignored.
            throw new SinkerException(4, Messages.get("InvalidParam", MAX_SIZE_PROPERTY, maxSize), e);
        }
        // Zero or a negative limit means no limit; a size equal to the limit passes, so a limit of
        // 1024 allows 1024 and rejects 1025.
        if (limit > 0 && size > limit) {
            throw new SinkerException(4, Messages.get("AttachTooLarge", name, String.valueOf(limit)));
        }
    }

    public static void checkAttachExtension(String name, IVelnovioDao dao) throws SinkerException {
        String denied = getProperty(dao, DENIED_EXTENSIONS_PROPERTY);
        if (StringUtils.isBlank(denied) || name == null) {
            return;
        }
        int dot = name.lastIndexOf('.');
        // Only the text after the last dot counts, lower-cased: "a.tar.GZ" gives "gz", and a name
        // without a dot gives "", which never matches because empty entries are skipped.
        String extension = dot < 0 ? "" : name.substring(dot + 1).toLowerCase(Locale.ROOT);
        for (String item : denied.split("[;,]")) {
            String deniedExtension = item.trim().toLowerCase(Locale.ROOT);
            // Entries may be written with or without a leading dot, so both ".PDF" and "pdf" block
            // "report.pdf".
            if (deniedExtension.startsWith(".")) {
                deniedExtension = deniedExtension.substring(1);
            }
            if (!deniedExtension.isEmpty() && deniedExtension.equals(extension)) {
                throw new SinkerException(4, Messages.get("AttachExtensionNotAllowed", name));
            }
        }
    }

    private static String getProperty(IVelnovioDao dao, String name) throws SinkerException {
        try {
            return dao.getClientProperty(name);
        } catch (Exception e) {
            throw new SinkerException(4, Messages.get("ClientInfoNotFound"), e);
        }
    }
}
