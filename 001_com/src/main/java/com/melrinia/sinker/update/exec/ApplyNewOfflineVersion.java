/*
 * Moves a pending offline version, held in the RefsMetaInfo object of iBank.odb, into the current
 * version key. doWork loads that object, copies the value from NewOfflineVersion to OfflineVersion
 * and persists the change. When there is no pending value it returns AR_CANCEL and writes nothing.
 */
package com.melrinia.sinker.update.exec;

import __.Database;

import com.melrinia.sinker.core.RefsMetaInfo;
import com.melrinia.sinker.dao.DaoFactory;
import com.melrinia.sinker.dao.DatabaseManager;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.update.action.ActionContext;
import com.melrinia.sinker.update.action.ActionFlow;
import com.melrinia.sinker.update.action.ActionResult;
import com.melrinia.sinker.update.action.ActionResultState;
import com.melrinia.sinker.update.action.IAction;
import com.melrinia.util.log.TraceLog;

public class ApplyNewOfflineVersion implements IAction {

	@Override
	public ActionResult doWork(ActionContext context, ActionFlow flow) throws Exception {
		TraceLog log = flow.getLog();
		log.write("Проверка необходимости обновления версии Офлайн-Банка");

		Database database = DatabaseManager.getDatabase("iBank.odb");
		try {
			database.open();

			IVelnovioDao dao = (IVelnovioDao) DaoFactory.createDao(IVelnovioDao.class, database);

			RefsMetaInfo refsMeta = dao.load(RefsMetaInfo.class);
			String newVersion = refsMeta.refs.get("NewOfflineVersion");
			if (newVersion != null) {
				refsMeta.refs.set("OfflineVersion", newVersion);
				// Clearing the pending key makes the step one-shot: a second run finds null and
				// reports AR_CANCEL instead of applying the same version again.
				refsMeta.refs.set("NewOfflineVersion", null);
				dao.updateOrm(refsMeta);
				return new ActionResult(ActionResultState.AR_OK, "Установлена новая версия Офлайн-Банка");
			}

			return new ActionResult(ActionResultState.AR_CANCEL, "Обновление версии Офлайн-Банка не требуется");
		} finally {
			database.close();
		}
	}
}
