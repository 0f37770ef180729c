/*
 * Implements the print and export service contract by answering print-engine queries from two
 * DAOs: clientDao for client-side records and mainDao for bank branch and bank-employee key data.
 * The constructor builds its collaborators (bank, reference, system-property, log and exception
 * services plus a report helper), and most public methods forward to them unchanged. The remaining
 * methods load and reshape data themselves: print settings from the stored profile, partial
 * payment rows, acceptance summaries, budget codes, recipient and mailbox labels, accounts, key
 * details, report templates and images. DAO and sinker failures are turned into unchecked
 * exceptions, mostly through createException.
 */
package com.melrinia.sinker.export;

import __.DaoException;

import com.melrinia.ibank.print.IPrintSettings;
import com.melrinia.ibank.print.KeyInfo;
import com.melrinia.ibank.print.PrintResourcesInfo;
import com.melrinia.ibank.print.TimeFormater;
import com.melrinia.ibank.print.document.IBankService;
import com.melrinia.ibank.print.document.IExceptionService;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.IRefsService;
import com.melrinia.ibank.print.document.ISystemPropertiesService;
import com.melrinia.ibank.print.document.data.InfAccount;
import com.melrinia.ibank.print.document.data.InfAttach;
import com.melrinia.ibank.print.document.data.InfBank;
import com.melrinia.ibank.print.document.data.InfBudgetCode;
import com.melrinia.ibank.print.document.data.InfBudgetCodeSection;
import com.melrinia.ibank.print.document.data.InfCurrencyRate;
import com.melrinia.ibank.print.document.data.InfExportDocument;
import com.melrinia.ibank.print.document.data.InfFieldPair;
import com.melrinia.ibank.print.document.data.InfHistory;
import com.melrinia.ibank.print.document.data.InfHistoryRecord;
import com.melrinia.ibank.print.document.data.InfMMBankInvestment;
import com.melrinia.ibank.print.document.data.InfOrganization;
import com.melrinia.ibank.print.document.data.InfStatus;
import com.melrinia.ibank.print.document.data.InfTransitAccount;
import com.melrinia.ibank.print.entity.PartialPayFilterValues;
import com.melrinia.sinker.BudgetItemUtils;
import com.melrinia.sinker.DocumentHandler;
import com.melrinia.sinker.ExtractLoader;
import com.melrinia.sinker.GetKeysInfo;
import com.melrinia.sinker.OfflineUtils;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.Synchronizer;
import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.content.ContentMeta;
import com.melrinia.sinker.content.TypedContent;
import com.melrinia.sinker.core.AcceptCriteriaAcceptorsInfo;
import com.melrinia.sinker.core.AcceptCriteriaInfo;
import com.melrinia.sinker.core.AccountInfo;
import com.melrinia.sinker.core.BankBranchInfo;
import com.melrinia.sinker.core.BranchInfo;
import com.melrinia.sinker.core.BudgetCodeSectionInfo;
import com.melrinia.sinker.core.BudgetItemInfo;
import com.melrinia.sinker.core.ClientEmployee;
import com.melrinia.sinker.core.ExtAccountsInfo;
import com.melrinia.sinker.core.MailboxInfo;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.Profile;
import com.melrinia.sinker.core.SalaryTransitAccountsInfo;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.export.data.HistoryParser;
import com.melrinia.sinker.export.data.InfExportDocumentImpl;
import com.melrinia.sinker.export.data.InfOrganizationImpl;
import com.melrinia.sinker.services.impl.statement.model.StatementRequest;
import com.melrinia.sinker.services.impl.statement.model.StatementRequestExtFields;
import com.melrinia.sinker.services.rest.ServiceLogger;
import com.melrinia.sinker.util.DateUtils;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.util.StringUtils;
import com.melrinia.sinker.web.protocol.ListResponse;
import com.melrinia.util.xml.XMLElement;

import java.awt.Image;
import java.awt.Toolkit;
import java.awt.image.ImageObserver;
import java.io.IOException;
import java.math.BigInteger;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import net.sf.jasperreports.engine.JasperReport;

import sun.awt.image.ToolkitImage;

public class ExportService implements IExportService {
	
	/**
	 * System property whose boolean value, default false, is returned by getHideSalaryAmount.
	 */
	private static final String DOCUMENTS_SALARY_REGISTRY_HIDE_SALARY_AMOUNT = "documents.salary_registry.hide_salary_amount";
	/**
	 * Name of the profile child element holding print settings; it also names the empty element
	 * used when the profile has no such section.
	 */
	private static final String PRINT_SETTINGS_PROFILE_SECTION = "print";
	
	/**
	 * History states that wipe the acceptances collected so far in getAcceptsInfo, so that only
	 * acceptances made after a document's last return to new or draft are reported.
	 */
	private static final List<InfStatus> ACCEPTS_CLEANING_STATUSES = Collections.unmodifiableList(
			Arrays.asList(InfStatus.ST_NEW, InfStatus.ST_NEW_LOCAL, InfStatus.ST_DRAFT, InfStatus.ST_DRAFT_LOCAL));
	
	/**
	 * Principal codes 2 and 3; getKeyInfo reads keys from mainDao for these and from clientDao for
	 * every other code.
	 */
	private static final List<Integer> BANK_EMPLOYEE_PRINCIPALS = Arrays.asList(Integer.parseInt("2"), 3);

	private final IBankService bankService;
	private final IRefsService refsService;
	private final ISystemPropertiesService spService;
	private final LogService logService;
	private final IExceptionService exceptionService;
	/**
	 * Source for nearly all client data here; mainDao is used directly only for branch lookups,
	 * bank-employee keys and getBranchId, and both DAOs are also handed to the bank and reference
	 * services.
	 */
	private final IVelnovioDao clientDao;
	private final IVelnovioDao mainDao;
	private final ServiceLogger sLogger;
	private final ExportHelper exportHelper;

	/**
	 * Collaborators are created eagerly from the two DAOs; exceptionService is built before the
	 * ExportHelper so that a SinkerException from the helper can be rethrown through it.
	 */
	public ExportService(IVelnovioDao clientDao, IVelnovioDao mainDao, ServiceLogger sLogger) {
		this.clientDao = clientDao;
		this.mainDao = mainDao;
		this.sLogger = sLogger;
		bankService = new BankService(mainDao, clientDao);
		refsService = new RefsService(clientDao, mainDao);
		spService = new SystemPropertiesService(clientDao);
		logService = new LogService();
		exceptionService = new ExceptionService();
		try {
			exportHelper = new ExportHelper(clientDao);
		} catch (SinkerException e) {
			throw exceptionService.createException(e.getMessage(), e);
		}
	}

	@Override
	public Date getCurrentTime() {
		return new Date();
	}

	@Override
	public IPrintSettings loadPrintSettings() {
		final XMLElement profile = loadProfileXml();
		final IPrintSettings printSettings = parsePrintSettings(profile);
		return printSettings;
	}

	@SuppressWarnings("unchecked")
	private XMLElement loadProfileXml() {
		final Profile profileObj;
		try {
			profileObj = clientDao.load(Profile.class);
			if (profileObj != null) {
				final String profileStr = profileObj.getContent();
				final Map<String, Object> profileMap = (Map<String, Object>) OfflineUtils.parseObject(profileStr, Map.class);
				return OfflineUtils.toXml(profileMap);
			} else {
				throw createException(Messages.get("ClientsProfileNotFound"));
			}
		} catch (IOException | DaoException e) {
			throw createException(Messages.get("ClientsProfileNotFound"));
		}
	}

	/**
	 * Expects a "profile" element at the root. Only the first "print" child is used; when there is
	 * none, an empty element is passed instead, so ClientPrintSettings always receives an element,
	 * never null.
	 */
	private IPrintSettings parsePrintSettings(XMLElement profileXml) {
		final XMLElement profleSectionXml = profileXml.getSingleNode("profile");
		final Enumeration<XMLElement> printSettingsXmls = profleSectionXml.getNodes(PRINT_SETTINGS_PROFILE_SECTION);
		final XMLElement printSettingsXml = printSettingsXmls.hasMoreElements() ?
				printSettingsXmls.nextElement() : new XMLElement(PRINT_SETTINGS_PROFILE_SECTION);
		return new ClientPrintSettings(printSettingsXml);
	}

	@Override
	public InfOrganization getOrganization(long clientId) {
		// An empty DEPARTMENT_NAME is stored as null, so that callers see a missing department
		// rather than an empty string; the other three values are copied as read.
		String departmentName = spService.getSystemProperty("DEPARTMENT_NAME");
		String clientName = spService.getSystemProperty("NAME");
		Map<String, Object> values = new HashMap<>();
		values.put("DEPARTMENT_NAME", StringUtils.isNotEmpty(departmentName) ? departmentName : null);
		values.put("FULL_ORGANIZATION_NAME", clientName);
		values.put("INN", spService.getSystemProperty("INN"));
		values.put("KPP", spService.getSystemProperty("KPP"));
		return new InfOrganizationImpl(values);
	}

	@Override
	public List<Map<String, String>> loadPartialPayInfo(Map<String, String> values) throws Exception {
		StatementRequest request = createStatementRequest(values);
		String accountNumber = values.get("ACCOUNT");
		String bic = values.get("BRANCH");
		ExtractLoader extractLoader = new ExtractLoader();
		ListResponse<? extends Map<String, String>> listResponse =
				extractLoader.createContentListResponse(sLogger, clientDao, accountNumber, bic, request);
		return new ArrayList<>(listResponse.getContent());
	}

	@Override
	public List<Map<String, String>> loadPartialPayInfo(PartialPayFilterValues partialPayFilters, String payDocAbsId, Long accountId) {
		// Created per call and used only inside the sequential stream below.
		SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
		// The placeholders {0}, {1} and {2} line up with the operation code, the cipher list and
		// payDocAbsId passed after the expression in the call below.
		final String expression = "debit!=NULL && operationCode=={0} && zzzzzzPayDocCipher IN {1} && " +
				"zzzzzzzzzzzzzzzzPayDocAbsId=={2}";
		try {
			return clientDao.listPartialPayInfo(expression, partialPayFilters.getOperCodeValue(),
					partialPayFilters.getPayDocCiphers(), payDocAbsId).stream().map(account -> {
				Date documentDate = account.documentDate;
				Map<String, String> partialPayInfo = new HashMap<>();
				partialPayInfo.put("NPP", account.zzzzzzNumPartialPay);
				partialPayInfo.put("OD", sdf.format(account.date));
				// The DD key is always present but holds null when the operation has no document
				// date.
				partialPayInfo.put("DD", documentDate == null ? null : sdf.format(documentDate));
				partialPayInfo.put("ND", account.documentNumber);
				partialPayInfo.put("D", String.valueOf(account.debit));
				// RS is left out of the map entirely, rather than stored as null, when there is no
				// remainder sum.
				if(account.zzzzzzRemainderSum != null) {
					partialPayInfo.put("RS", String.valueOf(account.zzzzzzRemainderSum));
				}
				return partialPayInfo;
			}).collect(Collectors.toList());

		} catch (DaoException e) {
			String errorMessage = "Ошибка при получении операции, " +
					"по идентификатору платежного документа в АБС: " + payDocAbsId;
			throw new RuntimeException(errorMessage, e);
		}
	}

	@Override
	public boolean needFillPartialPayInfo(InfExportDocument doc) {
		// Returns true when the payer account is one of the client's accounts active on DATE_DOC
		// for the document's bank, otherwise true only if it exists as an external account for
		// that bank.
		final String payerAccount = doc.getValueByName("PAYER_ACCOUNT");
		String bic = bankService.getBankInfoFromRef(doc).getBic();
		try {
			List<AccountInfo> accounts = clientDao.findAccountsByActiveDate(bic, payerAccount, null, (Date) doc.get("DATE_DOC"));
			if (!accounts.isEmpty()) {
				return true;
			}
			ExtAccountsInfo externalAccount = clientDao.findExtAccountsInfo(bic, payerAccount, null);
			return externalAccount != null;
		} catch (DaoException e) {
			throw new RuntimeException(MessageFormat.format("Ошибка при получении внешнего счета. Account: {0}, bic: {1}", payerAccount, bic), e);
		}
	}

	/**
	 * Copies the request keys into a StatementRequest and its extended-filter part. Missing keys
	 * simply leave null values, except IS_EXT_ACCOUNT, which Boolean.parseBoolean turns into false
	 * unless it reads "true" in any case.
	 */
	private StatementRequest createStatementRequest(Map<String, String> values) {
		StatementRequest request = new StatementRequest();
		request.setAccountId(values.get("ACCOUNT_ID"));
		request.setClientId(values.get("CID"));
		request.setExternalAccount(Boolean.parseBoolean(values.get("IS_EXT_ACCOUNT")));
		// Dates are parsed only when present, so an absent BDATE or EDATE leaves that bound unset.
		if (values.get("BDATE") != null) {
			request.setBeginDate(DateUtils.parseDate(values.get("BDATE")));
		}
		if (values.get("EDATE") != null) {
			request.setEndDate(DateUtils.parseDate(values.get("EDATE")));
		}
		request.setPayDocNumber(values.get("PAY_DOC_NUM"));
		request.setPayDocDate(values.get("PAY_DOC_DATE"));
		request.setPayDocCipher(values.get("PAY_DOC_CIPHER"));
		request.setOperationCode(values.get("OPER_CODE"));
		request.setOperationHash(values.get("OPER_HASH"));

		StatementRequestExtFields statementRequestExtFields = new StatementRequestExtFields();
		statementRequestExtFields.setCorrespondentName(values.get("CORR_NAME"));
		statementRequestExtFields.setCorrespondentBankBic(values.get("CORR_BANK_BIC"));
		statementRequestExtFields.setCorrespondentAccount(values.get("CORR_ACC"));
		statementRequestExtFields.setCorrespondentInn(values.get("CORR_INN"));
		statementRequestExtFields.setMinAmount(values.get("AMOUNT_FROM"));
		statementRequestExtFields.setMaxAmount(values.get("AMOUNT_TO"));
		statementRequestExtFields.setNumDoc(values.get("DOC_NUM"));
		statementRequestExtFields.setChargeKbk(values.get("CHARGE_KBK"));
		statementRequestExtFields.setOperationDetails(values.get("OPER_DETAILS"));
		statementRequestExtFields.setOperationType(values.get("OPER_TYPE"));
		// "EMPTY" in EF_NAME marks the absence of an extended filter, and then the name, value and
		// operand are all skipped. A null EF_NAME passes this check, so the three null values are
		// copied.
		if (!"EMPTY".equals(values.get("EF_NAME"))) {
			statementRequestExtFields.setEfName(values.get("EF_NAME"));
			statementRequestExtFields.setEfValue(values.get("EF_VALUE"));
			statementRequestExtFields.setEfOperand(values.get("EF_OPERAND"));
		}
		request.setExtendedFilter(statementRequestExtFields);
		return request;
	}

	private String getKeyOwnerNameFromHistory(InfHistory history, String keyId) {
		// Walks the history from the last record back, so the newest record carrying the key
		// supplies the name. The loop ends with an exception, never null, when no record has the
		// key.
		for (int i = history.getRecordCount() - 1; i >= 0; --i) {
			InfHistoryRecord record = history.getRecord(i);
			if (record.getKeyId().equals(keyId)) {
				return record.getSubjectName();
			}
		}
		throw createException("Не удалось найти имя владельца ключа с идентификатором " + keyId);
	}

	@Override
	public String getSignStatusDescription(InfExportDocument doc) {
		// Returns the constant "true" whatever document is passed.
		return "true";
	}
	
	@Override
	public List<InfAttach> loadAttachments(Long id) {
		// The id is looked up as the document's external id. The wrapper is built with a null
		// content meta only to read the attachment list.
		List<InfAttach> list = null;
		try {
			PersistentDocument clientDocument = clientDao.loadExistDocumentByExtId(String.valueOf(id));
			InfExportDocumentImpl infExportDocument = new InfExportDocumentImpl(null, clientDocument);
			list = infExportDocument.getAttachments();
		} catch (SinkerException e) {
			throw createException(e);
		}
		return list;
	}

	@Override
	public Map<String, Object> loadAttachment(InfExportDocument doc, long id) {
		Map<String, Object> result;
		try {

			// Loads the attachment's typed content, converts it to values and lets the definition
			// for its type build the export map; DOC_NAME then carries that definition's
			// description. Any exception on the way is wrapped with a single message.
			TypedContent loadedAttach = DocumentHandler.loadAttach(clientDao, id);
			String docType = loadedAttach.getType();
			Object[] values = ContentConverter.fromTypedContent(loadedAttach);
			ContentMeta attachType = ContentConverter.getDocDef(docType);
			result = attachType.toExportMap(values);
			result.put("DOC_NAME", attachType.getDescription());
		} catch (Exception e) {
			throw createException("Ошибка при получении вложения", e);
		}
		return result;
	}

	@Override
	public Map<String, Object> getDocumentAcceptsInfo(InfExportDocument doc) {
		Long documentId = doc.getId();
		if (documentId == null) {
			return null;
		}
		Map<String, Date> acceptTimes = new HashMap<>();
		try {
			List<AcceptCriteriaInfo> acceptCriteriaInfoList = clientDao.listAcceptCriteriaInfo(documentId);
			if (acceptCriteriaInfoList.isEmpty()) {
				return null;
			}
			for (AcceptCriteriaInfo acceptCriteriaInfo : acceptCriteriaInfoList) {
				long acceptCriteriaId = acceptCriteriaInfo.getExternalId();
				List<AcceptCriteriaAcceptorsInfo> acceptCriteriaAcceptorsInfoList =
						clientDao.listAcceptCriteriaAcceptorsInfo(acceptCriteriaId);
				for (AcceptCriteriaAcceptorsInfo acceptCriteriaAcceptorsInfo : acceptCriteriaAcceptorsInfoList) {
					String actionTimestamp = acceptCriteriaAcceptorsInfo.getStringValue("TIMESTAMP");
					Date actionTime = DateUtils.parseTimestamp(actionTimestamp, true);
					final String keyId = acceptCriteriaAcceptorsInfo.getStringValue("MKEY_ID");
					Date newestActionTime = acceptTimes.get(keyId);
					if (newestActionTime == null || newestActionTime.before(actionTime)) {
						acceptTimes.put(keyId, actionTime);
					}
				}
			}
		} catch (DaoException e) {
			// The DaoException is not attached as the cause, so only the document id reaches the
			// caller.
			throw new RuntimeException("Ошибка при получении информации об акцептах" +
					" документа с id: " + doc.getId());
		}
		return getAcceptsInfoMap(doc, acceptTimes);
	}

	@Override
	public Map<String, Object> getAcceptsInfo(InfExportDocument doc) {
		InfHistory history = doc.getHistory();
		Map<String, Date> acceptTimes = new HashMap<>();
		// Records are taken in list order. An executed state with action code 40 stores the key's
		// time, a later one overwriting an earlier one; a cleaning status clears the map. For
		// example an acceptance by key A, then a return to draft, then an acceptance by key B
		// leaves only B.
		for (InfHistoryRecord record : history.getRecordList()) {
			final InfStatus stateCode = record.getStateCode();
			if (InfStatus.ST_EXECUTED == stateCode && record.getActionCode() == 40) {
				acceptTimes.put(record.getKeyId(), record.getActionTime());
			} else if (ACCEPTS_CLEANING_STATUSES.contains(stateCode)) {
				acceptTimes.clear();
			}
		}
		return getAcceptsInfoMap(doc, acceptTimes);
	}

	/**
	 * With no acceptances, the result holds noAcceptances and the formatted time of the change to
	 * ST_FOR_ACCEPTANCE. Otherwise it holds one item per key, with the owner name taken from the
	 * document history. A key absent from that history makes getKeyOwnerNameFromHistory throw.
	 */
	private Map<String, Object> getAcceptsInfoMap(InfExportDocument doc, Map<String, Date> acceptTimes) {
		Map<String, Object> results = new HashMap<>();
		if (acceptTimes.isEmpty()) {
			results.put("noAcceptances", Boolean.TRUE);
			results.put("timeLastStatus", TimeFormater.format(doc.getHistory()
					.getStateChangeRecord(InfStatus.ST_FOR_ACCEPTANCE)
					.getActionTime()));
		} else {
			final List<Map<String, Object>> acceptInfoItems = new ArrayList<>();
			for (Map.Entry<String, Date> entry : acceptTimes.entrySet()) {
				final String subjectName = getKeyOwnerNameFromHistory(doc.getHistory(), entry.getKey());
				final Map<String, Object> acceptInfoItem = new HashMap<>();
				acceptInfoItem.put("keyId", entry.getKey());
				acceptInfoItem.put("actionTime", entry.getValue());
				acceptInfoItem.put("subjectName", subjectName);
				acceptInfoItems.add(acceptInfoItem);
			}
			// The map entries come out in no fixed order, so the items are sorted by actionTime,
			// earliest first, to give a stable order.
			Collections.sort(acceptInfoItems, new Comparator<Map<String, Object>>() {
				@Override
				public int compare(Map<String, Object> o1, Map<String, Object> o2) {
					return ((Date) o1.get("actionTime")).compareTo((Date) o2.get("actionTime"));
				}
			});
			results.put("acceptInfoItems", acceptInfoItems);
		}
		return results;
	}

	@Override
	public List<InfBudgetCode> getBudgetCodesByRefId(long refId) {
		final List<InfBudgetCode> infBudgetCodes = new ArrayList<>();
		try {
			// For each budget item of the reference, its section is loaded to build the section
			// descriptor; an IS_DEFAULT value of 1 marks the default section.
			List<BudgetItemInfo> items = clientDao.listBudgetItem(refId);
			for (BudgetItemInfo item : items) {
				Long sectionId = (Long) item.getValue("SECTION_ID");
				BudgetCodeSectionInfo budgetCodeSection = clientDao.loadBudgetCodeSection(sectionId);
				Long value = (Long) budgetCodeSection.getValue("IS_DEFAULT");
				final InfBudgetCodeSection infBudgetCodeSection =
						new InfBudgetCodeSection(budgetCodeSection.getStringValue("NAME"),
								budgetCodeSection.getIntValue("TYPE"),
								value == 1);
				long budgetId = (Long) item.getValue("BUDGET_ID");
				String budgetIndex = item.getStringValue("CODE");
				BudgetItemInfo[] parents = BudgetItemUtils.loadItemAndParents(clientDao, budgetId, budgetIndex, sectionId);
				// Set when loadItemAndParents returns more than one element for this code.
				boolean hasNotConcrete = parents.length > 1;
				infBudgetCodes.add(new InfBudgetCode
						(budgetId, infBudgetCodeSection, hasNotConcrete, budgetIndex, item.getIntValue("NESTING_LEVEL")));
			}
		} catch (DaoException e) {
			throw createException(e);
		}
		return infBudgetCodes;
	}

	@Override
	public InfTransitAccount findTransitAccount(String theseId, InfExportDocument doc) {
		try {
			List<SalaryTransitAccountsInfo> transitAccountsInfoList = clientDao.list(SalaryTransitAccountsInfo.class);
			for (SalaryTransitAccountsInfo transitAccountsInfo : transitAccountsInfoList) {
				if (theseId.equals(transitAccountsInfo.getStringValue("COMMENTS"))) {
					String account = transitAccountsInfo.getStringValue("TRANSIT_ACC_NUM");
					String correspondentBankBic = transitAccountsInfo.getStringValue("TRANSIT_ACC_BIC");
					return new InfTransitAccount(account, correspondentBankBic);
				}
			}
		} catch (DaoException e) {
			throw createException("Ошибка при получении отделения банка");
		}
		return new InfTransitAccount(null, null);
	}

	@Override
	public InfFieldPair loadRecipientInfo(InfExportDocument doc) {
		// For documents in ST_DELIVERED_TO_CLIENT the SENDER field is shown, otherwise RECIPIENT;
		// the mailbox suffix is appended to its value, for example "X; branch name; mailbox name".
		final String fieldNameRecipientInfo =
				InfStatus.ST_DELIVERED_TO_CLIENT == doc.getStateCode() ? "SENDER" : "RECIPIENT";
		final String recipientInfo = doc.getValueByName(fieldNameRecipientInfo);
		String mailboxId = doc.getValueByName("MAILBOX_ID");
		final String mailboxNameWithDepartment = getMailboxName(mailboxId);
		return new InfFieldPair(fieldNameRecipientInfo, recipientInfo + mailboxNameWithDepartment);
	}

	@Override
	public InfFieldPair loadRecipientInfoForRecall(InfExportDocument originalDoc, Map<String, Object> fields) {
		final String recipient = (String) fields.get("RECIPIENT");
		// MAILBOX_ID is expected as a BigInteger in the fields map; when it is absent, no mailbox
		// suffix is added.
		String mailboxId = Optional.ofNullable((BigInteger) fields.get("MAILBOX_ID")).map(BigInteger::toString).orElse(null);
		final String mailboxNameWithDepartment = getMailboxName(mailboxId);
		return new InfFieldPair("RECIPIENT", recipient + mailboxNameWithDepartment);
	}

	/**
	 * Builds "; branch; mailbox", or just "; mailbox" when the mailbox has no department or the
	 * branch is not found. An empty id or a missing mailbox gives an empty string. A non-numeric
	 * id makes Long.valueOf throw NumberFormatException.
	 */
	private String getMailboxName(String docMailboxId) {
		StringBuilder sb = new StringBuilder();
		if (StringUtils.isNotEmpty(docMailboxId)) {
			MailboxInfo mailBox = getMailBox(docMailboxId);
			if (mailBox != null) {
				String mailboxName = mailBox.getStringValue("NAME");
				String departmentId = mailBox.getStringValue("DEPARTMENT_ID");
				if (StringUtils.isNotEmpty(departmentId)) {
					BranchInfo branch = getBranch(departmentId);
					if (branch != null) {
						String branchName = branch.getStringValue("NAME");
						sb.append("; ").append(branchName);
					}
				}
				sb.append("; ").append(mailboxName);
			}
		}
		return sb.toString();
	}

	private MailboxInfo getMailBox(String mailboxId) {
		try {
			return clientDao.findMailBox(Long.valueOf(mailboxId));
		} catch (DaoException e) {
			throw createException("Ошибка при получении почтового ящика");
		}
	}

	private BranchInfo getBranch(String departmentId) {
		try {
			// Branches are read from mainDao, while the mailbox itself comes from clientDao.
			return mainDao.loadBranchInfo(Long.valueOf(departmentId));
		} catch (DaoException e) {
			throw createException("Ошибка при получении отделения банка");
		}
	}

	@Override
	public String getDocumentOwnerName(InfExportDocument doc) {
		try {
			return clientDao.getClientName();
		} catch (DaoException e) {
			throw createException("Ошибка при загрузке наименования клиента", e);
		}
	}

	@Override
	public boolean getHideSalaryAmount(Long id) {
		// The result comes only from the system property, default false.
		return spService.getBooleanSystemProperty(DOCUMENTS_SALARY_REGISTRY_HIDE_SALARY_AMOUNT, false);
	}

	@Override
	public InfMMBankInvestment getMMBankInvestmentInfo(long accountId, long moneyAmount) {
		// Always throws; deposit information is not available through this service.
		throw new UnsupportedOperationException("Работа с депозитами в Офлайн-Банке не реализована для Условного Кредитора");
	}

	@Override
	public InfHistoryRecord getStateChangeRecordByStateCode(InfHistory history, InfStatus status) {
		return ExportUtils.getStateChangeRecordByStateCode(history, status);
	}

	@Override
	public boolean isBankEmployer() {
		// The no-argument form always answers false.
		return false;
	}

	@Override
	public boolean isBankEmployer(int type) {
		// Comparing the decimal string with "2" is the same as type == 2, so code 3, which
		// BANK_EMPLOYEE_PRINCIPALS also holds, gives false here.
		return "2".equals(Integer.toString(type));
	}

	@Override
	public String getBankCorrAcc(InfExportDocument doc) {
		// From here to getBankInfoByBranchId, each bank lookup is forwarded unchanged to
		// bankService.
		return bankService.getBankCorrAcc(doc);
	}

	@Override
	public String getBicCode(InfExportDocument doc) {
		return bankService.getBicCode(doc);
	}

	@Override
	public InfBank getBankInfoFromHistory(Date date, Long id) {
		return bankService.getBankInfoFromHistory(date, id);
	}

	@Override
	public InfBank getBankInfoFromRef(InfExportDocument doc) {
		return bankService.getBankInfoFromRef(doc);
	}

	@Override
	public InfBank getBankInfoByName(String departmentName) {
		return bankService.getBankInfoByName(departmentName);
	}

	@Override
	public InfBank getBankInfoFromBanksByBic(String bic) {
		return bankService.getBankInfoFromBanksByBic(bic);
	}

	@Override
	public InfBank getBankInfoFromInitAsByBic(String bic) {
		return bankService.getBankInfoFromInitAsByBic(bic);
	}

	@Override
	public InfBank getBankInfoByBranchId(long branchId) {
		return bankService.getBankInfoByBranchId(branchId);
	}

	@Override
	public String getCurrencyCodeName(String numericCode) {
		// From here to getBankCurrencyRates, currency, crypto, budget and thesaurus lookups are
		// forwarded unchanged to refsService.
		return refsService.getCurrencyCodeName(numericCode);
	}

	@Override
	public String getCodeByISOCode(String ISOCode) {
		return refsService.getCodeByISOCode(ISOCode);
	}

	@Override
	public String getNominativeCurrencyName(String code) {
		return refsService.getNominativeCurrencyName(code);
	}

	@Override
	public String getGenitiveCurrencyName(String code) {
		return refsService.getGenitiveCurrencyName(code);
	}

	@Override
	public String getAccusativeCurrencyName(String code) {
		return refsService.getAccusativeCurrencyName(code);
	}

	@Override
	public String getPrepositionalCurrencyName(String code) {
		return refsService.getPrepositionalCurrencyName(code);
	}

	@Override
	public String getAlphabeticCurrencyCode(String currencyNumericCode) {
		return refsService.getAlphabeticCurrencyCode(currencyNumericCode);
	}

	@Override
	public String getCryptoName(String oid) {
		return refsService.getCryptoName(oid);
	}

	@Override
	public String getCryptoOID(String title) {
		return refsService.getCryptoOID(title);
	}

	@Override
	public String getInterestPaymentPeriodDescription(String code) {
		return refsService.getInterestPaymentPeriodDescription(code);
	}

	@Override
	public int getBudgetSectionTypeCode(String sectionName) {
		return refsService.getBudgetSectionTypeCode(sectionName);
	}

	@Override
	public InfCurrencyRate findCurrencyRate(String numCode, String reldate) {
		return refsService.findCurrencyRate(numCode, reldate);
	}

	@Override
	public List<Map<String, String>> getThesaurusContent(String typeId, Map<String, String> criteria, String[] topicCodes) {
		return refsService.getThesaurusContent(typeId, criteria, topicCodes);
	}

	@Override
	public Map<String, String> getThesaurusTopic(String refId, Map<String, String> criteria) {
		return refsService.getThesaurusTopic(refId, criteria);
	}

	@Override
	public List<Map<String, Object>> getBankCurrencyRates(long branchId, long currencyId, Date effectiveDate) {
		return refsService.getBankCurrencyRates(branchId, currencyId, effectiveDate);
	}

	@Override
	public Boolean getBooleanSystemProperty(String name) {
		// System property reads from here to getBooleanClientOrSystemProperty are forwarded to
		// spService with their defaults.
		return spService.getBooleanSystemProperty(name);
	}

	@Override
	public boolean getBooleanSystemProperty(String name, boolean defaultValue) {
		return spService.getBooleanSystemProperty(name, defaultValue);
	}

	@Override
	public String getSystemProperty(final String name) {
		return spService.getSystemProperty(name);
	}

	@Override
	public String getSystemProperty(String key, String default_value) {
		return spService.getSystemProperty(key, default_value);
	}

	@Override
	public int getIntSystemProperty(String key, int default_value) {
		return spService.getIntSystemProperty(key, default_value);
	}

	@Override
	public InfStatus getStatusByProperty(String key, InfStatus default_value) {
		return spService.getStatusByProperty(key, default_value);
	}

	@Override
	public boolean getBooleanClientOrSystemProperty(long clientId, String name, boolean defaultValue) {
		return spService.getBooleanClientOrSystemProperty(clientId, name, defaultValue);
	}

	@Override
	public void logError(String s, Throwable ex) {
		// Logging and the three exception factories below forward to logService and
		// exceptionService, and the factories only build the exception; callers must throw it
		// themselves.
		logService.logError(s, ex);
	}

	@Override
	public RuntimeException createException(String message) {
		return exceptionService.createException(message);
	}

	@Override
	public RuntimeException createException(Throwable cause) {
		return exceptionService.createException(cause);
	}

	@Override
	public RuntimeException createException(String message, Throwable cause) {
		return exceptionService.createException(message, cause);
	}

	@Override
	public Locale getPrintLocale() {
		// Печать всегда выполняется в локали ru_RU
		return new Locale("ru", "RU");
	}

	@Override
	public KeyInfo getKeyInfo(long keyId, int principal) {
		GetKeysInfo getKeysInfo = new GetKeysInfo();
		try {
			IVelnovioDao dao = BANK_EMPLOYEE_PRINCIPALS.contains(principal) ? mainDao : clientDao;
			return getKeysInfo.loadKeysInfo(dao).stream()
					.filter(keyObj -> keyObj.id == keyId)
					.findFirst()
					.map(keyObj -> new KeyInfo(keyObj.zzBeginDate, keyObj.endDate, keyObj.ownerFIO))
					.orElse(null);
		} catch (SinkerException e) {
			throw createException("Ошибка при загрузке информации по ключам", e);
		}
	}

	@Override
	public String getBossFullName() {
		try {
			List<ClientEmployee> employees = clientDao.listClientEmployees();
			for (ClientEmployee employee : employees) {
				// Takes the first employee with role BOSS whose status is ACTIVE or BLOCKED. The
				// name is "last first patronymic"; a null patronymic leaves a trailing space that
				// trim removes. Returns null when no employee matches.
				if ("BOSS".equals(employee.role) && Arrays.asList("ACTIVE", "BLOCKED").contains(employee.status)) {
					return (
							employee.lastName
									+ " "
									+ employee.firstName
									+ " " +
									(employee.patronymic != null ? employee.patronymic : "")
					).trim();
				}
			}
		} catch (DaoException e) {
			throw createException("Ошибка при загрузке наименования руководителя", e);
		}
		return null;
	}

	@Override
	public JasperReport loadPrintForm(PrintResourcesInfo printResourcesInfo) {
		try {
			// The module name and file name locate the compiled template through ExportHelper; a
			// SinkerException becomes a RuntimeException with the cause kept.
			return exportHelper.getJasperReport(printResourcesInfo.getModuleName(), printResourcesInfo.getFileName());
		} catch (SinkerException e) {
			throw new RuntimeException("Ошибка при загрузке отчета", e);
		}
	}

	@Override
	public Image loadImage(PrintResourcesInfo printResourcesInfo) {
		Image image = null;
		Map<String, byte[]> customFormMap = exportHelper.getCustomForm(printResourcesInfo.getModuleName());
		if (customFormMap != null) {
			byte[] bytes = customFormMap.get(printResourcesInfo.getFileName());
			if (bytes != null && bytes.length > 0) {
				// Toolkit.createImage may decode the bytes later, so the image is preloaded below
				// before it is returned.
				image = Toolkit.getDefaultToolkit().createImage(bytes);
			}
		}
		if (image != null) {
			preLoadImage(image);
		}
		return image;
	}

    /**
	 * Запускает загрузку изображения и ожидает её окончания, но не дольше одной секунды.
	 *
	 * @param image объект изображения, который нужно загрузить
	 */
    private void preLoadImage(Image image) {
        // Использование дополнительного синхронизатора для возможности приостанавливать
        // работу, ожидая окончание загрузки изображения:
        final ImageObserver localImageObserver = (ImageObserver) new ImageObserver() {
            /**
             * @see ImageObserver#imageUpdate(Image, int, int, int, int, int)
             */
            @Override
            public synchronized boolean imageUpdate(Image img, int infoflags, int x, int y, int width, int height) {
                // Если и правда конец загрузки, то будим ожидающий поток,
                // иначе продолжаем следить:
                if ((infoflags & ALLBITS) == 0) {
                    // Returning true keeps the observer registered, so later updates keep arriving
                    // until ALLBITS is set.
                    return true;
                } else {
                    notifyAll();
                    // Returning false tells the image that this observer needs no further updates.
                    return false;
                }
            }
        };
        // The monitor is taken before preload starts. imageUpdate is synchronized on the same
        // observer, so a finishing update cannot call notifyAll until wait has released the
        // monitor, and the wake-up cannot be lost.
        synchronized (localImageObserver) {
            ((ToolkitImage) image).preload(localImageObserver);
            try {
                // Если ждать до предела, то окончание загрузки изображения не наступило,
                // но хоть какая-то страховка есть:
                localImageObserver.wait(1000);
            } catch (InterruptedException e) {
                // An interrupt during the wait is rethrown unchecked, so loadImage fails instead
                // of returning a partly loaded image.
                throw new RuntimeException(e);
            }
        }
    }

	@Override
	public InfHistory getHistory(String docType, long docId) {
		try {
			// The document is found by docId alone, and its history is parsed from the "H"
			// attribute.
			PersistentDocument doc = clientDao.findDocument(String.valueOf(docId));
			return HistoryParser.parseHistory(doc.getAttribule("H"));
		} catch (SinkerException e) {
			throw new RuntimeException("Ошибка при загрузке истории документа", e);
		}
	}

	@Override
	public Date getBankTimestamp() {
		// The time of the last synchronization, as Synchronizer reports it, rather than a fresh
		// read of the current time.
		return Synchronizer.getLastSyncTime();
	}

	@Override
	public InfAccount getInfAccount(long accountId, boolean isExternal) {
		InfAccount infAccount = new InfAccount();
		try {
			if (isExternal) {
				ExtAccountsInfo extAccountsInfo = clientDao.findExtAccountsInfo(accountId);
				if (extAccountsInfo == null) {
					throw new RuntimeException("Счет с идентификатором " + accountId + " не найден");
				}
				infAccount.setAccount(extAccountsInfo.getStringValue("ACCOUNT"));
				infAccount.setBankBic(extAccountsInfo.getStringValue("BIC"));
				infAccount.setComments(extAccountsInfo.getStringValue("COMMENTS"));
				// The stored TYPE string must be numeric, or Integer.parseInt throws
				// NumberFormatException.
				infAccount.setType(Integer.parseInt(extAccountsInfo.getStringValue("TYPE")));
				infAccount.setCurrency(extAccountsInfo.getStringValue("CURRENCY"));

			} else {
				// The id is narrowed to int, so it must fit that range; for example 2147483648
				// would become -2147483648.
				AccountInfo accountInfo = clientDao.findAccount((int) accountId);
				if (accountInfo == null) {
					throw new RuntimeException("Счет с идентификатором " + accountId + " не найден");
				}
				infAccount.setAccount(accountInfo.account);
				infAccount.setBankBic(accountInfo.bic);
				infAccount.setComments(accountInfo.zzzzzComments);
				infAccount.setType(accountInfo.type);
				infAccount.setCurrency(accountInfo.currency);
			}
		} catch (DaoException e) {
			throw new RuntimeException("Ошибка при получении информации о счете с идентификатором " + accountId, e);
		}
		return infAccount;
	}

	@Override
	public long getBranchId(String bic) {
		try {
			// The BIC is resolved through mainDao; the DaoException is not kept as the cause.
			BankBranchInfo bankBranchInfo = mainDao.loadBankBranchInfo(bic);
			return bankBranchInfo.branchId;
		} catch (DaoException e) {
			throw new RuntimeException("Ошибка при получении идентификатора банка с БИК: " + bic);
		}
	}

	@Override
	public InfExportDocument loadDocument(String docType, String docId) {
		PersistentDocument clientDocument;
		try {
			clientDocument = clientDao.loadExistDocumentByExtId(docId);
		} catch (SinkerException e) {
			throw createException(e);
		}
		ContentMeta attachType = ContentConverter.getDocDef(clientDocument.getType());
		return new InfExportDocumentImpl(attachType, clientDocument);
	}
}
