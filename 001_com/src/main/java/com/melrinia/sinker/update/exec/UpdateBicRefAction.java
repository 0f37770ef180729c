/*
 * Clears blank account and delivery values in the RussianSWIFTInfo records stored in iBank.odb. If
 * that schema is absent, it returns AR_CANCEL without changes, and the finally block still calls
 * c() on the database. Otherwise every record is listed and whitespace-only fields are set to
 * null. Only records where something changed are written back.
 */
package com.melrinia.sinker.update.exec;

import __.pw;

import com.melrinia.sinker.core.RussianSWIFTInfo;
import com.melrinia.sinker.dao.DaoFactory;
import com.melrinia.sinker.dao.DatabaseManager;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.thesaurus.RefInformator;
import com.melrinia.sinker.update.action.ActionContext;
import com.melrinia.sinker.update.action.ActionFlow;
import com.melrinia.sinker.update.action.ActionResult;
import com.melrinia.sinker.update.action.ActionResultState;
import com.melrinia.sinker.update.action.IAction;
import com.melrinia.sinker.util.StringUtils;
import com.melrinia.util.log.TraceLog;

import java.util.List;

public class UpdateBicRefAction implements IAction {
    
    @Override
    public ActionResult doWork(ActionContext actionContext, ActionFlow actionFlow) throws Exception {
        
        TraceLog log = actionFlow.getLog();
        
        log.write("Обновление справочника БИК-ов");
        // Runs before the database is opened, so it happens even when the action ends with
        // AR_CANCEL.
        RefInformator.init();        
        pw bankDb = DatabaseManager.getDatabase("iBank.odb");
        try {
            bankDb.b();
            IVelnovioDao dao = DaoFactory.createDao(IVelnovioDao.class, bankDb);
            if (!dao.existsSchema(RussianSWIFTInfo.class)) {
                // Returning from inside the try still passes through the finally block, so the
                // database gets its c() call on this path too.
                return new ActionResult(ActionResultState.AR_CANCEL, "Справочника БИК-ов нет в БД");
            }
            
            List<RussianSWIFTInfo> bics = dao.list(RussianSWIFTInfo.class);
            for (RussianSWIFTInfo bic : bics) {
                // Tracks whether either field was cleared, so unchanged records cause no update
                // call.
                boolean changed = false;
                if (StringUtils.isWhitespace(bic.account)) {
                    bic.account = null;
                    changed = true;
                } 
                if (StringUtils.isWhitespace(bic.delivery)) {
                    bic.delivery = null;
                    changed = true;
                }
                
                if (changed) {
                    dao.updateOrm(bic);
                }
            }
            
        }
        finally {
            // Runs on every exit, including the early cancel and any exception from the DAO.
            bankDb.c();
        }
        
        return new ActionResult(ActionResultState.AR_OK, "Справочник БИК-ов успешно обновлен");
    }
    
}
