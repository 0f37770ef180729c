/*
 * Looks up an account in the client database and returns its last closed operating day.
 */
package com.melrinia.sinker.util;

import __.px;

import com.melrinia.sinker.Handler;
import com.melrinia.sinker.core.AccountInfo;
import com.melrinia.sinker.dao.DaoFactory;
import com.melrinia.sinker.dao.IVelnovioDao;

import java.util.Date;

/**
 * Сведения о счетах клиента из подключенной БД клиента.
 */
public final class AccountUtils {

    private AccountUtils() {
    }

    /**
     * @return дата последнего закрытого операционного дня по счету или null, если она не пришла из банка
     */
    public static Date getLastClosedOperDate(int accountId) throws px {
        // A DAO is created on every call for the database that Handler reports at that moment;
        // nothing is cached between calls.
        IVelnovioDao dao = (IVelnovioDao) DaoFactory.createDao(IVelnovioDao.class, Handler.getClientDatabase());
        AccountInfo account = dao.findAccount(accountId);
        // Null both when no account has this id and when the stored field is null.
        return account == null ? null : account.zzzlastClosedOperDate;
    }
}
