/*
 * Specializes the operations helper for exporting documents of selected operations of one account,
 * picked by the hashes in an OperationDocumentsRequest. getOperationsReport builds its filter from
 * that request. getReportName chooses the download name. With several operations it builds a list
 * name spanning the export period; otherwise it builds a name from the single operation's dates,
 * number, account and description. StringBuilderWrapper joins the non-empty parts of each name
 * with underscores.
 */
package com.melrinia.sinker.export.opers;

import com.melrinia.ibank.print.ExtractOperationCode;
import com.melrinia.ibank.export.machine.opers.OperationsReport;
import com.melrinia.ibank.export.machine.opers.OpersExportInfo;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.core.AccountInfo;
import com.melrinia.sinker.core.ExtAccountsInfo;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.export.json.OperationDocumentsRequest;
import com.melrinia.sinker.services.impl.export.model.OperationDocumentExportData;
import com.melrinia.sinker.util.StringUtils;

import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Date;

public class DocumentsOpersExporterHelper extends AbstractOpersExporterHelper {
    private final OperationDocumentsRequest operationDocumentsRequest;
    /**
     * Pattern that incoming operation and document dates must match before they are reformatted
     * for file names.
     */
    private final static DateTimeFormatter DIRECT_DATE_FORMAT =  DateTimeFormatter.ofPattern("dd.MM.yyyy");


    DocumentsOpersExporterHelper(IVelnovioDao ibankDao, IVelnovioDao clientDao, OperationDocumentsRequest operationDocumentsRequest) {
        super(ibankDao, clientDao);
        this.operationDocumentsRequest = operationDocumentsRequest;
    }

    String getReportName(OperationDocumentExportData exportData) {
        String accountNumber;
        String currency;

        // Currency and account number come either from the CURRENCY and ACCOUNT fields of the
        // external account or from the local AccountInfo. Either lookup throws if the account does
        // not exist.
        if (operationDocumentsRequest.isExternal) {
            final ExtAccountsInfo accountInfo = findExtAccountById(operationDocumentsRequest.accountId);
            currency = (String) accountInfo.getValue("CURRENCY");
            accountNumber = (String) accountInfo.getValue("ACCOUNT");
        } else {
            final AccountInfo accountInfo = findAccountById(operationDocumentsRequest.accountId);
            currency = accountInfo.currency;
            accountNumber = accountInfo.account;
        }
        // With two or more operations, the period list name is returned. Otherwise element 0 is
        // read, so an empty operation list throws IndexOutOfBoundsException.
        if(exportData.getOperations().size() > 1) {
            return getListFileName(accountNumber, exportData.getBeginDate(), exportData.getEndDate());
        } else {
            OperationDocumentExportData.OperationInfo operationInfo = exportData.getOperations().get(0);
            return getFileName(exportData.getOperDate(), exportData.getDocDate(), exportData.getDocNumber(), exportData.getAppDocId(),
                    operationInfo.getCode(), accountNumber, currency, exportData.isExternal());
        }
    }

    private String getOperationDescription(String appdocid, boolean isExternal, String operationCode, String accountCurrency) {
        // The application wording applies only to a local account with a non-empty appdocid. In
        // every other case the description comes from the operation code and the account currency.
        final boolean isApplication = StringUtils.isNotEmpty(appdocid) && !isExternal; // Только с локального счета
        if (isApplication) {
            return "Приложение к выписке";
        }
        final ExtractOperationCode code = ExtractOperationCode.getOperationCode(operationCode, accountCurrency);
        return code.getDescription();
    }

    private String getListFileName(String account, Date operDateFrom, Date operDateTill) {
        // Each kept part gets its prefix, and parts are joined with '_'. For example, account A
        // gives Список_документов_по_счету_N_A_за_период_с_<from>_по_<till>, with both dates
        // written as dd-MM-yyyy.
        StringBuilderWrapper sb = new StringBuilderWrapper("_");
        sb
                .append("", "Список_документов")
                .append("по_счету_N_", account)
                .append("за_период_с_", MessageFormat.format("{0, date,dd-MM-yyyy}", operDateFrom))
                .append("по_", MessageFormat.format("{0, date,dd-MM-yyyy}", operDateTill));

        return sb.toString();
    }

    public String getFileName(String operDate, String docDate, String docNumber,
                              String appDocId, String operationCode, String account, String accountCurrency, boolean external) {

        // The operation date becomes yyyy-MM-dd and the document date becomes dd-MM-yyyy. Empty
        // inputs turn into null and are then skipped by the wrapper. A value that does not match
        // dd.MM.yyyy throws DateTimeParseException.
        String s = StringUtils.isEmpty(operDate) ? null : LocalDate.parse(operDate, DIRECT_DATE_FORMAT).format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
        operDate = s;
        s = StringUtils.isEmpty(docDate) ? null : LocalDate.parse(docDate, DIRECT_DATE_FORMAT).format(DateTimeFormatter.ofPattern("dd-MM-yyyy"));
        docDate = s;
        final String operDesc = getOperationDescription(appDocId, external, operationCode, accountCurrency);
        return getDocumentDesc(operDate, account, operDesc, docNumber, docDate);
    }

    private String getDocumentDesc(String operDate,
                                   String account,
                                   String operDesc,
                                   String docNumber,
                                   String docDate) {
        StringBuilderWrapper sb = new StringBuilderWrapper("_");
        sb
                .append("", operDate)
                .append("", account)
                .append("", operDesc)
                .append("N_", docNumber)
                .append("от_", docDate);
        // After the wrapper trims the ends, every inner space becomes an underscore. For example,
        // parts D, 123, description "X Y", number 7 and document date E give D_123_X_Y_N_7_от_E.
        return sb.toString().replaceAll(" ", "_");
    }

    /**
     * One printed operation document and the file name it is exported under
     * (ExportUtils.exportToZipFile).
     */
    public static class ExportOperation {
        private final net.sf.jasperreports.engine.JasperPrint jasperPrint;
        private final String fileName;

        public ExportOperation(net.sf.jasperreports.engine.JasperPrint jasperPrint, String fileName) {
            this.jasperPrint = jasperPrint;
            this.fileName = fileName;
        }

        public net.sf.jasperreports.engine.JasperPrint getJasperPrint() {
            return jasperPrint;
        }

        public String getFileName() {
            return fileName;
        }
    }

    static class StringBuilderWrapper {
        private StringBuilder sb;
        private final String delimiter;

        StringBuilderWrapper(String delimiter) {
            super();
            this.sb = new StringBuilder();
            this.delimiter = delimiter;
        }

        /**
         * A null or empty arg is skipped along with its prefix. The delimiter goes only between
         * kept parts, so a missing first part leaves no leading underscore; for example, appending
         * ("N_", "5") after "A" gives "A_N_5".
         */
        StringBuilderWrapper append(String separator, String arg) {
            if (!StringUtils.isEmpty(arg)) {
                if (sb.length() != 0) {
                    sb = sb.append(delimiter);
                }
                sb = sb.append(separator);
                sb = sb.append(arg);
            }
            return this;
        }

        @Override
        public String toString() {
            return sb.toString().trim();
        }
    }

    /**
     * Dates, sorting and the extended filter stay unset. The report is therefore narrowed by
     * organization, account, the external flag and the comma-joined hashes, and it is requested in
     * a format other than machine.
     */
    protected OperationsReport getOperationsReport() throws SinkerException {
        final OpersExportInfo oei = new OpersExportInfo();
        oei.setOrganizationId(operationDocumentsRequest.organizationId);
        oei.setAccountId(operationDocumentsRequest.accountId);
        oei.setExternal(operationDocumentsRequest.isExternal);
        oei.setOperationHash(StringUtils.join(operationDocumentsRequest.hashs, ","));
        return getOperationsReport(oei, false);
    }
}
