/*
 * Rewrites a date held in slot 31 of payment documents in every client database into the form
 * produced by DateUtils.formatDate. For each file, a matcher selects "doc/payment" documents whose
 * slot 31 holds a Date. Each match is converted, saved, and counted. The count is logged only
 * after the database has been closed without error. A failure in any file ends the whole action,
 * and later files are not processed.
 */
package com.melrinia.sinker.update.exec;

import __.px;

import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.dao.DaoFactory;
import com.melrinia.sinker.dao.DatabaseManager;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.thesaurus.RefInformator;
import com.melrinia.sinker.update.UpdateUtils;
import com.melrinia.sinker.update.action.ActionContext;
import com.melrinia.sinker.update.action.ActionFlow;
import com.melrinia.sinker.update.action.ActionResult;
import com.melrinia.sinker.update.action.ActionResultState;
import com.melrinia.sinker.update.action.IAction;
import com.melrinia.sinker.util.DateUtils;
import com.melrinia.util.log.TraceLog;
import com.velnovio.DatabaseAdmin;
import com.velnovio.IMatcher;

import java.io.File;
import java.util.Date;
import java.util.List;

public class UpdatePaymentRezFieldAction implements IAction {
    
    
    /**
     * Index into PersistentDocument.content; shared by the matcher and the conversion loop, so
     * both must change together.
     */
    public static final int REZ_DATE_FLD_ID = 31;
    
    /**
     * The matcher has no state, so one instance serves every database file.
     */
    private static final NotNullRezDateMatcher NOT_NULL_REZ_DATE_MATCHER = new NotNullRezDateMatcher();
    
    @Override
    public ActionResult doWork(ActionContext ctx, ActionFlow flow) throws Exception {
        
        TraceLog log = flow.getLog();
        
        log.write("Обновление платежных поручений");
        RefInformator.init();
        File[] dbFiles = UpdateUtils.getClientDbFiles(flow.getAppStore());  
        if (dbFiles != null) {
            log.write("Найдено файлов клиентских БД: " + dbFiles.length);
            for (File dbFile : dbFiles) {
                updatePaymentRezField(dbFile.getName(), log);
            }
        }
        
        return new ActionResult(ActionResultState.AR_OK, "Обновление платежных поручений завершено");
    }
    
    // Converts the date stored in the REZ field of payment documents to its formatted string form
    private void updatePaymentRezField(String dbFile, TraceLog log) {
        
        log.write("Начало обновления платежных поручений для " + dbFile);
        try {
            // Declared outside the inner try so the total is still in scope for the log line after
            // the finally block.
            int counter = 0;
            DatabaseAdmin dbAdmin = DatabaseManager.getDatabaseAdmin(dbFile);
            try {
                dbAdmin.b();
                
                IVelnovioDao dao = DaoFactory.createDao(IVelnovioDao.class, dbAdmin);                
                List<PersistentDocument> pdocs = dao.
                    listPersistentDocumentByContentMatcher("doc/payment", NOT_NULL_REZ_DATE_MATCHER);
                for (PersistentDocument pdoc : pdocs) {
                    // The cast depends on the matcher having admitted only documents whose slot 31
                    // is a Date. If the formatted value is not a Date, a later run no longer
                    // matches these documents.
                    pdoc.content[REZ_DATE_FLD_ID] = DateUtils.formatDate((Date) pdoc.content[REZ_DATE_FLD_ID]);
                    dao.updateOrm(pdoc);
                    counter += 1;
                }
            }
            finally {
                // Runs even if listing or updating throws; the final count is then not logged.
                dbAdmin.c();
                log.write("Закрытие: " + dbFile);
            }
            log.write("Конец обновления платежных поручений для " + dbFile + ". Обновлено документов: " + counter);
        }
        catch (px e) {
            // Only px is wrapped with the file name; other exceptions propagate unchanged.
            throw new RuntimeException("Ошибка при обновлении платежных поручений для " + dbFile, e);
        }
    }
    
    static class NotNullRezDateMatcher implements IMatcher {
        
        private NotNullRezDateMatcher() {
            // private
        }
        
        @Override
        public boolean match(Object content) {
            // Assumes every content object is an Object array; any other type throws
            // ClassCastException here.
            Object[] doc = (Object[]) content;
            // An array of 31 or fewer elements has no slot 31, and a null slot fails instanceof,
            // so both are skipped instead of raising errors.
            if ((doc.length <= REZ_DATE_FLD_ID) || !(doc[REZ_DATE_FLD_ID] instanceof Date)) {
                return false;
            }
            return true;
        }
    }
}
