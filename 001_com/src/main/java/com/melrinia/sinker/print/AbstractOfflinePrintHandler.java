/*
 * Base for print handlers of the offline client. It gives AbstractPrintHandler an empty list and
 * an ExportService over the client and bank DAOs, and keeps both DAOs for subclasses. Each filled
 * form is appended to jasperPrintList in the order it arrives.
 */
package com.melrinia.sinker.print;

import com.melrinia.ibank.print.AbstractPrintHandler;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.export.ExportService;
import com.melrinia.sinker.services.rest.ServiceLogger;

import java.util.ArrayList;

import net.sf.jasperreports.engine.JasperPrint;

/**
 * Обработчик печати офлайн-клиента: данные читаются через ExportService из базы клиента и базы
 * банка, заполненные формы собираются в порядке заполнения.
 */
public abstract class AbstractOfflinePrintHandler<InputType> extends AbstractPrintHandler<InputType> {

    protected final IVelnovioDao clientDao;
    protected final IVelnovioDao iBankDao;

    public AbstractOfflinePrintHandler(IVelnovioDao clientDao, IVelnovioDao iBankDao, ServiceLogger logger) {
        // The DAOs are passed to ExportService before the fields are set, since super must run
        // first; subclasses see both.
        super(new ArrayList<>(), new ExportService(clientDao, iBankDao, logger));
        this.clientDao = clientDao;
        this.iBankDao = iBankDao;
    }

    @Override
    protected void addFilledData(int iteration, JasperPrint filledForm) {
        // The iteration number is ignored; forms are kept in the order they are filled.
        jasperPrintList.add(filledForm);
    }
}
