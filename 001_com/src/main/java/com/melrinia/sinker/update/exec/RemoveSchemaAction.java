/*
 * Deletes one named schema from the bank database file or from every client database file, chosen
 * by the action's scheme attribute. The rmClass attribute is validated first and then passed to
 * each database as the schema name. For each file the admin handle is obtained, b() is called
 * before the DAO is built, and e() follows the schema work on the normal path. c() runs in a
 * finally block whatever happens.
 */
package com.melrinia.sinker.update.exec;

import __.px;

import com.melrinia.pc_banking.security.AppStore;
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
import com.velnovio.DatabaseAdmin;

import java.io.File;

public class RemoveSchemaAction implements IAction {
    
    @Override
    public ActionResult doWork(ActionContext context, ActionFlow flow) throws Exception {
        
        String scheme = context.getAttr("scheme");
        if (scheme == null) {
            throw new RuntimeException("Не указан обязательный атрибут 'scheme'");
        }
        else if (!"ibank".equals(scheme) && !"client".equals(scheme)) {
            throw new RuntimeException("Не верно указан атрибут 'scheme':" + scheme
                    + ".  Допустимые значения: ibank и client");
        }
        
        String rmClass = context.getAttr("rmClass");
        if (rmClass == null) {
            throw new RuntimeException("Не указан обязательный атрибут 'rmClass'");
        }
        
        if ("ibank".equalsIgnoreCase(scheme)) {
            // Both branches receive rmClass as the schema name to remove.
            updateBankDatabases(flow.getAppStore(), rmClass, flow.getLog());
        }
        else if ("client".equals(scheme)) {
            updateClientDatabases(flow.getAppStore(), rmClass, flow.getLog());
        }
        
        return new ActionResult(ActionResultState.AR_OK, "Обновление бд завершено");
    }
    
    private void updateBankDatabases(AppStore appStore, String schemaName, TraceLog log) {
        log.write("Начало обновления общей БД");
        removeClassFromDb("iBank.odb", schemaName, log);
        log.write("Конец обновления общей БД");
    }
    
    private void updateClientDatabases(AppStore appStore, String schemaName, TraceLog log) {
        log.write("Начало обновления файлов клиентских БД");
        File[] dbFiles = UpdateUtils.getClientDbFiles(appStore);
        // When no client file array comes back, no database is touched but the start and end
        // messages are still logged.
        if (dbFiles != null) {
            log.write("Найдено " + dbFiles.length + " файлов клиентских БД.");
            for (File dbFile : dbFiles) {
                // Only the bare file name is passed; DatabaseManager resolves it to a database.
                removeClassFromDb(dbFile.getName(), schemaName, log);
            }
        }
        log.write("Конец обновления файлов БД");
    }
    
    private void removeClassFromDb(String dbFile, String schemaName, TraceLog log) {
        
        log.write("Начало обновления " + dbFile);
        try {
            DatabaseAdmin dbAdmin = DatabaseManager.getDatabaseAdmin(dbFile);
            try {
                dbAdmin.b();
                
                IVelnovioDao dao = DaoFactory.createDao(IVelnovioDao.class, dbAdmin);
                // An absent schema is logged and not treated as an error, so running the action
                // again on an already cleaned database still succeeds.
                boolean schemeExists = dao.existsSchema(schemaName);
                if (schemeExists) {
                    dao.deleteSchema(schemaName);
                    log.write("Схема: " + schemaName + " удалена");
                }
                else {
                    log.write("Схема: " + schemaName + " не существует");
                }
                
                // Reached only when the lookup and deletion did not throw; c() below runs in both
                // cases.
                dbAdmin.e();
            }
            finally {
                dbAdmin.c();
                log.write("Закрытие: " + dbFile);
            }
            log.write("Конец обновления " + dbFile);
        }
        catch (px e) {
            // Only px is wrapped; other exceptions propagate unchanged. Either way a failure in
            // one client file stops the loop, and later files are not processed.
            throw new RuntimeException("Ошибка при обновлении " + dbFile, e);
        }
    }
   
}
