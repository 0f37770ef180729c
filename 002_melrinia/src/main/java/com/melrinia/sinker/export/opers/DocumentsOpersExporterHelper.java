/*
 * Builds the printable documents for selected account operations, either as a list of filled
 * Jasper prints for a zip or as names and account data for one combined export. getAccountInfo
 * assembles client, account and bank details from the DAOs. getOperationsReport fetches report
 * rows filtered by the requested hashes. getFilledData walks those rows, fills a Jasper form for
 * each matched row and gives each one a unique, folder-prefixed file name. getFilledData removes
 * each matched hash from the request's list, so a later getOperationsReport call on the same
 * instance filters only by the hashes that remain.
 */
package com.melrinia.sinker.export.opers;

import __.Ff;

import com.melrinia.ibank.export.ExtractOperationCode;
import com.melrinia.ibank.export.machine.opers.OperationsReport;
import com.melrinia.ibank.export.machine.opers.OpersExportInfo;
import com.melrinia.ibank.print.CommonOpersDocumentContentHelper;
import com.melrinia.ibank.print.ExporterType;
import com.melrinia.ibank.print.IUserAccountInfo;
import com.melrinia.ibank.print.util.JasperDocumentInfo;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.content.ContentField;
import com.melrinia.sinker.content.ContentMeta;
import com.melrinia.sinker.core.AccountInfo;
import com.melrinia.sinker.core.BankBranchInfo;
import com.melrinia.sinker.core.BanksDetailsHistory;
import com.melrinia.sinker.core.ClientInfoData;
import com.melrinia.sinker.core.ExtAccountsInfo;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.RussianSWIFTInfo;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.export.ExportHelper;
import com.melrinia.sinker.export.ExportService;
import com.melrinia.sinker.export.ExportUtils;
import com.melrinia.sinker.export.json.OperationDocumentsRequest;
import com.melrinia.sinker.export.util.JasperPrintFiller;
import com.melrinia.sinker.services.impl.export.model.OperationDocumentExportData;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.util.StringUtils;

import java.text.MessageFormat;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javafx.util.Pair;

import net.sf.jasperreports.engine.JasperPrint;
import net.sf.jasperreports.engine.JasperReport;
import net.sf.jasperreports.engine.data.JRMapCollectionDataSource;

public class DocumentsOpersExporterHelper extends AbstractOpersExporterHelper{
	
	/**
	 * Shared by every method; its hash list is consumed by getFilledData.
	 */
	private final OperationDocumentsRequest operationDocumentsRequest;
	/**
	 * Pattern of the operation and document date strings in report rows, which getFileName
	 * reparses into other patterns.
	 */
	private final static DateTimeFormatter DIRECT_DATE_FORMAT = DateTimeFormatter.ofPattern("dd.MM.yyyy");
	private final ExportHelper exportHelper;

	DocumentsOpersExporterHelper(IVelnovioDao clientDao, IVelnovioDao ibankDao, OperationDocumentsRequest operationDocumentsRequest) throws SinkerException {
		super(clientDao, ibankDao);
		// Jasper forms are loaded through this helper, built on the ibank DAO, while enclosure
		// documents are read through the client DAO.
		this.exportHelper = new ExportHelper(ibankDao);
		this.operationDocumentsRequest = operationDocumentsRequest;
	}

	Pair<String, List<ExportOperation>> getFilledData(ExporterType exporterType, Date beginDate, Date endDate) throws SinkerException {
        // Mapping from document type to form, passed to getJasperForm for each row.
        Map jasperDocs = ExportHelper.getJasperDocs();

        List<ExportOperation> filledOperations = new ArrayList<>();

        Iterator<Map<String, String>> operIterator = getOperationsReport().getTopics();
        // Forms loaded during this call, keyed by entity name, so each form is loaded once however
        // many rows use it.
        Map<String, JasperReport> jasperReports = new HashMap<>();
        IUserAccountInfo accountInfo = getAccountInfo();

        CommonOpersDocumentContentHelper commonOpersDocumentContentHelper = new CommonOpersDocumentContentHelper(accountInfo, new ExportService(clientDao, ibankDao, null));
        // This is the request's own list, not a copy, so removing from it below changes the
        // request itself.
        List<String> hashs = operationDocumentsRequest.hashs;
        // Names already given in this call; getFileName checks them to add numbered suffixes.
        List<String> fileNames = new ArrayList<>();
        while (operIterator.hasNext()) {
            Map<String, String> operation = operIterator.next();
            String hash = operation.get("HASH");
            // A matched hash is removed, so a second row with the same hash is skipped unless the
            // request listed it twice; rows whose hash was not requested are ignored.
            if(hashs.contains(hash)){
            	hashs.remove(hash);
            	ExtractOperationCode oc = ExtractOperationCode.getOperationCode(operation.get("OC"), accountInfo.getCurrency());
            	String docType = "doc/" + oc.getDocType();
            	String operationDescription = getOperationDescription(operation.get("ADI"), operationDocumentsRequest.isExternal, operation.get("OC"), accountInfo);
                // The name is built from the row's OD, AC, DD and ND values and is registered
                // before filling, so later duplicates in this call get suffixes.
                String fileName = getFileName(operation.get("OD"), operation.get("AC"), operation.get("DD"), operation.get("ND"), fileNames, operationDescription);
                fileNames.add(fileName);
                try {
                	List<Map<String, Object>> contentMapList = new ArrayList<>();
                    Map<String, Object> forReportContent = new HashMap<>();
                    String appDocId = operation.get("ADI");
                    // Rows with an ADI value use the enclosure form and the stored document's
                    // fields, except on external accounts, which use the operation's own form and
                    // user data.
                    if (StringUtils.isNotEmpty(appDocId) && !operationDocumentsRequest.isExternal) {
                        docType = "doc/enclosure";
                        Map<String, Object> values = getEnclosureContent(appDocId);
                        forReportContent.put("user-data", values);
                    } else {
                        forReportContent.put("user-data", commonOpersDocumentContentHelper.prepareUserData(operation));
                    }
					JasperReport jasperReport = getJasperForm(jasperReports, exportHelper, docType, jasperDocs);
					forReportContent.put("bank-data", commonOpersDocumentContentHelper.prepareBankData(operation));
                    contentMapList.add(forReportContent);
                    // A single data-source row holds the user-data and bank-data maps, and no
                    // report parameters are passed.
                    JasperPrint jasperPrint = new JasperPrintFiller(clientDao, oc.getDocType(), exporterType).fill(jasperReport,
                            new JRMapCollectionDataSource(contentMapList), Collections.emptyMap());
                    // Rows with a non-empty D value go to the Исходящие folder and all others to
                    // Входящие, giving paths such as Входящие/<name>.
                    String fn = !StringUtils.isEmpty(operation.get("D")) ? "Исходящие" : "Входящие";
                    fn = MessageFormat.format("{0}/{1}", fn, fileName);
                    filledOperations.add(new ExportOperation(jasperPrint, fn));
                } catch (Exception e) {
                    throw new SinkerException(4, Messages.get("ExportError"), e);
                }
            }
        }
        // With exactly one document, the result takes that document's folder-prefixed path; with
        // none or several, it takes the period list name.
        return new Pair<>(filledOperations.size() == 1 ? filledOperations.get(0).getFileName() : getListFileName(accountInfo.getClientAccount(), beginDate, endDate), filledOperations);
    }

	/**
	 * Gives the title for the combined export: the period list name when there is more than one
	 * operation, otherwise a name for the first operation built from the export data rather than
	 * from report rows. An empty operations list makes get(0) throw.
	 */
	String getReportName(OperationDocumentExportData data) {
		IUserAccountInfo accountInfo = getAccountInfo();
		String clientAccount = accountInfo.getClientAccount();
		if (data.getOperations().size() > 1) {
			return getListFileName(clientAccount, data.getBeginDate(), data.getEndDate());
		} else {
			OperationDocumentExportData.OperationInfo oper = data.getOperations().get(0);
			String operationDescription = getOperationDescription(data.getAppDocId(), data.isExternal(), oper.getCode(), accountInfo);
			// An empty list is passed because a single name needs no suffix.
			String fileName = getFileName(data.getOperDate(), clientAccount, data.getDocDate(), data.getDocNumber(), Collections.emptyList(), operationDescription);
			return fileName;
		}
	}

	/**
	 * Non-external rows with an application document id get the fixed enclosure label; all others
	 * use the description of their operation code for the account currency.
	 */
	private String getOperationDescription(String appDocId, boolean isExternal, String oper, IUserAccountInfo accountInfo) {
		if (StringUtils.isNotEmpty(appDocId) && !isExternal) {
		    return "Приложение к выписке";
        } else {
            ExtractOperationCode oc = ExtractOperationCode.getOperationCode(oper, accountInfo.getCurrency());
            return oc.getDescription();
        }
	}

    /**
     * Produces Список_документов_по_счету_N_<account>_за_период_с_<begin>_по_<end>, with dates as
     * dd-MM-yyyy; an empty account drops its part together with its prefix.
     */
    private String getListFileName(String clientAccount, Date beginDate, Date endDate) {
		StringBuilderWrapper sb = new StringBuilderWrapper();
		sb
		.append("","Список_документов")
		.append("_по_счету_N_", clientAccount)
		.append("_за_период_с_", MessageFormat.format("{0, date,dd-MM-yyyy}", beginDate))
		.append("_по_", MessageFormat.format("{0, date,dd-MM-yyyy}", endDate));
        return sb.toString();
    }

	/**
	 * The operation date goes from dd.MM.yyyy to yyyy-MM-dd and the document date to dd-MM-yyyy;
	 * empty dates drop their parts, and a non-empty value in another pattern throws
	 * DateTimeParseException.
	 */
	private String getFileName(String operDate, String clientAccount, String docDate, String docNumber, List<String> fileNames, String operationDescription) {
		String operDateStr = StringUtils.isEmpty(operDate) ? null : LocalDate.parse(operDate, DIRECT_DATE_FORMAT).format(DateTimeFormatter.ofPattern("yyyy-MM-dd"));
		// дата документа
		String docDateStr = StringUtils.isEmpty(docDate) ? null : LocalDate.parse(docDate, DIRECT_DATE_FORMAT).format(DateTimeFormatter.ofPattern("dd-MM-yyyy"));
		String fileName = getDocumentDesc(operDateStr, clientAccount, operationDescription,
				docNumber, docDateStr);

		// Suffixes stack on the current name: if X and X_(1) are both taken, the loop first yields
		// X_(1) and then X_(1)_(2).
		int count = 1;
		while (fileNames.contains(fileName)) {
			fileName = MessageFormat.format("{0}_({1})", fileName, count++);
		}
		return fileName;
	}

    /**
     * Joins the parts with fixed separators and skips empty ones; for example, no operation date,
     * account 123, description A B, number 7 and no document date give _123_A_B_N_7.
     */
    private String getDocumentDesc(String operationDate, String clientEndAcc, String operDescript, String docNumber, String docDate) {
		StringBuilderWrapper sb = new StringBuilderWrapper();
		sb
		.append("", operationDate)
		.append("_", clientEndAcc)
		.append("_", operDescript)
		.append("_N_", docNumber)
		.append("_от_", docDate);
		// Trimming in toString runs first, so only inner spaces become underscores.
		return sb.toString().replaceAll(" ", "_");
	}
	
	/**
	 * Appends prefix and value together only when the value is non-empty, so a missing part leaves
	 * no dangling separator.
	 */
	static class StringBuilderWrapper{
		private StringBuilder sb = new StringBuilder();

		private StringBuilderWrapper() {}

		StringBuilderWrapper append(String prefix, String value) {
			if(!StringUtils.isEmpty(value)) {
				sb = sb.append(prefix);
				sb = sb.append(value);
			}
			return this;
		}
		
		@Override
		public String toString() {
			return sb.toString().trim();
		}
	}

	/**
	 * Pairs a filled print with its folder-prefixed path inside the zip.
	 */
	public static class ExportOperation {
		private final JasperPrint jasperPrint;
		private final String fileName;

		public ExportOperation(JasperPrint jasperPrint, String fileName) {
			this.jasperPrint = jasperPrint;
			this.fileName = fileName;
		}

		public JasperPrint getJasperPrint() {
			return jasperPrint;
		}

		public String getFileName() {
			return fileName;
		}
	}

    /**
     * Builds a new account view on every call, from client info and from either the external or
     * the internal account named by the request.
     */
    protected IUserAccountInfo getAccountInfo() {
        OfflineUserAccountInfo accountInfo = new OfflineUserAccountInfo();
        ClientInfoData clientInfo = getClientInfo(operationDocumentsRequest.organizationId);
        accountInfo.clientName = clientInfo.getMainProperty("NAME");
        accountInfo.clientInn = clientInfo.getMainProperty("INN");
        accountInfo.clientKpp = clientInfo.getMainProperty("KPP");
        // The correspondent flag is true only when TYPE is the string 5.
        accountInfo.isBankCorrespondent = "5".equals(clientInfo.getMainProperty("TYPE"));

        OpersExportInfo opersExportInfo = new OpersExportInfo();
        opersExportInfo.setOrganizationId(operationDocumentsRequest.organizationId);
        opersExportInfo.setAccountId(operationDocumentsRequest.accountId);
        if (operationDocumentsRequest.isExternal) {
            ExtAccountsInfo extAccountsInfo = findExtAccountById(opersExportInfo);
            accountInfo.currency = (String) extAccountsInfo.getValue("CURRENCY");
            accountInfo.clientAccount = (String) extAccountsInfo.getValue("ACCOUNT");
            String bankIdentityCode = (String) extAccountsInfo.getValue("BIC");
            accountInfo.bankBic = bankIdentityCode;
            String accountType = extAccountsInfo.getStringValue("TYPE");
            // Accounts of TYPE 201 get the fixed bank name Касса, with no bank lookup and no
            // correspondent account; all other external accounts take name and account from the
            // bank found by BIC.
            if ("201".equals(accountType)) {
                accountInfo.bankName = "Касса";
            }
            else {
                RussianSWIFTInfo russianSWIFTInfo = getExternalBankInfo(bankIdentityCode);
                accountInfo.bankName = russianSWIFTInfo.name;
                accountInfo.corrAccount = russianSWIFTInfo.account;
            }
        }
        else {
            AccountInfo accountInfoData = findAccountById(opersExportInfo);
            accountInfo.currency = accountInfoData.currency;
            accountInfo.clientAccount = accountInfoData.account;

            String bankIdentityCode = accountInfoData.bic;
            // Internal accounts take bank name and correspondent account from the client's own
            // bank list, looked up by BIC.
            Map clientBankInfo = clientInfo.getBank(bankIdentityCode, "BIC");
            accountInfo.bankName = (String) clientBankInfo.get("NAME");
            accountInfo.bankBic = bankIdentityCode;
            accountInfo.corrAccount = (String) clientBankInfo.get("BIC_ACC");

            long id = getBranchId(bankIdentityCode);
            // Only internal accounts get bank history, so the date-dependent getters on external
            // accounts always return the fixed fields.
            accountInfo.historyItems = ExportUtils.getSortedBankHistoryItems(id);
        }
        return accountInfo;
    }

    /**
     * Both a missing branch and a DAO failure become unchecked exceptions, which propagate out of
     * getAccountInfo.
     */
    private long getBranchId(String bankIdentityCode) {
        try {
            BankBranchInfo bankBranchInfo = ibankDao.loadBankBranchInfo(bankIdentityCode);
            if (bankBranchInfo == null) {
                throw new RuntimeException("Не найден банк с БИК: " + bankIdentityCode);
            }
            return bankBranchInfo.branchId;
        } catch (Ff ff) {
            throw new RuntimeException("Ошибка при получении идентификатора банка с БИК: " + bankIdentityCode);
        }
    }

    /**
     * Inner class filled field by field by getAccountInfo; bank name, BIC and correspondent
     * account are resolved per command date from history, falling back to the stored values.
     */
    public class OfflineUserAccountInfo implements IUserAccountInfo{

        private String bankName;
        private String bankBic;
        private String corrAccount;
        private boolean isBankCorrespondent;
        private String clientName;
        private String clientInn;
        private String clientKpp;
        private String clientAccount;
        private String currency;
        private List<BanksDetailsHistory> historyItems;

        @Override
        public String getBankName(Date dateOfCommand) {
            String bankName = getHistoryField(dateOfCommand, "NAME");
            return bankName == null ? this.bankName : bankName;
        }

        @Override
        public String getBankBic(Date dateOfCommand) {
            String bankBic = getHistoryField(dateOfCommand, "BIC");
            return bankBic == null ? this.bankBic : bankBic;
        }

        @Override
        public String getCorrAccount(Date dateOfCommand) {
            String corrAccount = getHistoryField(dateOfCommand, "BILL_CORR");
            return corrAccount == null ? this.corrAccount : corrAccount;
        }

        @Override
        public boolean isBankCorrespondent() {
            return isBankCorrespondent;
        }

        @Override
        public String getClientName() {
            return clientName;
        }

        @Override
        public String getClientInn() {
            return clientInn;
        }

        @Override
        public String getClientKpp() {
            return clientKpp;
        }

        @Override
        public String getClientAccount() {
            return clientAccount;
        }

        @Override
        public String getCurrency() {
            return currency;
        }

        /**
         * Returns the field from the first history item, in list order, whose DATE_TILL is after
         * the given date. A date on or after every DATE_TILL, or a null field in the matched item,
         * yields null and so the fallback. A null DATE_TILL or a null date throws
         * NullPointerException.
         */
        private String getHistoryField(Date date, String historyField) {
            if (historyItems != null) {
                for (BanksDetailsHistory historyItem : historyItems) {
                    Date dateTill = (Date) historyItem.getValue("DATE_TILL");
                    if (dateTill.after(date) == true) {
                        return historyItem.getStringValue(historyField);
                    }
                }
            }
            return null;
        }
    }

    /**
     * Loads the stored document by external id and copies each field listed in its content
     * definition, with its typed value, into the map used as the report's user-data.
     */
    private Map<String, Object> getEnclosureContent(String appDocId) throws Exception {
        PersistentDocument doc = clientDao.loadExistDocumentByExtId(appDocId);
        ContentMeta contentMeta = ContentConverter.getDocDef(doc.getType());
        Map<String, Object> values = new HashMap<>();
        for (ContentField field : contentMeta.getFields()) {
            String fieldName = field.getName();
            Object value = doc.getTypedValue(fieldName);
            values.put(fieldName, value);
        }
        return values;
    }

    /**
     * The cache is keyed by entity name, not by doc type, so doc types that map to the same entity
     * share one loaded form.
     */
    private JasperReport getJasperForm(Map<String, JasperReport> jasperReports, ExportHelper exportHelper, String docType, Map jasperDocs) throws Exception {
        JasperDocumentInfo jasperInfo = ExportUtils.getJasperInfo(docType, jasperDocs);
        String entityName = jasperInfo.getEntityName();
        JasperReport jasperReport = jasperReports.get(entityName);
        if (jasperReport == null) {
			jasperReport = exportHelper.getJasperReport(entityName,jasperInfo.getFormName());
			jasperReports.put(entityName, jasperReport);
        }
        return jasperReport;
    }

    /**
     * Filters by the request's hashes joined with commas, with no begin or end date; because
     * getFilledData removes matched hashes, calling this after it narrows the filter.
     */
    protected OperationsReport getOperationsReport() throws SinkerException {
        OpersExportInfo opersExportInfo = new OpersExportInfo();
        opersExportInfo.setOrganizationId(operationDocumentsRequest.organizationId);
        opersExportInfo.setAccountId(operationDocumentsRequest.accountId);
        opersExportInfo.setExternal(operationDocumentsRequest.isExternal);
        opersExportInfo.setOperationHash(StringUtils.join(operationDocumentsRequest.hashs, ","));
        //Дату с и по ставим пустую
        return getOperationsReport(opersExportInfo, false);
    }
}
