/*
 * Builds a printable statement or a list of selected operations for one account as a
 * gzip-compressed temp file and returns a response that describes that file. doExport first
 * resolves the account number and BIC through either the external-account or the internal-account
 * lookup. It then converts the request into a StatementRequest, loads the operations through
 * ExtractLoader and feeds the resulting list to an OfflinePrinter through one or two print
 * containers. The printer writes into the gzip stream wrapped by OutputFormat, and the returned
 * response carries only the file name, the title and the page orientation. Any failure, including
 * an unknown account, reaches the caller as a SinkerException with code 4.
 */
package com.melrinia.sinker.export.opers;

import com.melrinia.ibank.print.ExporterType;
import com.melrinia.ibank.print.OutputFormat;
import com.melrinia.ibank.print.Printer;
import com.melrinia.ibank.print.operation_document.OperationDocumentPrintContainer;
import com.melrinia.pc_banking.security.AppStore;
import com.melrinia.sinker.ExtractLoader;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.core.AccountInfo;
import com.melrinia.sinker.core.ExtAccountsInfo;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.export.ExportDocumentUtils;
import com.melrinia.sinker.export.json.OperationsRequest;
import com.melrinia.sinker.print.OfflinePrinter;
import com.melrinia.sinker.services.impl.export.model.ExportResponse;
import com.melrinia.sinker.services.impl.statement.model.StatementRequest;
import com.melrinia.sinker.services.impl.statement.model.StatementRequestExtFields;
import com.melrinia.sinker.services.rest.ServiceLogger;
import com.melrinia.sinker.util.DateUtils;
import com.melrinia.sinker.web.protocol.ListResponse;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.MessageFormat;
import java.util.zip.GZIPOutputStream;

/**
 * Holds no state, so every doExport call is independent and works only with the DAOs and request
 * passed in.
 */
public class ExportOperations {

    /**
     * dao serves the account lookup, the operation loading and the printer, while clientDao is
     * only handed on to the printer.
     */
    public ExportResponse doExport(ServiceLogger logger, IVelnovioDao dao, IVelnovioDao clientDao,
                                   ExporterType exportFormat, OperationsRequest request)
            throws SinkerException {
        try {
            String account;
            String bic;

            // External accounts keep their number and BIC as string columns ACCOUNT and BIC, while
            // internal ones expose them as fields; the internal id is narrowed with intValue
            // before the lookup.
            if (request.external) {
                ExtAccountsInfo accInfo = dao.findExtAccountsInfo(request.accountId);
                if (accInfo == null) {
                    // This RuntimeException does not escape as is: the outer catch wraps it in a
                    // SinkerException with code 4 and keeps it as the cause.
                    throw new RuntimeException("Счет с идентификатором " + request.accountId + " не найден");
                }
                account = accInfo.getStringValue("ACCOUNT");
                bic = accInfo.getStringValue("BIC");
            } else {
                AccountInfo accInfo = dao.findAccount(request.accountId.intValue());
                if (accInfo == null) {
                    throw new RuntimeException("Счет с идентификатором " + request.accountId + " не найден");
                }
                account = accInfo.account;
                bic = accInfo.bic;
            }

            File exportFile = AppStore.currentAppStore().createTempGzipFile();

            // Data flows from the printer into gzip, then into the buffer, then into the file.
            // Closing at the end of the try block writes the gzip trailer, which is harmless here
            // because the response built before the close uses only the file name.
            try (OutputStream os = new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(exportFile)))) {
                String name;
                // A selection of operations gets a title without a period, while a full statement
                // gets the period dates formatted by DateUtils.
                if (request.selectedOpers) {
                    name = MessageFormat.format("Операции по счету N {0}", account);
                } else {
                    name = MessageFormat.format("Выписка по счету N {0} за период с {1} по {2}",
                                    account,
                                    DateUtils.formatDate(request.beginDate),
                                    DateUtils.formatDate(request.endDate));
                }
                OutputFormat outputFormat = new OutputFormat(exportFormat, os);
                Printer printer = new OfflinePrinter(dao, clientDao, logger, outputFormat);
                ExtractLoader loader = new ExtractLoader();
                ListResponse listResponse = loader.createContentListResponse(logger, dao, account, bic,
                        convertOperationRequest(request));

                // The report container is added first, so the operation list is printed before any
                // attached documents.
                OperationReportContainer operationContainer = new OperationReportContainer(listResponse, request.format, request.clientId);
                printer.addPrintContainer(operationContainer);
                if (request.withDocuments) {
                    // The document container walks a fresh iterator over the same loaded list, so
                    // both containers use the same operations without a second load.
                    printer.addPrintContainer(new OperationDocumentPrintContainer(listResponse.getContent().iterator(),
                            null, request.clientId, request.accountId, request.external));
                }
                // print runs only after every container has been added, because it prints whatever
                // containers the printer holds at that moment.
                printer.print();

                os.flush();
                return ExportDocumentUtils.makeExportResponse(exportFormat, exportFile.getName(), name, outputFormat.isLandscape());
            }
        } catch (Exception e) {
            // The catch is broad on purpose, so DAO, loader and printer errors, as well as the
            // not-found case, all become the same error code.
            throw new SinkerException(4, "Ошибка при экспорте выписки", e);
        }
    }

    /**
     * Copies the UI request into the statement request that ExtractLoader expects; ids become
     * strings through String.valueOf. request.extendedFilter must be non-null, otherwise the
     * NullPointerException is wrapped by doExport.
     */
    private static StatementRequest convertOperationRequest(OperationsRequest request) {
        StatementRequest statementRequest = new StatementRequest();
        statementRequest.setClientId(String.valueOf(request.clientId));
        statementRequest.setAccountId(String.valueOf(request.accountId));
        statementRequest.setBeginDate(request.beginDate);
        statementRequest.setEndDate(request.endDate);
        statementRequest.setFormat(request.format);
        statementRequest.setColumnSortState(request.columnSortState);
        statementRequest.setExternalAccount(request.external);
        statementRequest.setSelectedOpers(request.selectedOpers);
        statementRequest.setOperationHash(request.operHashes);

        // Every extended filter value is copied one to one, nulls included, so filtering decisions
        // stay with the loader.
        StatementRequestExtFields extFields = new StatementRequestExtFields();

        extFields.setMinAmount(request.extendedFilter.amountFrom);
        extFields.setMaxAmount(request.extendedFilter.amountTo);
        extFields.setCorrespondentName(request.extendedFilter.corrName);
        extFields.setCorrespondentBankBic(request.extendedFilter.corrBankBic);
        extFields.setCorrespondentAccount(request.extendedFilter.corrAcc);
        extFields.setCorrespondentInn(request.extendedFilter.corrInn);
        extFields.setOperationType(request.extendedFilter.operType);
        extFields.setNumDoc(request.extendedFilter.docNum);
        extFields.setChargeKbk(request.extendedFilter.chargeKbk);
        extFields.setOperationDetails(request.extendedFilter.operDetails);
        extFields.setEfName(request.extendedFilter.efName);
        extFields.setEfOperand(request.extendedFilter.efOperand);
        extFields.setEfValue(request.extendedFilter.efValue);

        statementRequest.setExtendedFilter(extFields);
        return statementRequest;
    }
}
