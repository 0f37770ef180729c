/*
 * Removes one position from the content array of every stored RcptChargeAccountsInfo record in the
 * iBank.odb database, with the position chosen by a subclass through getDropFieldIndex. doWork
 * opens the database and returns AR_CANCEL when the schema is missing. Otherwise it rewrites and
 * saves each record long enough to hold that position, and it closes the database on every exit
 * path.
 */
package com.melrinia.sinker.update.exec;

import __.Database;

import com.melrinia.sinker.core.RcptChargeAccountsInfo;
import com.melrinia.sinker.dao.DaoFactory;
import com.melrinia.sinker.dao.DatabaseManager;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.thesaurus.RefInformator;
import com.melrinia.sinker.update.action.ActionContext;
import com.melrinia.sinker.update.action.ActionFlow;
import com.melrinia.sinker.update.action.ActionResult;
import com.melrinia.sinker.update.action.ActionResultState;
import com.melrinia.sinker.update.action.IAction;
import com.melrinia.sinker.util.ArrayUtils;
import com.melrinia.util.log.TraceLog;

import java.util.List;

public abstract class AbstractDropFieldFromRcptChargeAccountsRefAction implements IAction {

	/**
	 * Индекс поля, удаляемого из item.content
	 */
	abstract int getDropFieldIndex();

	@Override
	public ActionResult doWork(ActionContext context, ActionFlow flow) throws Exception {
		TraceLog log = flow.getLog();
		log.write("Обновление справочника масок счетов получателей бюджетных платежей");

        RefInformator.init();

		Database database = DatabaseManager.getDatabase("iBank.odb");
		try {
			database.open();
			IVelnovioDao dao = (IVelnovioDao) DaoFactory.createDao(IVelnovioDao.class, database);

			if (!dao.existsSchema(RcptChargeAccountsInfo.class)) {
				return new ActionResult(ActionResultState.AR_CANCEL,
						"Справочника масок счетов получателей бюджетных платежей нет в БД");
			}

			List<RcptChargeAccountsInfo> list = dao.list(RcptChargeAccountsInfo.class);
			for (RcptChargeAccountsInfo item : list) {
				// Shorter records are left as they are: with index 3, a record of length 3 is
				// skipped, while one of length 4 is rewritten with one entry fewer.
				if (item.content.length > getDropFieldIndex()) {
					item.content = ArrayUtils.remove(item.content, getDropFieldIndex());
					dao.updateOrm(item);
				}
			}

			return new ActionResult(ActionResultState.AR_OK,
					"Справочник масок счетов получателей бюджетных платежей успешно обновлен");
		} finally {
			database.close();
		}
	}
}
