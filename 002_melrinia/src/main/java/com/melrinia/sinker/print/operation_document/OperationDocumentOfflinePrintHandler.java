/*
 * Connects the offline print pipeline for a single operation document: the inherited handler asks
 * these two factory methods for a data provider and a form loader. The provider combines the
 * operations report, a content helper built from the user's account info and the inherited
 * `exportService`, the client DAO and the export data. The loader receives the external-account
 * flag from the same export data, which makes data and form selection agree on the account kind.
 */
package com.melrinia.sinker.print.operation_document;

import com.melrinia.ibank.export.machine.opers.OperationsReport;
import com.melrinia.ibank.print.AbstractPrintFormLoader;
import com.melrinia.ibank.print.CommonOpersDocumentContentHelper;
import com.melrinia.ibank.print.ExporterType;
import com.melrinia.ibank.print.IPrintDataProvider;
import com.melrinia.ibank.print.IUserAccountInfo;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.export.ExportHelper;
import com.melrinia.sinker.print.AbstractOfflinePrintHandler;
import com.melrinia.sinker.services.impl.export.model.OperationDocumentExportData;

import java.util.Map;

public class OperationDocumentOfflinePrintHandler extends AbstractOfflinePrintHandler<Map<String, String>> {

    private final OperationsReport report;
    private final ExportHelper exportHelper;
    private final IUserAccountInfo accountInfo;
    private final OperationDocumentExportData exportData;

    public OperationDocumentOfflinePrintHandler(IVelnovioDao clientDao, IVelnovioDao ibankDao, OperationsReport report,
                                                ExportHelper helper, IUserAccountInfo accountInfo,
                                                OperationDocumentExportData exportData) {
        // The third base-class argument is passed as null; only the two DAOs are handed up.
        super(clientDao, ibankDao, null);
        this.report = report;
        this.exportHelper = helper;
        this.accountInfo = accountInfo;
        this.exportData = exportData;
    }

    @Override
    protected IPrintDataProvider<Map<String, String>> getDataProvider() {
        // A fresh provider and content helper are built on every call; `exportService` is the
        // inherited field, not a constructor argument.
        return new OperationDocumentOfflinePrintDataProvider(
                report,
                new CommonOpersDocumentContentHelper(accountInfo, exportService),
                clientDao,
                exportData);
    }

    @Override
    protected AbstractPrintFormLoader<Map<String, String>> getPrintFormLoader() throws SinkerException {
        // The `ExporterType` is passed as null. `isExternal` comes from `exportData`, so the
        // enclosure form is chosen only for internal accounts.
        return new OperationDocumentOfflinePrintFormLoader(clientDao, exportHelper, exportData.isExternal(), null);
    }
}
