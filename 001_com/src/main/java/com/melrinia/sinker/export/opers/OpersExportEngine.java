/*
 * Runs machine exports of account statements as CSV, 1C, iBank2, XLSX, STF or MultiCash, plus
 * single-operation iBank2 export, into a caller's output stream. Each method builds the matching
 * offline helper over the two DAOs, asks it for an OperationsReport per request, and records an
 * OpersExportResult for each one. The result is OK when the report has topics, NO_OPERATION when
 * it has none, and ERROR with the exception message when something throws. In the loop-based
 * exports a failing request does not stop the others. CSV, iBank2 and STF write each report as
 * soon as it is built, while 1C and XLSX collect reports and write once at the end.
 */
package com.melrinia.sinker.export.opers;

import __.DaoException;

import com.melrinia.ibank.export.machine.ExportResultStatus;
import com.melrinia.ibank.export.machine.opers.OperationsReport;
import com.melrinia.ibank.export.machine.opers.OpersExportInfo;
import com.melrinia.ibank.export.machine.opers.OpersExportResult;
import com.melrinia.ibank.export.machine.opers._1c._1COpersExporter;
import com.melrinia.ibank.export.machine.opers.csv.CsvOpersExporter;
import com.melrinia.ibank.export.machine.opers.ibank2.IBank2OpersExporter;
import com.melrinia.ibank.export.machine.opers.multicash.MultiCashOpersExporter;
import com.melrinia.ibank.export.machine.opers.stf.StfOpersExporter;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.core.XLSTemplate;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.export.ExportHelper;
import com.melrinia.sinker.export.xls.ExportXls;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.util.StringUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Holds no state, so every call builds its own helpers and exporters. dao is passed to every
 * helper and also serves the XLSX template. ibankDao is passed to every helper and also serves
 * export settings, the client name and the MultiCash account-length property.
 */
public class OpersExportEngine {
    /**
     * Writes all requests into one CSV stream. The separator comes from the export settings read
     * through ibankDao, and the exporter is told whether the file holds exactly one request.
     */
    Map<OpersExportInfo, OpersExportResult> exportAsCsv(List<OpersExportInfo> exportRequests,
                                                        OutputStream outputStream,
                                                        IVelnovioDao dao, IVelnovioDao ibankDao)
            throws DaoException, SinkerException {

        ExportHelper exportHelper = new ExportHelper(ibankDao);
        OfflineCsvOpersExporterHelper csvExportHelper = new OfflineCsvOpersExporterHelper(dao, ibankDao);
        CsvOpersExporter csvOpersExporter = new CsvOpersExporter(
                csvExportHelper,
                exportHelper.getExportSettings().getSeparatorType(),
                exportRequests.size() == 1,
                outputStream);
        Map<OpersExportInfo, OpersExportResult> exportMachineResultMap = new HashMap<>(exportRequests.size());
        for (OpersExportInfo exportRequest : exportRequests) {
            try {
                OperationsReport operationsReport = csvExportHelper.getOperationsReport(exportRequest, true);

                // The status is stored before writing. If export then throws, the catch puts ERROR
                // under the same key and replaces it.
                exportMachineResultMap.put(exportRequest, new OpersExportResult(operationsReport.getTopics().hasNext() ? ExportResultStatus.OK
                        : ExportResultStatus.NO_OPERATION, (String) null));
                csvOpersExporter.export(operationsReport.getTopics(), exportRequest);
            } catch (Exception e) {
                exportMachineResultMap.put(exportRequest, new OpersExportResult(ExportResultStatus.ERROR,
                        e.getLocalizedMessage()));
            }
        }

        return exportMachineResultMap;
    }

    /**
     * Works in two passes: first every report is built and its status recorded, then all kept
     * reports are written as one 1C file. When emptyPaymentsOperationsIsExported is true, a
     * request with no operations is kept and marked OK rather than NO_OPERATION.
     */
    Map<OpersExportInfo, OpersExportResult> exportAs1C(List<OpersExportInfo> exportRequests,
                                                       OutputStream outputStream,
                                                       IVelnovioDao dao, IVelnovioDao ibankDao,
                                                       boolean emptyPaymentsOperationsIsExported) {
        int requestsNumber = exportRequests.size();

        Map<OpersExportInfo, OpersExportResult> result = new HashMap<>(requestsNumber);
        // Insertion order keeps the written accounts in request order, matching the order of
        // opersHeaders.
        Map<OpersExportInfo, OperationsReport> reportsMap = new LinkedHashMap<>(requestsNumber);
        Collection<Map<String, String>> opersHeaders = new ArrayList<>(requestsNumber);
        Offline1COpersExporterHelper exportHelper = new Offline1COpersExporterHelper(dao, ibankDao);
        for (OpersExportInfo exportRequest : exportRequests) {
            try {
                OperationsReport operationsReport = exportHelper.getOperationsReport(exportRequest, true, true);
                ExportResultStatus isExportedOperations = ExportResultStatus.NO_OPERATION;
                if (operationsReport.getTopics().hasNext() || emptyPaymentsOperationsIsExported) {
                    isExportedOperations = ExportResultStatus.OK;
                    reportsMap.put(exportRequest, operationsReport);
                    opersHeaders.add(operationsReport.getHeader());
                }

                result.put(exportRequest, new OpersExportResult(isExportedOperations, (String) null));
            } catch (Exception e) {
                result.put(exportRequest, new OpersExportResult(ExportResultStatus.ERROR, e.getLocalizedMessage()));
            }
        }

        // With nothing kept, the stream stays untouched: not even the begin and end sections are
        // written.
        if (reportsMap.isEmpty()) {
            return result;
        }

        _1COpersExporter _1COpersExporter = new _1COpersExporter(exportHelper, outputStream);
        // The file is laid out as the begin section with all headers, then topics account by
        // account, then the end section. This pass has no catch, so an unchecked exception from
        // the exporter leaves the method without returning the result map.
        _1COpersExporter.exportBeginAndHeaders(opersHeaders);

        for (Map.Entry<OpersExportInfo, OperationsReport> reportEntry : reportsMap.entrySet()) {
            OpersExportInfo exportRequest = reportEntry.getKey();
            OperationsReport operationsReport = reportEntry.getValue();
            Iterator topicsIter = operationsReport.getTopics();
            // Reports kept only because of the empty-export flag contribute a header but no
            // topics.
            if (topicsIter.hasNext()) {
                _1COpersExporter.exportTopics(exportRequest, topicsIter);
            }
        }

        _1COpersExporter.exportEnd();

        return result;
    }

    /**
     * Unlike 1C, the empty-export flag here only decides whether an empty report is written; its
     * status stays NO_OPERATION. Each report is written at once, and the key ids returned by the
     * exporter are attached to its result.
     */
    Map<OpersExportInfo, OpersExportResult> exportAsIBank2(List<OpersExportInfo> exportRequests,
                                                           OutputStream outputStream,
                                                           IVelnovioDao dao, IVelnovioDao ibankDao, boolean emptyOperationsIsExported) {
        int requestsNumber = exportRequests.size();

        Map<OpersExportInfo, OpersExportResult> result = new HashMap<>(requestsNumber);
        OfflineIBank2OpersExporterHelper exportHelper = new OfflineIBank2OpersExporterHelper(dao, ibankDao);
        IBank2OpersExporter exporter = new IBank2OpersExporter(outputStream);

        for (OpersExportInfo exportRequest : exportRequests) {
            try {
                OperationsReport operationsReport = exportHelper.getOperationsReport(exportRequest, true);
                boolean isExportedOperations = operationsReport.getTopics().hasNext();
                OpersExportResult exportMachineResult = new OpersExportResult(isExportedOperations ? ExportResultStatus.OK
                        : ExportResultStatus.NO_OPERATION, (String) null);
                if (isExportedOperations || emptyOperationsIsExported) {
                    exportMachineResult.setKeyIds(exporter.export(operationsReport));
                }

                result.put(exportRequest, exportMachineResult);
            } catch (Exception e) {
                result.put(exportRequest, new OpersExportResult(ExportResultStatus.ERROR, e.getLocalizedMessage()));
            }
        }

        return result;
    }

    Map<OpersExportInfo, OpersExportResult> exportAsXlsx(List<OpersExportInfo> exportRequests,
                                                         Map<String, String> parameters,
                                                         OutputStream outputStream,
                                                         IVelnovioDao dao, IVelnovioDao ibankDao) {
        Map<OpersExportInfo, OpersExportResult> exportMachineResultMap = new HashMap<>(exportRequests.size());
        OfflineXlsxOpersExporterHelper xlsxExportHelper = new OfflineXlsxOpersExporterHelper(dao, ibankDao);
        // All accounts of one file go into one workbook, a sheet per account.
        List<OperationsReport> reports = new ArrayList<>();
        // A semicolon-separated list: "A;B" gives {"A", "B"}. When the parameter is absent, null
        // goes to the workbook writer.
        String hideFieldNamesParameter = parameters.get("hideFieldNames");
        String[] hideFieldNames = hideFieldNamesParameter == null ? null : hideFieldNamesParameter.split(";");

        for (OpersExportInfo exportRequest : exportRequests) {
            try {
                OperationsReport operationsReport = xlsxExportHelper.getOperationsReport(exportRequest, true);
                OpersExportResult operationResult = new OpersExportResult(operationsReport.getTopics().hasNext() ?
                        ExportResultStatus.OK : ExportResultStatus.NO_OPERATION,
                        (String) null);
                // Header enrichment runs for empty reports too, so an account with no operations
                // still gets its bank, currency and client name.
                xlsxExportHelper.addAdditionalInfo(operationsReport.getHeader(), exportRequest);
                reports.add(operationsReport);

                exportMachineResultMap.put(exportRequest, operationResult);
            } catch (Exception e) {
                exportMachineResultMap.put(exportRequest, new OpersExportResult(ExportResultStatus.ERROR,
                        e.getLocalizedMessage()));
            }
        }

        if (!reports.isEmpty()) {
            try {
                // The template is loaded only when there is something to write. A missing template
                // arrives here as an exception and so fails the whole workbook.
                ExportXls.exportOpers(reports, getTemplateContent(dao), outputStream, hideFieldNames);
            } catch (Exception e) {
                // The workbook failed as a whole: every account that was to be written gets ERROR.
                for (Map.Entry<OpersExportInfo, OpersExportResult> entry : exportMachineResultMap.entrySet()) {
                    if (entry.getValue().getStatus() != ExportResultStatus.ERROR) {
                        entry.setValue(new OpersExportResult(ExportResultStatus.ERROR, e.getLocalizedMessage()));
                    }
                }
            }
        }

        return exportMachineResultMap;
    }

    /**
     * Follows the CSV pattern of storing the status, then writing. All reports go through one STF
     * exporter that was constructed with stfExportHelper.
     */
    Map<OpersExportInfo, OpersExportResult> exportAsStf(List<OpersExportInfo> exportRequests,
                                                        OutputStream outputStream,
                                                        IVelnovioDao dao, IVelnovioDao ibankDao) {
        OfflineStfOpersExporterHelper stfExportHelper = new OfflineStfOpersExporterHelper(dao, ibankDao);
        StfOpersExporter exporter = new StfOpersExporter(outputStream, stfExportHelper);
        Map<OpersExportInfo, OpersExportResult> exportMachineResultMap = new HashMap<>(exportRequests.size());

        for (OpersExportInfo exportRequest : exportRequests) {
            try {
                OperationsReport operationsReport = stfExportHelper.getOperationsReport(exportRequest, true);
                exportMachineResultMap.put(exportRequest, new
                        OpersExportResult(operationsReport.getTopics().hasNext() ? ExportResultStatus.OK
                        : ExportResultStatus.NO_OPERATION, (String) null));
                exporter.export(operationsReport, exportRequest);
            } catch (Exception e) {
                exportMachineResultMap.put(exportRequest, new
                        OpersExportResult(ExportResultStatus.ERROR, e.getLocalizedMessage()));
            }
        }

        return exportMachineResultMap;
    }

    /**
     * Exports the one operation named by the request's operation hash, in iBank2 format. An empty
     * report becomes a RuntimeException naming the hash, so a missing operation yields ERROR
     * rather than NO_OPERATION. The exporter is created only after that check, so nothing is
     * written in that case.
     */
    OpersExportResult exportSingleOperation(OpersExportInfo exportRequest, OutputStream outputStream,
                                            IVelnovioDao dao, IVelnovioDao ibankDao) {
        OfflineIBank2OpersExporterHelper exportHelper = new OfflineIBank2OpersExporterHelper(dao, ibankDao);

        OpersExportResult result;
        try {
            OperationsReport operationsReport = exportHelper.getOperationsReport(exportRequest, true);
            if (!operationsReport.getTopics().hasNext()) {
                throw new RuntimeException("Операция с хэш-кодом '" + exportRequest.getOperationHash() + "' не найдена");
            }

            IBank2OpersExporter opersExporter = new IBank2OpersExporter(outputStream);
            Set keyIds = opersExporter.export(operationsReport);
            result = new OpersExportResult(ExportResultStatus.OK, (String) null);
            result.setKeyIds(keyIds);
        } catch (Exception e) {
            result = new OpersExportResult(ExportResultStatus.ERROR, e.getLocalizedMessage());
        }

        return result;
    }

    /**
     * Handles a single request but returns a map with its one entry, the same shape as the
     * list-based exports.
     */
    Map<OpersExportInfo, OpersExportResult> exportAsMulticash(OpersExportInfo exportRequest, OutputStream outputStream,
                                                              IVelnovioDao dao, IVelnovioDao ibankDao, String vipNumber) {
        Map<OpersExportInfo, OpersExportResult> result = new HashMap<>();
        OfflineIBank2OpersExporterHelper exportHelper = new OfflineIBank2OpersExporterHelper(dao, ibankDao);
        try {
            OperationsReport operationsReport = exportHelper.getOperationsReport(exportRequest, true);

            // The VIP number must be exactly five ASCII digits: "01234" passes, while "1234" or
            // "12a45" fails with code 4. The check runs after the report is built, and the catch
            // below records its failure as ERROR.
            if (StringUtils.isEmpty(vipNumber) || !Pattern.matches("\\d{5}", vipNumber)) {
                throw new SinkerException(4, Messages.get("IncorrectVipNumber"));
            }

            operationsReport.getHeader().put("VIP_NUM", vipNumber);
            operationsReport.getHeader().put("CLIENT_NAME", ibankDao.getClientName());

            OpersExportResult operationResult = new OpersExportResult(operationsReport.getTopics().hasNext() ? ExportResultStatus.OK
                    : ExportResultStatus.NO_OPERATION, (String) null);
            result.put(exportRequest, operationResult);
            // The account length comes from the client property. A non-numeric value makes
            // parseInt throw, and the catch here replaces the stored status with ERROR.
            MultiCashOpersExporter multicashOpersExporter = new MultiCashOpersExporter(outputStream, getAccountLength(ibankDao));
            multicashOpersExporter.export(operationsReport);
        } catch (Exception e) {
            result.put(exportRequest, new OpersExportResult(ExportResultStatus.ERROR, e.getLocalizedMessage()));
        }

        return result;
    }

    /**
     * Loads the "opers.xls" template through dao. A missing schema, a null template and a DAO
     * failure all end in a SinkerException with code 4 and the XLSTemplateNotFound message, with
     * the DAO failure kept as its cause.
     */
    private InputStream getTemplateContent(IVelnovioDao dao) throws SinkerException {
        try {
            if (!dao.existsSchema(XLSTemplate.class)) {
                throw new SinkerException(4, Messages.get("XLSTemplateNotFound"));
            }

            XLSTemplate xlsTemplate = dao.loadXlsTemplate("opers.xls", "Thoth");
            if (xlsTemplate == null) {
                throw new SinkerException(4, Messages.get("XLSTemplateNotFound"));
            }

            return new ByteArrayInputStream(xlsTemplate.content);
        } catch (DaoException e) {
            throw new SinkerException(4, Messages.get("XLSTemplateNotFound"), e);
        }
    }

    /**
     * Reads the MultiCash account length from a client property: absent gives 20, and "24" gives
     * 24.
     */
    private int getAccountLength(IVelnovioDao dao) throws SinkerException {
        try {
            String clientProperty = dao.getClientProperty("statement.multicash.export.account_length");
            return Optional.ofNullable(clientProperty).map(Integer::parseInt).orElse(20);
        } catch (DaoException e) {
            throw new SinkerException(4, Messages.get("MachineExportOperationError"));
        }
    }
}
