/*
 * Reuses ProfileLoader's invoke, which turns the stored profile text into the response object, and
 * changes only where the profile comes from: the DAO under "$ibank_dao" instead of the client
 * database.
 */
package com.melrinia.sinker;

import __.px;

import com.melrinia.sinker.core.Profile;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.RequestParam;

/**
 * Общий профиль программы из iBank.odb (LOAD_OFFLINE_PROFILE): настройки, не зависящие от клиента.
 */
public class OfflineProfileLoader extends ProfileLoader {

    @Override
    protected Profile loadProfile(RequestParam param) throws SinkerException {
        try {
            return ((IVelnovioDao) param.get("$ibank_dao")).loadExistsCommonProfile();
        } catch (px e) {
            // A px failure is logged and then rethrown as code 4 with the same message text.
            Handler.writeLog("OfflineProfileLoader: " + Messages.get("CanNotLoadProfile"), e);
            throw new SinkerException(4, Messages.get("CanNotLoadProfile"), e);
        }
    }
}
