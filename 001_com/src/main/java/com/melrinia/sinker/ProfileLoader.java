/*
 * Handles the profile read request. loadProfile is the hook that fetches the stored Profile, here
 * from the "$client_dao" DAO. invoke parses the profile's JSON text into a Map and returns it as
 * an object response. OfflineProfileLoader replaces only the hook.
 */
package com.melrinia.sinker;

import com.melrinia.sinker.core.Profile;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;

import java.io.IOException;
import java.util.Map;

/**
 * Профиль (настройки страницы) клиента из его базы (LOAD_PROFILE): JSON-объект вида {"profile": {...}}.
 * Профиля еще нет - создается пустой.
 */
public class ProfileLoader implements RequestHandler {

    @Override
    public Response invoke(Request request) throws SinkerException {
        Profile profile = loadProfile(request.param);
        try {
            // The content is parsed rather than passed through as text, so stored text that cannot
            // be read as a Map ends in the IOException branch.
            return new Response(request.uid, OfflineUtils.parseObject(profile.getContent(), Map.class), "object");
        } catch (IOException e) {
            Handler.writeLog("ProfileLoader: " + Messages.get("CanNotLoadProfile"), e);
            throw new SinkerException(4, Messages.get("CanNotLoadProfile"), e);
        }
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    protected Profile loadProfile(RequestParam param) throws SinkerException {
        IVelnovioDao clientDao = (IVelnovioDao) param.get("$client_dao");
        if (clientDao == null)
            throw new SinkerException(4, Messages.get("ClientDbNotMounted"));
        return clientDao.loadExistsClientProfile();
    }
}
