/*
 * Handles the profile store request as a fixed sequence. toJson checks or builds the JSON text,
 * getDao picks the database, loadProfile fetches the existing Profile, and its content is replaced
 * and written back with updateOrm. OfflineProfileSaver overrides the two protected hooks to work
 * on the program-wide profile instead.
 */
package com.melrinia.sinker;

import __.px;

import com.melrinia.sinker.core.Profile;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;

import java.io.IOException;
import java.util.Map;

/**
 * Сохранение профиля клиента (STORE_PROFILE). data - профиль: объект или его JSON-текст.
 */
public class ProfileSaver implements RequestHandler {

    @Override
    public Response invoke(Request request) throws SinkerException {
        // The data is checked before the DAO is looked up, so bad data is rejected even when no
        // database is mounted.
        String content = toJson(request.data);
        IVelnovioDao dao = getDao(request.param);
        try {
            Profile profile = loadProfile(dao);
            profile.setContent(content);
            dao.updateOrm(profile);
        } catch (px e) {
            Handler.writeLog("ProfileSaver: " + Messages.get("CanNotStoreProfile"), e);
            throw new SinkerException(4, Messages.get("CanNotStoreProfile"), e);
        }
        // The response is always the literal "OK"; every failure leaves as a SinkerException.
        return new Response(request.uid, "OK", "object");
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    protected IVelnovioDao getDao(RequestParam param) throws SinkerException {
        IVelnovioDao clientDao = (IVelnovioDao) param.get("$client_dao");
        if (clientDao == null)
            throw new SinkerException(4, Messages.get("ClientDbNotMounted"));
        return clientDao;
    }

    protected Profile loadProfile(IVelnovioDao dao) throws SinkerException, px {
        return dao.loadExistsClientProfile();
    }

    /**
     * Профиль текстом JSON; текст должен быть JSON-объектом.
     */
    private static String toJson(Object data) throws SinkerException {
        if (data == null)
            throw new SinkerException(4, Messages.get("DataNotFound"));
        // Any non-string object, such as a Map already parsed from the request, is serialized with
        // the shared Gson without further checks.
        if (!(data instanceof String))
            return OfflineUtils.formatToJson(data);
        try {
            // Example: the text "null" parses to null and gives DataNotFound, while "[1]" cannot
            // be read as a Map and gives InvalidProfile.
            if (OfflineUtils.parseObject((String) data, Map.class) == null)
                throw new SinkerException(4, Messages.get("DataNotFound"));
        } catch (IOException e) {
            throw new SinkerException(4, Messages.get("InvalidProfile"), e);
        }
        // A valid string is stored exactly as sent, not reformatted.
        return (String) data;
    }
}
