/*
 * Exports the operations of one or more accounts in machine-readable formats into a zip temp file
 * that is registered under a new process id. The public doExport gathers the extended filter
 * values that are set, and the private doExport builds one OpersExportInfo per account. It then
 * writes either all accounts into one zip entry or each account into its own entry, whose name
 * carries the BIC and account number. exportOneFile renders into memory through execute, which
 * dispatches to OpersExportEngine by format and folds the per-account statuses into the response
 * and into a shared set of key ids. Only when at least one entry is written is the file
 * registered, fileId set and the certificates for the collected key ids appended.
 */
package com.melrinia.sinker.export.opers;

import __.DaoException;

import com.melrinia.ibank.export.machine.opers.OpersExportInfo;
import com.melrinia.ibank.export.machine.opers.OpersExportInfo.ExtendedFilterField;
import com.melrinia.ibank.export.machine.opers.OpersExportResult;
import com.melrinia.ibank.print.ExporterType;
import com.melrinia.sinker.Handler;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.core.AccountInfo;
import com.melrinia.sinker.core.ExtAccountsInfo;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.export.ExportUtils;
import com.melrinia.sinker.export.json.OperationsRequest;
import com.melrinia.sinker.services.impl.export.model.MachineExportOpersRequest;
import com.melrinia.sinker.services.impl.export.model.MachineExportOpersResponse;
import com.melrinia.sinker.services.impl.export.model.OpersAccountData;
import com.melrinia.sinker.util.KeyCertificateUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Keeps no fields; all state of one export lives in locals, the zip stream, the keyIds set and the
 * response.
 */
public class MachineExportOperations {

    public MachineExportOpersResponse doExport(IVelnovioDao dao, IVelnovioDao clientDao,
            MachineExportOpersRequest request) throws SinkerException, DaoException {
        Map<ExtendedFilterField, String> filters = new HashMap<>();

        OperationsRequest.ExtendedFilterRequestData extendedFilter = request.getExtendedFilter();
        filters.put(ExtendedFilterField.CORR_NAME, extendedFilter.corrName);
        filters.put(ExtendedFilterField.CORR_BANK_BIC, extendedFilter.corrBankBic);
        filters.put(ExtendedFilterField.CORR_ACC, extendedFilter.corrAcc);
        filters.put(ExtendedFilterField.CORR_INN, extendedFilter.corrInn);
        filters.put(ExtendedFilterField.AMOUNT_FROM, extendedFilter.amountFrom);
        filters.put(ExtendedFilterField.AMOUNT_TO, extendedFilter.amountTo);
        filters.put(ExtendedFilterField.DOC_NUM, extendedFilter.docNum);
        filters.put(ExtendedFilterField.CHARGE_KBK, extendedFilter.chargeKbk);
        filters.put(ExtendedFilterField.OPER_DETAILS, extendedFilter.operDetails);
        filters.put(ExtendedFilterField.OPER_TYPE, extendedFilter.operType);
        filters.put(ExtendedFilterField.EF_NAME, extendedFilter.efName);
        filters.put(ExtendedFilterField.EF_VALUE, extendedFilter.efValue);
        filters.put(ExtendedFilterField.EF_OPERAND, extendedFilter.efOperand);

        // Null values are dropped because Collectors.toMap throws NullPointerException on a null
        // value; the engine therefore only sees fields that were actually filled, and every
        // account shares this same map.
        Map<ExtendedFilterField, String> reqFilters = filters.entrySet()
                .stream()
                .filter(entry -> entry.getValue() != null)
                .collect(Collectors.toMap(
                        Map.Entry::getKey, Map.Entry::getValue
                ));

        return doExport(dao, clientDao, request, reqFilters);
    }

    private MachineExportOpersResponse doExport(IVelnovioDao dao, IVelnovioDao clientDao, MachineExportOpersRequest request,
            Map<ExtendedFilterField, String> extendedFilters) throws SinkerException, DaoException {
        try {
            boolean oneFile = request.isOneFile();
            // With a single account no postfix is needed, so the client file name is used as is,
            // for example "opers.txt" instead of "opers_B_A.txt".
            if (!oneFile && request.getAccountsList().size() == 1) {
                oneFile = true;
            }

            // All entries get the same organization id, read once from the client database sync
            // info.
            long organizationId = clientDao.getClientIdFromSyncInfo();

            ExporterType exportFormat = request.getExportFormat();

            List<OpersExportInfo> exportInfo = new ArrayList<>();
            // Accounts differ only in id and external flag; dates, filters and sort state are
            // copied from the request to each one.
            for (OpersAccountData accountData : request.getAccountsList()) {
                OpersExportInfo opersExportInfo = new OpersExportInfo();
                opersExportInfo.setOrganizationId(organizationId);
                opersExportInfo.setAccountId(accountData.getAccountId());
                opersExportInfo.setExternal(accountData.isExternal());
                opersExportInfo.setStartDate(request.getBeginDate());
                opersExportInfo.setEndDate(request.getEndDate());
                opersExportInfo.setExtendedFilter(extendedFilters);
                opersExportInfo.setColumnSortState(request.getColumnSortState());

                exportInfo.add(opersExportInfo);
            }

            MachineExportOpersResponse response = new MachineExportOpersResponse();
            response.setAccountResults(new HashMap<>());

            // The process id is taken before the export even though it is only used when something
            // gets exported.
            String processId = String.valueOf(Handler.getNextProcessId());
            File exportFile = ExportUtils.createTempExportFile();
            try (ZipOutputStream zipOs = new ZipOutputStream(new FileOutputStream(exportFile), StandardCharsets.UTF_8)) {
                // The key id set is shared by all entries, so each distinct key gets at most one
                // certificate entry in the zip.
                Set<BigInteger> keyIds = new HashSet<>();

                // MULTICASH goes through exportOneFile like the other formats, so its data lands in
                // an open zip entry and every account is exported.
                boolean nothingToExport = true;
                if (oneFile) {
                    String fileName = correctFileName(exportFormat, request.getClientFileName());
                    // nothingToExport starts true and stays true only while every exportOneFile
                    // call reports that it wrote nothing.
                    nothingToExport &= exportOneFile(fileName, exportFormat, exportInfo, request.isNotEmptyOverturns(), dao, clientDao,
                            request.getAdditionalFields(), keyIds, zipOs, response);
                } else {
                    // Каждый счет выгружается в отдельный файл с постфиксом из БИК и номера счета.
                    for (OpersExportInfo oei : exportInfo) {
                        // The postfix is inserted before the name is corrected, so for XLSX
                        // "opers.xlsx" first becomes "opers_B_A.xlsx" and then "opers_B_A.xls".
                        String fileName = getFileNameWithPostfix(oei.isExternal(), oei.getAccountId(), clientDao, request.getClientFileName());
                        fileName = correctFileName(exportFormat, fileName);
                        nothingToExport &= exportOneFile(fileName, exportFormat, Collections.singletonList(oei),
                                request.isNotEmptyOverturns(), dao, clientDao, request.getAdditionalFields(), keyIds, zipOs, response);
                    }
                }

                // When nothing was exported, the zip is closed with no entries, nothing is
                // registered and fileId stays unset, so the response carries only the per-account
                // results.
                if (!nothingToExport) {
                    Handler.addExportFile(processId, exportFile.getPath());
                    response.setFileId(processId);
                    for (BigInteger keyId : keyIds) {
                        String certificate = KeyCertificateUtils.getPublicOperatorKeyCertificate(String.valueOf(keyId));
                        if (certificate != null) {
                            // Certificate entries are named after the key id with an .xml suffix
                            // and come after all data entries; ids without a certificate are
                            // skipped.
                            ZipEntry certEntry = new ZipEntry(keyId + ".xml");
                            zipOs.putNextEntry(certEntry);
                            zipOs.write(certificate.getBytes());
                            zipOs.closeEntry();
                        }
                    }
                }
            }

            // The response is returned after the try-with-resources has closed the zip, so a
            // registered file is already complete.
            return response;
        } catch (IOException e) {
            // Only IOException is converted here; DaoException and SinkerException from the engine
            // or lookups propagate unchanged.
            throw new SinkerException(4, "Ошибка при экспорте выписки");
        }
    }

    /**
     * Для формата XLSX заменяет расширение имени выходного файла на .xls.
     */
    private String correctFileName(ExporterType type, String fileName) {
        // For XLSX, "export.xlsx" becomes "export.xls", "report" becomes "report.xls" and "x.xls"
        // stays unchanged; other formats keep the name as given.
        if (type == ExporterType.XLSX) {
            if (!fileName.endsWith(".xls")) {
        		// Only the part after the last dot is replaced, so "a.b.xlsx" becomes "a.b.xls".
        		int pos = fileName.lastIndexOf(".");
                if (pos != -1) {
                	// удаляем имеющееся расширение
                    fileName = fileName.substring(0, pos);
                }
                fileName = fileName + ".xls";
            }
        }
        return fileName;
    }

    /**
     * Метод выгружает все операции описанные списком opersExportInfo в один файл
     */
    private boolean exportOneFile(String fileName, ExporterType exportFormat, List<OpersExportInfo> opersExportInfo,
            boolean notEmptyOverturns, IVelnovioDao dao, IVelnovioDao clientDao,
            Map<String, String> additionalFields, Set<BigInteger> keyIds, ZipOutputStream zipOs, MachineExportOpersResponse response)
            throws DaoException, SinkerException, IOException {
        // Output is buffered in memory first so that a zip entry is only opened when execute
        // reports something to export; the whole file content is held in memory at once.
        try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {

            boolean nothingToExport = execute(exportFormat, opersExportInfo, dao, clientDao,
                    additionalFields, keyIds, os, response, notEmptyOverturns);
            if (!nothingToExport) {
                ZipEntry ze = new ZipEntry(fileName);
                zipOs.putNextEntry(ze);
                zipOs.write(os.toByteArray());
                zipOs.closeEntry();
            }
            // A true value means this file produced no zip entry.
            return nothingToExport;
        }
    }

    /**
     * Метод экспортирует операции описанные в opersExportInfo указанным форматом
     */
    private boolean execute(ExporterType exportFormat, List<OpersExportInfo> opersExportInfo, IVelnovioDao dao,
            IVelnovioDao clientDao, Map<String, String> additionalFields, Set<BigInteger> keyIds,
            OutputStream os, MachineExportOpersResponse response, boolean notEmptyOverturns)
            throws DaoException, SinkerException {

        // Results are keyed by the OpersExportInfo objects passed in, which lets the status loop
        // map each result back to its account id.
        Map<OpersExportInfo, OpersExportResult> opersResults;

        switch (exportFormat) {
            case CSV:
                opersResults = (new OpersExportEngine()).exportAsCsv(opersExportInfo, os, dao, clientDao);
                break;
            case _1C:
                // 1C and IBANK2 receive the negated flag, so notEmptyOverturns false asks the
                // engine to include accounts with empty turnover.
                opersResults = (new OpersExportEngine()).exportAs1C(opersExportInfo, os, dao, clientDao, !notEmptyOverturns);
                break;
            case IBANK2:
                opersResults = (new OpersExportEngine()).exportAsIBank2(opersExportInfo, os, dao, clientDao, !notEmptyOverturns);
                break;
            case XLSX:
                // Only XLSX and MULTICASH read additionalFields; the other formats ignore it.
                opersResults = (new OpersExportEngine()).exportAsXlsx(opersExportInfo, additionalFields, os, dao, clientDao);
                break;
            case STF:
                opersResults = (new OpersExportEngine()).exportAsStf(opersExportInfo, os, dao, clientDao);
                break;
            case MULTICASH:
                // Every entry is exported, one MT940 message after another; additionalFields must
                // be non-null to read "vipNumber".
                opersResults = new HashMap<>();
                for (OpersExportInfo info : opersExportInfo) {
                    opersResults.putAll((new OpersExportEngine()).exportAsMulticash(info, os,
                            dao, clientDao, additionalFields.get("vipNumber")));
                }
                break;
            default:
                // Any other ExporterType fails with code 4 before anything is written to os.
                throw new SinkerException(4,
                        "Неподдерживаемый формат экспорта: " + exportFormat.getName());
        }

        // This is a local flag, separate from the caller's flag, and covers only the accounts in
        // this call.
        boolean nothingToExport = true;
        for (Map.Entry<OpersExportInfo, OpersExportResult> entry : opersResults.entrySet()) {
            OpersExportInfo info = entry.getKey();
            OpersExportResult result = entry.getValue();
            switch (result.getStatus()) {
                // Successful accounts are not added to accountResults, so that map lists only
                // empty or failed accounts.
                case OK:
                    nothingToExport = false;
                    // Boolean.valueOf yields true only for "true" (any case), so a missing
                    // property disables key collection; the property is read once per OK result.
                    boolean pdsEnabled = Boolean.valueOf(clientDao.getClientProperty("opers.PDS_enable"));
                    if (pdsEnabled && exportFormat == ExporterType.IBANK2) {
                        Set<BigInteger> resultKeyIds = result.getKeyIds();
                        if (resultKeyIds != null) {
                            keyIds.addAll(resultKeyIds);
                        }
                    }
                    break;
                case NO_OPERATION:
                    // With notEmptyOverturns false this forces false, so an account without
                    // operations still yields an entry; with true the flag is unchanged. For
                    // example, a single NO_OPERATION account with the flag false gets written.
                    nothingToExport &= notEmptyOverturns;
                    response.getAccountResults().put(info.getAccountId(), "NO_OPERATIONS");
                    break;
                case ERROR:
                    // An error stores the engine message for the account and leaves the flag as it
                    // is, so other accounts in the same file still decide it.
                    response.getAccountResults().put(info.getAccountId(), result.getMessage());
                    break;
                default:
                    // An unexpected status throws IllegalArgumentException, which doExport does
                    // not catch.
                    throw new IllegalArgumentException("Неверный статус результата экспорта выписки: "
                            + result.getStatus());
            }
        }
        return nothingToExport;
    }

    /**
     * Метод позволяет сформировать строку с постфиксом, содержащим номер и бик счета
     */
    private String getFileNameWithPostfix(boolean isExternal, long accountId, IVelnovioDao dao, String fileName) throws DaoException {
        String bic;
        String account;
        if (isExternal) {
            ExtAccountsInfo extAccountInfo = dao.findExtAccountsInfo(accountId);
            bic = extAccountInfo.getStringValue("BIC");
            account = extAccountInfo.getStringValue("ACCOUNT");
        } else {
            AccountInfo accountInfo = dao.findAccount((int) accountId);
            bic = accountInfo.bic;
            account = accountInfo.account;
        }
        String postfix = "_" + bic + "_" + account;
        // The postfix goes before the last dot, or at the end when there is no dot.
        int index = fileName.lastIndexOf(".");
        if (index == -1) {
            index = fileName.length();
        }
        return new StringBuilder(fileName).insert(index, postfix).toString();
    }

}
