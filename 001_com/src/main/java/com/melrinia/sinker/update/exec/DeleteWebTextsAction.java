/*
 * Deletes the WebTexts schema from each local client database found in the app store. Databases
 * are opened one at a time by file name and closed in the finally block before the next one is
 * opened.
 */
package com.melrinia.sinker.update.exec;

import __.Database;

import com.melrinia.sinker.core.WebTexts;
import com.melrinia.sinker.dao.DaoFactory;
import com.melrinia.sinker.dao.DatabaseManager;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.update.UpdateUtils;
import com.melrinia.sinker.update.action.ActionContext;
import com.melrinia.sinker.update.action.ActionFlow;
import com.melrinia.sinker.update.action.ActionResult;
import com.melrinia.sinker.update.action.ActionResultState;
import com.melrinia.sinker.update.action.IAction;
import com.melrinia.util.log.TraceLog;

import java.io.File;

public class DeleteWebTextsAction implements IAction {

	@Override
	public ActionResult doWork(ActionContext context, ActionFlow flow) throws Exception {
		TraceLog log = flow.getLog();
		String message;
		log.write("Удаление схемы WebTexts из локальных клиентских БД");
		File[] clientDbFiles = UpdateUtils.getClientDbFiles(flow.getAppStore());
		for (File clientDbFile : clientDbFiles) {
			Database database = DatabaseManager.getDatabase(clientDbFile.getName());
			try {
				database.open();
				IVelnovioDao dao = (IVelnovioDao) DaoFactory.createDao(IVelnovioDao.class, database);
				if (!dao.existsSchema(WebTexts.class)) {
					message = "Схемы WebTexts нет в БД: " + clientDbFile.getName();
					log.write(message);
					// continue leaves the try, so finally still closes this database before the
					// next file is opened.
					continue;
				}

				dao.deleteSchema(WebTexts.class);
			} finally {
				database.close();
			}
		}
		// Reports AR_OK even when no database held the schema or no client files were found; only
		// an exception changes the outcome.
		return new ActionResult(ActionResultState.AR_OK,
				"Схема WebTexts успешно удалена из локальных клиентских БД");
	}

}
