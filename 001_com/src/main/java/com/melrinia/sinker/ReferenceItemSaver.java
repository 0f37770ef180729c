/*
 * invoke validates TID and data, splits TID into the reference name and an optional oid, and calls
 * saveTopic on the client DAO. saveTopic resolves the reference class and refuses references
 * outside the client schema. It then loads the existing record or creates a new one and copies the
 * field values in through RefInformator. Finally it checks required fields on the result, marks
 * the record as waiting and writes it with updateOrm.
 */
package com.melrinia.sinker;

import __.px;

import com.melrinia.sinker.content.ContentField;
import com.melrinia.sinker.content.ContentMeta;
import com.melrinia.sinker.core.AbstractRef;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.thesaurus.RefInformator;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.util.StringUtils;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;

import java.util.Map;

/**
 * Сохранение записи справочника клиента (SAVE_TOPIC). Параметр TID -
 * "&lt;схема&gt;.&lt;справочник&gt;[.&lt;oid записи&gt;]" (без oid - новая запись), data - значения полей
 * по онлайн-имени, имени или номеру поля. Ответ - oid сохраненной записи.
 */
public class ReferenceItemSaver implements RequestHandler {

    @Override
    @SuppressWarnings("unchecked")
    public Response invoke(Request request) throws SinkerException {
        RequestParam param = request.param;
        String tid = param.getProperty("TID");
        // A TID without a dot has no reference-name part and is treated as missing.
        if (StringUtils.isBlank(tid) || tid.indexOf('.') < 0)
            throw new SinkerException(4, Messages.get("ParamNotFound", "TID"));
        // data must already be a map; a JSON string is rejected here.
        if (!(request.data instanceof Map))
            throw new SinkerException(4, Messages.get("DataNotFound"));
        String[] parts = tid.split("\\.", 3);
        // Example: "1.currency" gives refName "currency" and no topicId, so a new record;
        // "1.currency.1003" edits record 1003. The schema part is ignored.
        String topicId = parts.length > 2 ? parts[2] : null;
        String id = saveTopic((IVelnovioDao) param.get("$client_dao"), parts[1], topicId,
                (Map<String, String>) request.data);
        return new Response(request.uid, id, "object");
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    /**
     * Сохраняет запись справочника, хранящегося в базе клиента: новую (topicId пуст) или
     * существующую с oid topicId. Сохраненная запись ждет подтверждения банка.
     *
     * @return oid записи
     */
    public String saveTopic(IVelnovioDao clientDao, String refName, String topicId, Map<String, String> content)
            throws SinkerException {
        Class<? extends AbstractRef> refClass = ReferenceContentsLoader.getRefClass(refName);
        // getRefClass runs first, so an unknown name fails with UnknownRefernceType before this
        // editability check.
        if (!RefInformator.REF_INFORMATOR.isClientSchema(refName))
            throw new SinkerException(4, Messages.get("RefNotEditable", refName));
        if (clientDao == null)
            throw new SinkerException(4, Messages.get("ClientDbNotMounted"));
        if (content == null)
            throw new SinkerException(4, Messages.get("DataNotFound"));
        try {
            AbstractRef ref;
            if (StringUtils.isBlank(topicId)) {
                ref = RefInformator.REF_INFORMATOR.createRef(refName);
            } else {
                Object o = clientDao.load(ReferenceContentsLoader.parseId(refName, topicId));
                // A missing oid, or one holding another class, gives RefTopicNotFound; this
                // SinkerException passes the px clause untouched.
                if (!refClass.isInstance(o))
                    throw new SinkerException(4, Messages.get("RefTopicNotFound", refName, topicId));
                ref = (AbstractRef) o;
            }
            ContentMeta meta = RefInformator.REF_INFORMATOR.getRefMeta(refName);
            try {
                RefInformator.REF_INFORMATOR.fromContent(ref, content);
            } catch (IllegalArgumentException | ArithmeticException e) {
                // Conversion errors from the field values become RefFieldInvalid, carrying the
                // reference name and the converter's message.
                throw new SinkerException(4, Messages.get("RefFieldInvalid", refName, e.getMessage()), e);
            }
            // Required fields are checked on the record after conversion, not on the incoming map,
            // so a field already filled in an edited record need not be sent again. The false
            // third argument keys the map by field number, which is what checkRequired looks up.
            checkRequired(meta, RefInformator.REF_INFORMATOR.toContent(false, ref, false));
            ref.setWaitCommit(true);
            // The wait flag is set before updateOrm so the stored copy carries it.
            clientDao.updateOrm(ref);
            return String.valueOf(ref.oid);
        } catch (px e) {
            Handler.writeLog("ReferenceItemSaver: " + Messages.get("CanNotSaveRefTopic", refName), e);
            throw new SinkerException(4, Messages.get("CanNotSaveRefTopic", refName), e);
        }
    }

    private static void checkRequired(ContentMeta meta, Map<String, String> values) throws SinkerException {
        // List fields and excluded fields are never required here. Blank text counts as missing,
        // and the message names the field by its description, or by its name when there is none.
        for (ContentField field : meta.getFields()) {
            if (field.isRequired() && !field.isListField() && !field.isExclude()
                    && StringUtils.isBlank(values.get(String.valueOf(field.getId()))))
                throw new SinkerException(4, Messages.get("RefFieldRequired",
                        field.getDescription() != null ? field.getDescription() : field.getName()));
        }
    }
}
