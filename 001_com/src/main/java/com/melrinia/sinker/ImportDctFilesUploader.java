/*
 * Uploads import files exactly as the parent handler does, then sets the $import_dict session flag
 * so ImportDocuments imports the uploaded flow as dictionaries.
 */
package com.melrinia.sinker;

import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.Response;

/**
 * Загрузка файлов импорта справочников: как IMPORT_UPLOAD, поток импорта отмечается как импорт
 * справочников ($import_dict), и IMPORT_DOCUMENTS загружает записи в справочник.
 */
public class ImportDctFilesUploader extends ImportFilesUploader {

    @Override
    public Response invoke(Request req) throws SinkerException {
        Response response = super.invoke(req);
        // Set only after a successful upload; if super.invoke throws, the flag is left unset.
        Handler.setSessionAttribute("$import_dict", Boolean.TRUE);
        return response;
    }
}
