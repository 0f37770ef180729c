/*
 * Drops the PaymentDeliveryOrderInfo schema from the iBank.odb database. doWork returns AR_CANCEL
 * when the schema is already gone, so a repeated run reports a cancel rather than an error, and
 * the database is closed on every path.
 */
package com.melrinia.sinker.update.exec;

import __.Database;

import com.melrinia.sinker.core.PaymentDeliveryOrderInfo;
import com.melrinia.sinker.dao.DaoFactory;
import com.melrinia.sinker.dao.DatabaseManager;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.thesaurus.RefInformator;
import com.melrinia.sinker.update.action.ActionContext;
import com.melrinia.sinker.update.action.ActionFlow;
import com.melrinia.sinker.update.action.ActionResult;
import com.melrinia.sinker.update.action.ActionResultState;
import com.melrinia.sinker.update.action.IAction;
import com.melrinia.util.log.TraceLog;

public class DeletePaymentDeliveryOrderRefAction implements IAction {

	@Override
	public ActionResult doWork(ActionContext context, ActionFlow flow) throws Exception {
		TraceLog log = flow.getLog();
		log.write("Удаление справочника порядка отправки платежных поручений");

        RefInformator.init();

		Database database = DatabaseManager.getDatabase("iBank.odb");
		try {
			database.open();
			IVelnovioDao dao = (IVelnovioDao) DaoFactory.createDao(IVelnovioDao.class, database);

			if (!dao.existsSchema(PaymentDeliveryOrderInfo.class)) {
				return new ActionResult(ActionResultState.AR_CANCEL,
						"Справочника порядка отправки платежных поручений нет в БД");
			}

			dao.deleteSchema(PaymentDeliveryOrderInfo.class);

			// AR_OK is returned only when this run found the schema and deleted it.
			return new ActionResult(ActionResultState.AR_OK,
					"Справочник порядка отправки платежных поручений успешно удален");
		} finally {
			database.close();
		}
	}
}
