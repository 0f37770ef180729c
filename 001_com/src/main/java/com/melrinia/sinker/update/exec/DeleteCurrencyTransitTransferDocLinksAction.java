/*
 * Removes, from every local client database, the document links between currency_transit_transfer
 * and currency_transit_notify documents, together with their replication status. doWork takes the
 * client database files from the app store and opens each one in turn by file name. It deletes
 * every matching link and then the link's status record by its oid, and closes that database
 * before moving on.
 */
package com.melrinia.sinker.update.exec;

import __.Database;

import com.melrinia.sinker.core.DocLinks;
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
import java.util.List;

public class DeleteCurrencyTransitTransferDocLinksAction implements IAction {
	private static final String CURRENCY_TRANSIT_TRANSFER = "currency_transit_transfer";
	private static final String CURRENCY_TRANSIT_NOTIFY = "currency_transit_notify";

	@Override
	public ActionResult doWork(ActionContext context, ActionFlow flow) throws Exception {
		TraceLog log = flow.getLog();
		Database database;
		log.write("Удаление связей между документами " + CURRENCY_TRANSIT_TRANSFER + " и " + CURRENCY_TRANSIT_NOTIFY);

		File[] clientDbFiles = UpdateUtils.getClientDbFiles(flow.getAppStore());
		// An exception in one database ends the loop and is thrown from doWork, so the databases
		// already handled stay changed; with no client files the step still returns AR_OK.
		for (File clientDbFile : clientDbFiles) {
			database = DatabaseManager.getDatabase(clientDbFile.getName());
			try {
				database.open();
				IVelnovioDao dao = (IVelnovioDao) DaoFactory.createDao(IVelnovioDao.class, database);

				List<DocLinks> linkedDocs = dao.listDocLinks(null, null, "doc/" + CURRENCY_TRANSIT_TRANSFER,
						"doc/" + CURRENCY_TRANSIT_NOTIFY);
				for (DocLinks link : linkedDocs) {
					dao.deleteDocLinks(link.linkedId, link.targetId);
					dao.deleteReplicationStatus(link.oid);
				}

			} finally {
				database.close();
			}
		}

		return new ActionResult(ActionResultState.AR_OK, "Связи между документами " + CURRENCY_TRANSIT_TRANSFER
				+ " и " + CURRENCY_TRANSIT_NOTIFY + " успешно удалены из локальных клиентских БД");
	}
}
