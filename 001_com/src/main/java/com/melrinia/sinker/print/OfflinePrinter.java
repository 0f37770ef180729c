/*
 * Builds a Printer for offline use by handing the base constructor an ExportService over the
 * client and iBank DAOs, an OfflineJasperFormContainer and the chosen output format. The
 * three-argument constructor delegates with a null logger.
 */
package com.melrinia.sinker.print;

import com.melrinia.ibank.print.OutputFormat;
import com.melrinia.ibank.print.Printer;
import com.melrinia.ibank.print.document.PreparerEngines;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.export.ExportService;
import com.melrinia.sinker.export.OfflineJasperFormContainer;
import com.melrinia.sinker.print.document.DocumentContentHelper;
import com.melrinia.sinker.services.rest.ServiceLogger;

public class OfflinePrinter extends Printer{

    /**
     * Оффлайновая версия печати
     */
    public OfflinePrinter(IVelnovioDao clientDao, IVelnovioDao iBankDao, OutputFormat outputFormat) {
        this(clientDao,iBankDao,null, outputFormat);
    }

    public OfflinePrinter(IVelnovioDao clientDao, IVelnovioDao iBankDao,
                          ServiceLogger logger, OutputFormat outputFormat) {
        super(new ExportService(clientDao, iBankDao, logger), new OfflineJasperFormContainer(), outputFormat);
    }

    /**
     * Every printer gets the same PreparerEngines instance, built once when DocumentContentHelper
     * is first initialized, so preparer configuration is not re-read per print.
     */
    @Override
    public PreparerEngines getPreparersEngines(){
        return DocumentContentHelper.getPreparerEnginesInstance();
    }
}
