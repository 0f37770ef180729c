/*
 * Forwards error messages and their exceptions from the print-document code to the application log
 * through Handler.
 */
package com.melrinia.sinker.export;

import com.melrinia.ibank.print.document.ILogService;
import com.melrinia.sinker.Handler;

class LogService implements ILogService {

    @Override
    public void logError(String msg, Throwable t) {
        Handler.writeLog(msg, t);
    }

}
