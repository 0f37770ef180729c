/*
 * Routes each request, by its uid string, to a RequestHandler registered in the constructor's
 * table, refusing non-read-only handlers while Worker reports a sync process. It also holds
 * process-wide static state: the main database and its DAO set up by init, an optional client
 * database mounted after a password check, a lazily opened address database, two trace logs, a
 * session attribute map, an export-file map and a process id counter. getLog prefers the client or
 * update log and falls back to the main log. init must run before the export-file methods and
 * getIbankDao are used, and down releases both databases and both logs.
 */
package com.melrinia.sinker;

import __.pw;
import __.px;

import com.melrinia.sinker.core.CladdrCity;
import com.melrinia.sinker.core.CladdrDistrict;
import com.melrinia.sinker.core.CladdrRegion;
import com.melrinia.sinker.core.CladdrSettlement;
import com.melrinia.sinker.core.CladdrStreet;
import com.melrinia.sinker.core.ClientSyncInfo;
import com.melrinia.sinker.core.RefsMetaInfo;
import com.melrinia.sinker.core.ReplicationStatus;
import com.melrinia.sinker.core.RussianSWIFTInfo;
import com.melrinia.sinker.core.SWIFTInfo;
import com.melrinia.sinker.dao.DaoFactory;
import com.melrinia.sinker.dao.DatabaseManager;
import com.melrinia.sinker.dao.IVelnovioCladdrDao;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.dao.SystemProperties;
import com.melrinia.sinker.export.ExportDocuments;
import com.melrinia.sinker.export.ExportPaymentList;
import com.melrinia.sinker.export.ExportReport;
import com.melrinia.sinker.export.budget_reports.MachineExportBudgetCashFlowAndCalendarReports;
import com.melrinia.sinker.export.budget_reports.MachineExportBudgetItemReport;
import com.melrinia.sinker.export.budget_reports.MachineExportBudgetReport;
import com.melrinia.sinker.export.counteragents.MachineExportCounteragents;
import com.melrinia.sinker.export.notification_statistic.MachineExportNotificationStatisticReport;
import com.melrinia.sinker.export.salary.ExportSalaryRegistry;
import com.melrinia.sinker.export.salary.employees.MachineExportSalaryEmployees;
import com.melrinia.sinker.services.impl.document.DocumentListLoader;
import com.melrinia.sinker.thesaurus.RefInformator;
import com.melrinia.sinker.util.LoggerFileOutputStream;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.util.StringUtils;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.Response;
import com.melrinia.util.Utils;
import com.melrinia.util.log.TraceLog;
import com.melrinia.util.xml.XMLElement;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Dispatches requests to the registered handlers and manages the databases and logs.
 * 
 */

public class Handler {
	/**
	 * DAO over maindb, assigned in init; while it is still null, getLaunchMode returns the default
	 * mode.
	 */
	private static IVelnovioDao ibankDao;
	
	/**
	 * Created on the first successful getCladdrDao call; stays null if the address database check
	 * there fails.
	 */
	private static IVelnovioCladdrDao claddrDao;

	/**
	 * Keyed by request uid. Several keys map to one shared instance (for example three thesaurus
	 * uids share one loader), so any state such a handler keeps is shared across those uids.
	 */
	private Hashtable<String, RequestHandler> handlers = new Hashtable<String, RequestHandler>();

	private static pw maindb;

	/**
	 * Non-null exactly while a client database is mounted; isClientDbMount and setDBPassword
	 * depend on this.
	 */
	private static pw clientdb;

	/**
	 * Per-client log or the "update" log; when null, getLog falls back to ibankLog.
	 */
	private static TraceLog log;

	/**
	 * Main log, created in init only if absent and discarded by down, so a later init creates it
	 * again.
	 */
	private static TraceLog ibankLog;

	/**
	 * Maps an export uid to its file name. It is null until init runs, and each init call replaces
	 * it with an empty map, dropping earlier entries.
	 */
	private static HashMap<String, String> exportFiles;
	
	// generate process identifier
	private static final AtomicLong PROCESS_ID_GENERATOR = new AtomicLong(1L);

	/**
	 * Allowed launch mode values are these two and "1"; getLaunchMode returns COMPANY_EMPLOYER
	 * when no valid value is stored.
	 */
	public static final String COMPANY_EMPLOYER = "0";
	public static final String BANK_EMPLOYER = "2";
	
	/**
	 * One map for the whole process, not per user; a plain HashMap with no synchronization.
	 */
	private static final Map<String, Object> SESSION_ATTRIBUTES = new HashMap<String, Object>();

	/**
	 * initLogger sets every new log to INFO_LEVEL, while writeDebugLog writes its messages at
	 * DEBUG_LEVEL.
	 */
	private static final int INFO_LEVEL = 2;
	private static final int DEBUG_LEVEL = 3;

	/**
	 * Null before init has run and after down.
	 */
	public static pw getMainDatabase() {
		return maindb;
	}

	public static IVelnovioDao getIbankDao() {
		return ibankDao;
	}

	public static pw getClientDatabase() {
		return clientdb;
	}

	/**
	 * Any exception from the bridge yields null. The stack trace is printed except for "pay_sheet"
	 * and names starting with "struct", whose lookup failures stay silent.
	 */
	public static XMLElement getDocDefenition(String docName) {
		try {
			return JsBridgeProxy.getInstance().getXmlDef(docName);
		} catch (Exception e) {
			if (("pay_sheet".compareTo(docName) == 0) || (docName.startsWith("struct")))
				return null;
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Overwrites any earlier value for the same key.
	 */
	public static void setSessionAttribute(String key, Object value) {
		SESSION_ATTRIBUTES.put(key, value);
	}

	public static Object getSessionAttribute(String key) {
		return SESSION_ATTRIBUTES.get(key);
	}

	public static void removeSessionAttribute(String key) {
		SESSION_ATTRIBUTES.remove(key);
	}

	/**
	 * Returns null on any bridge failure, so callers cannot tell a missing resource from an error.
	 */
	public static Map getResource(String doc, String id) {
		try {
			return JsBridgeProxy.getInstance().getResource(doc, id);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public static String getResourceAsString(String doc, String id) {
		try {
			return JsBridgeProxy.getInstance().getResourceAsString(doc, id);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Uses the same failure handling as getDocDefenition: null always, and a quiet null for
	 * "pay_sheet" and "struct…" names.
	 */
	public static Map getDocMeta(String docName) {
		try {
			return JsBridgeProxy.getInstance().getMeta(docName);
		} catch (Exception e) {
			if (("pay_sheet".compareTo(docName) == 0) || (docName.startsWith("struct")))
				return null;
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * The order matters: the log is created first so that the environment dump and later failures
	 * have somewhere to go, then the main database, its DAO, the indexes, SystemProperties and
	 * RefInformator.
	 */
	public static void init() {
        exportFiles = new HashMap<String, String>();
        
		try {
			if (ibankLog == null) {
				ibankLog = initLogger("iBank");
			}
			// getLog returns ibankLog here unless a client or update log is already open.
			printEnvironment();
			
			maindb = DatabaseManager.getDatabase("iBank.odb");
			maindb.b();
			ibankDao = (IVelnovioDao) DaoFactory.createDao(IVelnovioDao.class, maindb);
			
			long time = System.currentTimeMillis();
			// создание индекса по бикам		
			maindb.a(RussianSWIFTInfo.class, "bic", true);
			// bicIndexTime both ends the BIC timing and starts the SWIFT timing.
			long bicIndexTime = System.currentTimeMillis();
			writeDebugLog("Построен индекс по БИК-ам: " + (bicIndexTime - time) + " ms");
			
			// The SWIFT key is rebuilt only when that schema already exists in the main database.
			if (ibankDao.existsSchema(SWIFTInfo.class)) {
				// перестроение индекса по всем кодам SWIFT
				ibankDao.createPrimaryKey("bic", true, SWIFTInfo.class);
				writeDebugLog("Построен индекс по кодам SWIFT: " + (System.currentTimeMillis() - bicIndexTime) + " ms");
			}
			
			// The log handed to SystemProperties is whatever getLog returns at this moment.
			SystemProperties.init(ibankDao, Handler.getLog());
			RefInformator.init();
		} catch (px e) {
			Handler.writeLog("При открытии iBank.odb", e);
			throw new RuntimeException(e);
		} catch (SinkerException e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * Режим запуска: "0", "1" или "2", по умолчанию "0"
	 * @return launch mode
	 */
	public static String getLaunchMode() {
		// The default "0" is kept when the DAO is not yet set, when loading fails, or when the
		// stored "launch" value is not one of the three allowed strings.
		String launch = COMPANY_EMPLOYER;

        if (ibankDao != null) {
            try {
            	RefsMetaInfo rfinfo = ibankDao.load(RefsMetaInfo.class);
                String l = rfinfo.refs.get("launch");
                // Any other stored value, such as "3" or null, is ignored.
                if (COMPANY_EMPLOYER.equals(l) || "1".equals(l) || BANK_EMPLOYER.equals(l))
                    launch = l;
            } catch (px e) {
                // The px failure is logged and the default is returned.
                Handler.getLog().write(e);
            }
        }

		return launch;
	}

	/**
	 * All handler objects are built eagerly here; an exception from any of their constructors
	 * propagates and no Handler is created.
	 */
	public Handler() throws SinkerException {
		handlers.put("LOAD_PROFILE", new ProfileLoader());
		handlers.put("LOAD_OFFLINE_PROFILE", new OfflineProfileLoader());
		handlers.put("STORE_PROFILE", new ProfileSaver());
		handlers.put("STORE_OFFLINE_PROFILE", new OfflineProfileSaver());
		handlers.put("CLIENT_INFO", new ClientPropertiesLoader());
		handlers.put("REGISTRY_INFO", new RegistryInfoLoader());

		// One instance serves three uids, so state inside it is shared between those requests.
		ReferenceContentsLoader rcLoader = new ReferenceContentsLoader(true);
		handlers.put("GET_THESAURUS", rcLoader);
		handlers.put("GET_THESAURUS_NON_BLOCKED", rcLoader);
		handlers.put("GET_TOPIC_LIST", rcLoader);
		handlers.put("GET_TOPIC", new ReferenceItemLoader());
		handlers.put("SAVE_TOPIC", new ReferenceItemSaver());
		handlers.put("DEL_TOPIC", new ReferenceItemRemover());

		handlers.put("CREATE_DOCUMENT", new DocumentCreator());
		handlers.put("SAVE_DOC", new DocumentSaver());
		handlers.put("SIGN_DOC", new DocumentSigner());
		handlers.put("DEL_DOC", new DocumentRemover());

		// Registered under both LOAD_DOC and LOAD_CH_DOC.
		DocumentLoader docLoader = new DocumentLoader();
		handlers.put("LOAD_DOC", docLoader);
		handlers.put("LOAD_CH_DOC", docLoader);

		// Shared by the document list and salary registry payment list uids.
		DocumentListLoader docListLoader = new DocumentListLoader();
		handlers.put("DOC_LIST", docListLoader);
		handlers.put("SALARY_REGISTRY_PAYMENT_LIST", docListLoader);
		
		handlers.put("CREATE_VIP", new ExtractLoader());
		handlers.put("GET_DOC_HIST", new HistoryLoader());

		handlers.put("SAVE_ATTACH", new AttachSaver());
		handlers.put("COPY_ATTACH", new AttachCopier());

		handlers.put("DEL_ATTACH", new AttachRemover());
		handlers.put("GET_ATTACH", new AttachLoader());
		handlers.put("FILE_UPLOAD", new FileUploader());
		handlers.put("FILE_DOWNLOAD", new FileDownload());
		handlers.put("ALL_FILE_DOWNLOAD", new AllFileDownload());

		handlers.put("SAVE_DOC_RCPT", new DocumentRecipientsSaver());

		handlers.put("GET_BANK", new BanksLoader());
		handlers.put("SET_DOC_READED", new SetDocumentReaded());
		handlers.put("GET_TIME", new GetTime());
		handlers.put("GET_PROPERTIES", new PropertiesLoader());

		handlers.put("CHANGE_DOC_STATE", new StateChanger());

		handlers.put("HANDLE_DOC_LINKS", new ProcessDocLinks());

		handlers.put("STORE_CLIENT_COMMENT", new SaveDocumentComment());
		handlers.put("DEL_CLIENT_COMMENT", new DelDocumentComment());

		// отчеты по бюджетным заявкам/расходам
		handlers.put("GET_BUDGET_REPORT", new BudgetReportLoader());
		handlers.put("GET_CASH_FLOW_REPORT", new CashFlowReportLoader());
		handlers.put("GET_BUDGET_CALENDAR_REPORT", new BudgetCalendarReportLoader());
		handlers.put("GET_BUDGET_ITEM_OPERATIONS", new BudgetOperationLoader());
		handlers.put("GET_BUDGET_EXPENSE_ITEMS", new BudgetExpenseListLoader());
		handlers.put("GET_BUDGET_CODES_SECTIONS", new BudgetCodesSectionsLoader());

		handlers.put("TRANSACTION", new ExecuteTransactionEmulator());
		handlers.put("FDOC_LIST", new FDocumentListLoader());
		handlers.put("GET_BUDGET_LIST", new BudgetListLoader());
		handlers.put("GET_CONTRACTS", new ContractsLoader());
		handlers.put("GET_CONTRACT_REPORT", new ContractReportLoader());
		handlers.put("GET_CONTRACT", new GetContract());

		handlers.put("GET_SMS_REPORT", new SmsReportLoader());

		handlers.put("GET_KEYS_INFO", new GetKeysInfo());
		handlers.put("GET_INDEXES", new GetIndexesHandler());

		handlers.put("GET_BANK_RATES", new GetBankCrossRatesInfo());

		handlers.put("GET_ACCEPT_LIMITS", new AcceptLimitsReportLoader());
		
		handlers.put("CHECK_ACCEPT_BEFORE_SAVE", new CheckAcceptBeforeSaveHandler());
		handlers.put("CHECK_ACCEPT_BEFORE_SIGN", new CheckAcceptBeforeSignHandler());

		handlers.put("GET_DOC_ACCEPT_CRITERIA", new GetDocAcceptCriteria());
        
        // Экспорт
        handlers.put("EXPORT_DOC", new ExportDocuments());
        handlers.put("EXPORT_REPORT", new ExportReport());

        handlers.put("GET_STATE_CHARGES", new StateChargesLoader());
        handlers.put("GET_INVESTMENT_REFS", new GetInvestmentRefs());
        handlers.put("GET_WORKDAYS", new GetWorkdays());
        
        //Выгрузка данных по контрагентам
        handlers.put("MACHINE_EXPORT_COUNTERAGENTS", new MachineExportCounteragents());
        
        //Выгрузка статистики по уведомлениям
        handlers.put("MACHINE_EXPORT_NOTIFICATION_STATISTIC_REPORT", new MachineExportNotificationStatisticReport());
        
        //Выгрузка реестра зарплатных платежей
        handlers.put("EXPORT_SALARY_REGISTRY", new ExportSalaryRegistry());
        
        //Выгрузка списка сотрудников
        handlers.put("MACHINE_EXPORT_SALARY_EMPLOYEES", new MachineExportSalaryEmployees());
        
        // Выгрузка данных по БЭП
        handlers.put("MACHINE_EXPORT_BUDGET_REPORT", new MachineExportBudgetReport());
        
        // Выгрузка отчетов БДС и Бюдж.Календаря
        handlers.put("MACHINE_EXPORT_BUDGET_CASH_FLOW_AND_CALENDAR_REPORTS",
        		new MachineExportBudgetCashFlowAndCalendarReports());
        
        //Выгрузка данных по операциям БЭП
        handlers.put("MACHINE_EXPORT_BUDGET_ITEM_REPORT", new MachineExportBudgetItemReport());
		
		// Выгрузка списка зарплатных платежей
		handlers.put("EXPORT_PAYMENT_LIST", new ExportPaymentList());

        handlers.put("GET_INVESTMENT_OPEN_NUMBER_WITHIN_AGREEMENT", new GetInvestmentOpenNumWithinAgreement());

        handlers.put("GET_INIT_DATES_FOR_EXTRACT", new GetInitDatesForExtract());
        
        handlers.put("GET_EXPORTED_FILE", new GetExportedFileHandler());

        handlers.put("MACHINE_EXPORT_PAYMENT_REGISTRY", new MachineExportPaymentRegistry());
        handlers.put("MACHINE_EXPORT_ENCLOSURE", new com.melrinia.sinker.export.enclosures.MachineExportEnclosure());
        
        // Загрузка файлов при импорте
        handlers.put("IMPORT_UPLOAD", new ImportFilesUploader());
        handlers.put("IMPORT_UPLOAD_DICT", new ImportDctFilesUploader());

        // Импорт документов
        handlers.put("IMPORT_DOCUMENTS", new ImportDocuments());

        // Работа с контрактами
        handlers.put("GET_CURM_CONTRACT", new GetCurmContractHandler());
        handlers.put("EXPORT_CURM_CONTRACT", new ExportCurmContract());

		// Загрузка веб-текстов
		handlers.put("GET_WEB_TEXT", new GetWebTextsHandler());
		// Загрузка данных о сотрудниках клиента
		handlers.put("GET_CLIENT_EMPLOYEES", new GetClientEmployees());
		// Загрузка ГТД
		GetCurmGtdHandler gtdHandler = new GetCurmGtdHandler();
		handlers.put("GET_CURM_GTD", gtdHandler);
		handlers.put("GET_CURM_GTD_NON_BLOCKED", gtdHandler);
		// Отчет по ГТД
		handlers.put("GET_CURM_GTD_REPORT", new CurmGtdReportLoader());
		//Получение списка частичных платежей
		handlers.put("GET_PARTIAL_PAYMENTS", new GetPartialPayments());
	}

	/**
	 * Each database is released in its own try block, so a px failure on the main database still
	 * lets the client database be released. Proxy DAOs are removed before c() is called on each
	 * database.
	 */
	public static void down() {
		try {
			if (maindb != null) {
				DaoFactory.removeAllProxyDao(maindb);
				maindb.c();
			}
		} catch (px e) {
			Handler.writeLog("При закрытии iBank.odb", e);
		}
		try {
			if (clientdb != null) {
				DaoFactory.removeAllProxyDao(clientdb);
				clientdb.c();
			}
		} catch (px e) {
			Handler.writeLog("При закрытии clientDb", e);
		}

		// Both references are cleared even if c() threw, so isClientDbMount reports false
		// afterwards.
		maindb = null;
		clientdb = null;
		// The logs are closed after the databases, so close failures can still be written to them.
		if (log != null) {
			log.write("Конец работы");
			log.close();
			log = null;
		}
		if (ibankLog != null) {
			ibankLog.write("Конец работы");
			ibankLog.close();
			ibankLog = null;
		}
	}

	/**
	 * Enumerates every uid registered in the constructor.
	 */
	public Enumeration getServices() {
		return handlers.keys();
	}

	/**
	 * An unknown uid fails with code 4. A handler that is not read-only is refused while a sync
	 * runs. Elapsed time is written at debug level in finally, so it is also logged when invoke
	 * throws, e.g. "::: DOC_LIST in 120 ms".
	 */
	public Response doRequest(Request request) throws Exception {
		RequestHandler handler = handlers.get(request.uid);
		if (handler == null)
			throw new SinkerException(4, Messages.get("HandlerNotFound", request.uid));

		if (!handler.isReadOnly() && Worker.isSynchProcess())
			throw new SinkerException(4, Messages.get("RequestDeniedOnSynchTime"));

		long time = System.currentTimeMillis();
		try {
			return handler.invoke(request);
		} finally {
			writeDebugLog("::: " + request.uid + " in " + (System.currentTimeMillis() - time) + " ms");
		}
	}

	/**
	 * Applies the same uid and sync checks as doRequest but returns the handler without invoking
	 * or timing it.
	 */
	public RequestHandler getRequestHandler(String uid) throws SinkerException {
		RequestHandler handler = handlers.get(uid);
		if (handler == null)
			throw new SinkerException(4, Messages.get("HandlerNotFound", uid));

		if (!handler.isReadOnly() && Worker.isSynchProcess())
			throw new SinkerException(4, Messages.get("RequestDeniedOnSynchTime"));

		return handler;
	}

	@Deprecated
	public static List<Content> getClients() throws SinkerException {
		// Scans the "db" directory for ".odb" files. tmp.odb, iBank.odb and claddr.odb are
		// skipped, and these names are compared case-insensitively, while the ".odb" suffix test
		// is case-sensitive.
		try {
			List<Content> res = new ArrayList<Content>();

			File dbDirectory = new File("db");
			for (String fileName : dbDirectory.list()) {
				if (fileName.endsWith(".odb") && !fileName.equalsIgnoreCase("tmp.odb")
						&& !fileName.equalsIgnoreCase("iBank.odb")
						&& !fileName.equalsIgnoreCase("claddr.odb")) {
					File file = new File(fileName);
					if (!file.isDirectory()) {
						pw db = DatabaseManager.getDatabase(fileName);
						// Each client database is opened only to read its name and is released via
						// c() in finally, even when reading the name fails.
						try {
							db.b();
							IVelnovioDao userDao = (IVelnovioDao) DaoFactory.createDao(IVelnovioDao.class, db);

							Content client = new Content();
							String clientName = userDao.getClientName();

							// The ID drops the four-character ".odb" suffix, so "12345.odb"
							// becomes "12345".
							client.put("ID", fileName.substring(0, fileName.length() - 4));
							client.put("NAME", clientName);
							res.add(client);
						} finally {
							db.c();
						}
					}
				}
			}

			return res;
		} catch (Exception e) {
			// Any failure in the scan is logged and reported as a code 4 SinkerException.
			Handler.writeLog("При получении списка клиентов", e);
			throw new SinkerException(4, Messages.get("GetClientsListError"), e);
		}
	}

	public static void mountClientDB(String userId, String pass) throws px, SinkerException {
		// A previously mounted client database is released first, so at most one is held at a
		// time.
		if (clientdb != null) {
			DaoFactory.removeAllProxyDao(clientdb);
			clientdb.c();
		}

		clientdb = DatabaseManager.getDatabase(userId + ".odb");
		clientdb.b();
		IVelnovioDao userDao = (IVelnovioDao) DaoFactory.createDao(IVelnovioDao.class, clientdb);

		ClientSyncInfo clientSyncInfo = userDao.load(ClientSyncInfo.class);
		// When the stored password is empty, the given one must also be empty (null or "").
		// Otherwise it must match exactly, so a stored "" with pass null is accepted, while a
		// stored "abc" with pass "" is rejected.
		if (StringUtils.isEmpty(clientSyncInfo.password) ? StringUtils.isEmpty(pass) : clientSyncInfo.password.equals(pass)) {
			if (log != null) {
				// This message goes to the previous client log just before that log is closed.
				writeLog("Монтируется БД клиента " + userId);
				log.close();
			}
			// From here on, getLog returns this per-client log named "<userId>.log".
			log = initLogger(userId);
			clientdb.a(ReplicationStatus.class, "doc_id");
		} else {
			// On a mismatch the database is released and clientdb is cleared before throwing.
			// mountClientDbIfExists recognises this failure by its message text.
			DaoFactory.removeAllProxyDao(clientdb);
			clientdb.c();
			clientdb = null;
			throw new RuntimeException(Messages.get("InvalidPassword"));
		}
	}

	/**
	 * True exactly while a client database is mounted.
	 */
	public static boolean isClientDbMount() {
		if (clientdb != null)
			return true;

		return false;
	}

	public static void unmountClientDB() throws px, SinkerException {
		// Unmounting is refused with code 4 while a sync runs.
		if (Worker.isSynchProcess())
			throw new SinkerException(4, Messages.get("RequestDeniedOnSynchTime"));

		if (clientdb != null) {
			clientdb.c();
			clientdb = null;
		}
		// Once the client log is closed and cleared, getLog falls back to ibankLog.
		if (log != null) {
			log.write("Конец работы");
			log.close();
			log = null;
		}
	}

	/**
	 * Requires a mounted client database. The stored value is what mountClientDB later compares
	 * against.
	 */
	public static void setDBPassword(String pass) throws SinkerException {
		String invalidChars = Utils.findCp1251UnsupportedChars(pass);
		// Passwords containing characters that cp1251 cannot encode are rejected, and the message
		// lists those characters.
		if (invalidChars != null){
			throw new SinkerException(4, MessageFormat.format("Недопустимые символы в пароле: {0}", invalidChars));
		}
		try {
			IVelnovioDao userDao = (IVelnovioDao) DaoFactory.createDao(IVelnovioDao.class, clientdb);
			ClientSyncInfo syncInfo = userDao.load(ClientSyncInfo.class);
			syncInfo.password = pass;
			// Writes the updated ClientSyncInfo back under its own oid.
			clientdb.a(syncInfo.oid, syncInfo);
		} catch (px e) {
			throw new SinkerException(4, Messages.get("CanNotChangePassword"), e);
		}
	}

	/**
	 * After this call getLog returns the "update" log until unmountClientDB or down clears it.
	 */
	public static void initUpdateLogger() throws SinkerException {
		log = initLogger("update");
	}

	/**
	 * Finds the client by the clientId stored inside each database, then mounts "<clientId>.odb".
	 * An empty password is tried first and a password dialog only after that. Returns null when no
	 * database holds that clientId.
	 */
	public static pw mountClientDbIfExists(String clientId) throws Exception {
		String clientName = getClientNameIfDbExist(clientId);
		if (clientName != null) {
			try {
				mountClientDB(clientId, "");
			} catch (RuntimeException e) {
				// A wrong password surfaces only as a RuntimeException carrying this message, so
				// the text is compared. Any other runtime failure is rethrown unchanged.
				if(Messages.get("InvalidPassword").equals(e.getMessage())){
					mountClientDbWithPassDialog(clientId, clientName);
				} else {
					throw e;
				}
			}
			return getClientDatabase();
		} else {
			return null;
		}
	}

	private static TraceLog initLogger(String logName) throws SinkerException {
		// Creates ./log on first use; if it cannot be created, the call fails with code 4 before
		// any file is opened.
		File logDir = new File("." + File.separatorChar + "log");
		if (!logDir.exists()) {
			if (!logDir.mkdirs()) {
				throw new SinkerException(4, Messages.get("CanNotCreateLog"));
			}
		}
		try {
			File logFile = new File(logDir, logName + ".log");
			// Each log is written to "<logName>.log" inside that directory.
			LoggerFileOutputStream fos = new LoggerFileOutputStream(logFile, 0, 0, 9);
			TraceLog traceLog = new TraceLog(fos);
			traceLog.setLevel(INFO_LEVEL);
			traceLog.setDateFormat(new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.SSS"));
			// Each new log starts with this line, matching the closing line written by down and
			// unmountClientDB.
			traceLog.write("Начало работы");
			return traceLog;
		} catch (IOException e) {
			throw new SinkerException(4, Messages.get("CanNotCreateLog"), e);
		}
	}

	/**
	 * Returns the client or update log when set, otherwise the main log; this is null before init.
	 */
	public static TraceLog getLog() {
		if (log != null)
			return log;
		else
			return ibankLog;
	}

	/**
	 * Drops the message silently when no log exists yet. The same holds for the other writeLog
	 * overloads and writeDebugLog.
	 */
	public static void writeLog(String msg, Throwable e) {
		TraceLog log = getLog();
		if (log != null) {
			log.write(msg);
			log.write(e);
		}
	}

	public static void writeLog(Throwable e) {
		TraceLog log = getLog();
		if (log != null) {
			log.write(e);
		}
	}

	public static void writeLog(String msg) {
		TraceLog log = getLog();
		if (log != null) {
			log.write(msg);
		}
	}

	/**
	 * Written at DEBUG_LEVEL, above the INFO_LEVEL that initLogger sets on each log.
	 */
	public static void writeDebugLog(String msg) {
		TraceLog log = getLog();
		if (log != null) {
			log.write(DEBUG_LEVEL, msg);
		}
	}

	/**
	 * The first call returns 1, the next 2, and so on; AtomicLong keeps the ids distinct across
	 * threads.
	 */
	public static long getNextProcessId() {
		return PROCESS_ID_GENERATOR.getAndIncrement();
	}

    /**
     * init must have run first, since exportFiles is created there; an existing entry for the uid
     * is replaced.
     */
    public static void addExportFile(String uid, String fileName) {
        exportFiles.put(uid, fileName);
    }

    public static String getExportFile(String uid) {
        return exportFiles.get(uid);
    }

    public static void removeExportFile(String uid) {
        exportFiles.remove(uid);
    }
    
    /**
     * Logs the OS, Java runtime, Java home and class path, one line each.
     */
    private static void printEnvironment() {
    	writeLog(System.getProperty("os.name") + " " + System.getProperty("os.arch") + " " + System.getProperty("os.version"));
		writeLog(System.getProperty("java.vendor") + " " + System.getProperty("java.version"));
		writeLog(System.getProperty("java.home"));
		writeLog(System.getProperty("java.class.path"));
    }
    
	/**
	 * On the first call the DAO is built only when b_4() on claddr.odb returns true; otherwise
	 * null is returned without an error, so callers must handle null. On later calls, if a_8() on
	 * the DAO's database is false, b() is called on it again and the keys are rebuilt.
	 */
	public static IVelnovioCladdrDao getCladdrDao() throws SinkerException {
		try {
			if (claddrDao == null) {
				pw claddrDB;
				claddrDB = DatabaseManager.getDatabase("claddr.odb");
				if (claddrDB.b_4()) {
					claddrDB.b();
					claddrDao = (IVelnovioCladdrDao) DaoFactory.createDao(IVelnovioCladdrDao.class, claddrDB);
					makeCladdrPrimaryKeys(claddrDao);
				} else
					claddrDao = null;
			} else if (!claddrDao.getDatabase().a_8()) {
				claddrDao.getDatabase().b();
				makeCladdrPrimaryKeys(claddrDao);
			}
		} catch (px e) {
			Handler.writeLog("При открытии claddr.odb", e);
			throw new SinkerException(4, Messages.get("CanNotOpenDatabase"), e);
		}
		return claddrDao;
	}

	/**
	 * All five address classes are keyed on "code". An exception stops the remaining keys and only
	 * prints a stack trace, and the elapsed time is still logged afterwards.
	 */
	private static void makeCladdrPrimaryKeys(IVelnovioCladdrDao claddrDao) {
		long time = System.currentTimeMillis();
		try {
			claddrDao.createPrimaryKey("code", true, CladdrRegion.class);

			claddrDao.createPrimaryKey("code", true, CladdrDistrict.class);

			claddrDao.createPrimaryKey("code", true, CladdrCity.class);

			claddrDao.createPrimaryKey("code", true, CladdrSettlement.class);

			claddrDao.createPrimaryKey("code", true, CladdrStreet.class);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		writeDebugLog("Построены индексы по объектам ФИАС: " + (System.currentTimeMillis() - time) + " ms");		
	}

	/**
	 * Найти имя клиента по его id среди имеющихся БД
	 * @param clientId id пользователя
	 * @return clientName имя пользователя
	 * @throws SinkerException
	 * @throws px
	 */
	private static String getClientNameIfDbExist(String clientId) throws SinkerException, px {
		// getClients has already opened each database once to read its name; each one is opened
		// again here to compare ClientSyncInfo.clientId. The first match wins, and c() runs in
		// finally even on that early return.
		for (Content client : getClients()) {
			pw database = DatabaseManager.getDatabase(client.get("ID") + ".odb");
			try {
				database.b();
				IVelnovioDao userDao = (IVelnovioDao) DaoFactory.createDao(IVelnovioDao.class, database);
				ClientSyncInfo clientSyncInfo = userDao.load(ClientSyncInfo.class);
				if (clientSyncInfo.clientId.equals(clientId)) {
					return client.get("NAME");
				}
			} finally {
				database.c();
			}
		}
		return null;
	}

	/**
	 * Открыть диалог для ввода пароля для БД
	 * @param clientId id пользователя
	 * @param clientName имя пользователя
	 * @throws Exception
	 */
	private static void mountClientDbWithPassDialog(String clientId, String clientName) throws Exception {
		// A null dialog result is treated like a wrong password. The entered password is tried
		// once, and mountClientDB throws again if it does not match.
		JsBridge bridge = JsBridgeProxy.getInstance();
		Map reslt = bridge.showDbPassDialog(clientId, clientName);
		if (reslt == null) {
			throw new RuntimeException(Messages.get("InvalidPassword"));
		}
		String pass = (String) reslt.get("pass");
		mountClientDB(clientId, pass);
	}
}
