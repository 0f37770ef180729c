/*
 * Fetches the key certificate text from the bank and writes it as Cp1251 into a temporary gzip
 * file. It then describes that file with an export response, so the user saves it the same way as
 * export results.
 */
package com.melrinia.sinker.services.impl.remote.export;

import com.melrinia.pc_banking.security.AppStore;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.export.ExportDocumentUtils;
import com.melrinia.sinker.services.impl.export.model.ExportResponse;
import com.melrinia.sinker.services.impl.remote.RemoteHelper;
import com.melrinia.sinker.transport.ServerRequest;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.Properties;
import java.util.zip.GZIPOutputStream;

/**
 * Получает у банка текст сертификата ключа и кладет его во временный gzip-файл для сохранения
 * пользователем (как результаты экспорта).
 */
public class ExportKeyCertificateHelper {

    /**
     * The remote call comes first, so a server error stops the method before any temporary file is
     * created.
     */
    public ExportResponse exportKeyCertificate(ExportKeyCertificateRequest request) throws SinkerException {
        Properties param = new Properties();
        // KEY_ID is sent only for a non-empty id. Without it the request carries no parameters.
        if (request.getKeyId() != null && !request.getKeyId().isEmpty()) {
            param.setProperty("KEY_ID", request.getKeyId());
        }
        Object data = new RemoteHelper().delegate(new ServerRequest("EXPORT_KEY_CERTIFICATE", param));
        File file = AppStore.currentAppStore().createTempGzipFile();
        try (OutputStream out = new GZIPOutputStream(new FileOutputStream(file))) {
            // String.valueOf turns a null reply into the text "null". The file is closed by
            // try-with-resources, which also finishes the gzip trailer.
            out.write(String.valueOf(data).getBytes(Charset.forName("Cp1251")));
        } catch (IOException e) {
            // Write failures become code 4 with the cause attached. The created file is not
            // removed here.
            throw new SinkerException(4, "Не удалось сохранить сертификат ключа", e);
        }
        // A key id of 123 gives the suggested name certificate_123; a null or empty id gives
        // certificate.
        String keyId = request.getKeyId() == null || request.getKeyId().isEmpty() ? "" : "_" + request.getKeyId();
        return ExportDocumentUtils.makeExportResponse("txt", file.getName(), "certificate" + keyId, false);
    }
}
