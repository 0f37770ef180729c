/*
 * Deletes one record of a client-schema reference. invoke takes the reference name from the second
 * part of TID and the record oid from ID, or else from TID's third part, and passes them with the
 * client DAO to deleteTopic. deleteTopic checks in order that the reference is known, that it is
 * stored in the client schema, that the client DAO is present, that the oid parses and that the
 * stored object belongs to the reference's class, and only then deletes it.
 */
package com.melrinia.sinker;

import __.px;

import com.melrinia.sinker.core.AbstractRef;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.thesaurus.RefInformator;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.util.StringUtils;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;

/**
 * Удаление записи справочника клиента (DEL_TOPIC). Параметр TID -
 * "&lt;схема&gt;.&lt;справочник&gt;.&lt;oid записи&gt;" (или "&lt;схема&gt;.&lt;справочник&gt;" и ID - oid записи).
 */
public class ReferenceItemRemover implements RequestHandler {

    @Override
    public Response invoke(Request request) throws SinkerException {
        RequestParam param = request.param;
        String tid = param.getProperty("TID");
        String topicId = param.getProperty("ID");
        // TID is split into at most three parts, so "1.currency.57" gives reference "currency"; a
        // TID with no dot leaves refName null and is rejected as a missing TID.
        String refName = tid != null && tid.split("\\.", 3).length > 1 ? tid.split("\\.", 3)[1] : null;
        // An explicit ID wins; the third TID part is used only when ID is absent.
        if (topicId == null && tid != null && tid.split("\\.", 3).length == 3)
            topicId = tid.split("\\.", 3)[2];
        if (refName == null || StringUtils.isBlank(topicId))
            throw new SinkerException(4, Messages.get("ParamNotFound", "TID"));
        deleteTopic((IVelnovioDao) param.get("$client_dao"), refName, topicId);
        // The deleted id is echoed back as the response object.
        return new Response(request.uid, topicId, "object");
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    /**
     * Удаляет запись справочника базы клиента по ее oid; справочник должен храниться в базе
     * клиента, а запись - принадлежать ему.
     */
    public void deleteTopic(IVelnovioDao clientDao, String refName, String topicId) throws SinkerException {
        Class<? extends AbstractRef> refClass = ReferenceContentsLoader.getRefClass(refName);
        if (!RefInformator.REF_INFORMATOR.isClientSchema(refName))
            throw new SinkerException(4, Messages.get("RefNotEditable", refName));
        if (clientDao == null)
            throw new SinkerException(4, Messages.get("ClientDbNotMounted"));
        long oid;
        try {
            oid = Long.parseLong(topicId.trim());
        } catch (RuntimeException e) {
            throw new SinkerException(4, Messages.get("TopicNotFound", topicId), e);
        }
        try {
            // Loading first and checking the class refuses an oid that is missing or that belongs
            // to another class, so this reference cannot delete records of another one.
            if (!refClass.isInstance(clientDao.load(oid)))
                throw new SinkerException(4, Messages.get("TopicNotFound", topicId));
            clientDao.deleteOrm(oid);
        } catch (px e) {
            Handler.writeLog("ReferenceItemRemover: " + Messages.get("CanNotDeleteRefTopic"), e);
            throw new SinkerException(4, Messages.get("CanNotDeleteRefTopic"), e);
        }
    }
}
