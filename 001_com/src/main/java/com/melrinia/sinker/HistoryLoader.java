/*
 * Serves a read-only request for a document's formatted history. It checks that the content type
 * and document ID are present and that the content type is a known document type, then loads the
 * document through the request's DAO. It reads the history attribute and returns it formatted
 * under the key "history". Before formatting, maskHistory parses the raw history and rewrites the
 * record list, hiding some approval and signing steps and showing suspect states as ready.
 */
package com.melrinia.sinker;

import com.melrinia.ibank.print.document.data.InfHistory;
import com.melrinia.ibank.print.document.data.InfHistoryRecord;
import com.melrinia.ibank.print.document.data.InfStatus;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.document.ActionType;
import com.melrinia.sinker.core.document.Status;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.export.data.HistoryParser;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Класс предназначен для загрузки истории документа
 */
public class HistoryLoader implements RequestHandler {
    @Override
    public boolean isReadOnly() {
        return true;
    }

    @Override
    public Response invoke(Request req) throws SinkerException {
        RequestParam param = req.param;

        // Получение dao, для взаимодействия с БД
        IVelnovioDao dao = (IVelnovioDao) param.get("$client_dao");

        // Проверка параметров запроса
        String contentType = param.getProperty("Content-Type");
        if (null == contentType) {
            throw new SinkerException(4,
                    Messages.get("ParamNotFound", "Content-Type"));
        }
        String docId = param.getProperty("ID");
        if (null == docId) {
            throw new SinkerException(4,
                    Messages.get("ParamNotFound", "ID"));
        }
        //Все ли ок с типом документа
        if (Handler.getDocDefenition(contentType) == null) {
            throw new SinkerException(4,
                    Messages.get("UnknownDocumentType", contentType));
        }

        PersistentDocument doc = dao.findDocument(docId);
        String strHistory = doc.getAttribule("H");
        Map<String, Object> dataMap = new HashMap<>();

        // A document without the history attribute yields an empty string rather than a formatted
        // empty history.
        dataMap.put("history", (strHistory == null) ? "" :
                HistoryParser.formatHistory(new InfHistory(maskHistory(strHistory))));

        return new Response(req.uid, dataMap, "object");
    }

    /**
     * Скрываем действие "Подписание документа" для READY + перекраска состояния для SUSPECT
     *
     * @param strHistory - строка истории
     */
    public List<InfHistoryRecord> maskHistory(String strHistory) {
        // Holds the state code of the previous record seen, including records that are later
        // dropped. It starts at -1, so the first record never counts as following a READY or
        // SUSPECT state.
        int i = -1;
        InfHistoryRecord infHistoryRecord;
        List<InfHistoryRecord> infHistoryRecordArr = new ArrayList<>();

        //пробигаемся по всем записям истории
        for (InfHistoryRecord infHistoryRecTmp : HistoryParser.parseHistory(strHistory).getRecordList()) {
            infHistoryRecord = infHistoryRecTmp;
            // An approval is dropped when the preceding record's state was READY or SUSPECT, but
            // its own state still becomes the previous state. Take a READY record followed by two
            // approvals: the first approval is dropped, and so is the second if the first one's
            // state was READY or SUSPECT.
            if (infHistoryRecord.getActionCode() == ActionType.APPROVE_DOCUMENT.getType()) {
                if (i == Status.READY.intValue() || i == Status.SUSPECT.intValue()) {
                    i = infHistoryRecord.getStateCode().intValue();
                    continue;
                }
            }

            // The original state is recorded before the repaint, so a repainted record still
            // counts as SUSPECT for the next approval check.
            i = infHistoryRecord.getStateCode().intValue();
            //перекрашиваем запись в READY
            if (infHistoryRecord.getStateCode() == InfStatus.ST_SUSPECT) {
                // The copy keeps every field except the state, which becomes ST_READY, and the
                // sixth constructor argument, which becomes null.
                infHistoryRecord = new InfHistoryRecord(
                        infHistoryRecord.getSignLevel(),
                        infHistoryRecord.getSubjectType(),
                        infHistoryRecord.getKeyId(),
                        infHistoryRecord.getActionTime(),
                        InfStatus.ST_READY,
                        null,
                        infHistoryRecord.getSubjectName(),
                        infHistoryRecord.getSubjectPosition(),
                        infHistoryRecord.getActionCode(),
                        infHistoryRecord.getSubjectLogin(),
                        infHistoryRecord.getSimpleSignInfo()
                );
            }
            // These records are removed only after their state has been recorded, so they still
            // decide whether a following approval is hidden.
            if (infHistoryRecord.getActionCode() == ActionType.SIGN_WITH_VISUALIZATION.getType()) {
                continue;
            }
            infHistoryRecordArr.add(infHistoryRecord);
        }

        return infHistoryRecordArr;
    }
}
