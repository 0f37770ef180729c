/*
 * Runs the import of the file set that an earlier upload stored in the $import_flow session
 * attribute. It builds an OfflineImportProcessor over the main and client DAOs. Dictionary import
 * is chosen when REF_NAME is given or the $import_dict flag is set, and document import otherwise.
 * Both session attributes are cleared whether the import succeeds or throws, so each upload is
 * imported at most once, and a retry needs a new upload.
 */
package com.melrinia.sinker;

import com.melrinia.imp.core.objects.ImportFlow;
import com.melrinia.imp.core.objects.ImportResult;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.imp.OfflineImportProcessor;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;

import java.util.List;

/**
 * Импорт файлов, загруженных IMPORT_UPLOAD / IMPORT_UPLOAD_DICT (атрибут сессии $import_flow).
 * Параметры: DOC_TYPE - тип документов, выбранный клиентом; SYNC - "true" для режима синхронизации;
 * REF_NAME - справочник, в который загружаются записи (для файлов справочников).
 */
public class ImportDocuments implements RequestHandler {

    @Override
    public boolean isReadOnly() {
        return false;
    }

    @Override
    public Response invoke(Request req) throws SinkerException {
        ImportFlow flow = (ImportFlow) Handler.getSessionAttribute("$import_flow");
        if (flow == null) {
            throw new SinkerException(4, "Импорт: файлы импорта не загружены.");
        }
        RequestParam param = req.param;
        OfflineImportProcessor processor = new OfflineImportProcessor((IVelnovioDao) param.get("$ibank_dao"),
                (IVelnovioDao) param.get("$client_dao"));
        Handler.writeLog("Импорт. Начало. [идентификатор_процесса_импорта=" + flow.getSessionId() + "]");
        try {
            String refName = param.getProperty("REF_NAME");
            // REF_NAME may be null in dictionary mode when only the flag selected it. In document
            // mode, sync is on only when SYNC is exactly "true".
            List<ImportResult> results = refName != null || Boolean.TRUE.equals(Handler.getSessionAttribute("$import_dict"))
                    ? processor.importDictionaries(flow, refName)
                    : processor.importDocuments(flow, param.getProperty("DOC_TYPE"), "true".equals(param.getProperty("SYNC")));
            Handler.writeLog("Импорт. Конец. [обработано=" + results.size() + "]");
            return new Response(req.uid, results, "list");
        } finally {
            Handler.removeSessionAttribute("$import_flow");
            Handler.removeSessionAttribute("$import_dict");
        }
    }
}
