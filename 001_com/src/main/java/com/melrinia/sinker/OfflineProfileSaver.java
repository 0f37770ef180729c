/*
 * Supplies ProfileSaver's two hooks so that its inherited invoke validates the data and then
 * loads, overwrites and stores the program-wide profile held by the "$ibank_dao" DAO instead of
 * the client profile.
 */
package com.melrinia.sinker;

import __.px;

import com.melrinia.sinker.core.Profile;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.web.protocol.RequestParam;

/**
 * Сохранение общего профиля программы в iBank.odb (STORE_OFFLINE_PROFILE).
 */
public class OfflineProfileSaver extends ProfileSaver {

    @Override
    protected IVelnovioDao getDao(RequestParam param) {
        return (IVelnovioDao) param.get("$ibank_dao");
    }

    @Override
    protected Profile loadProfile(IVelnovioDao dao) throws px {
        return dao.loadExistsCommonProfile();
    }
}
