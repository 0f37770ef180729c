/*
 * Runs one-off maintenance of the local databases at startup, then sets which crypto (СКЗИ) types
 * are allowed. update() takes a lock file so only one copy runs, opens iBank.odb, and makes sure
 * its tables exist. It then upgrades each client .odb file in the "db" folder, patches the
 * RefsMetaInfo record, re-tags XLS templates and calls initCrypto before iBank.odb is closed.
 * Fatal problems show a JavaFX error dialog through showErr, which waits for the user to close it,
 * and then end the process with status -1. stop() and getLastSyncTime() only delegate to Worker.
 */
package com.melrinia.sinker;

import __.Fe;
import __.Ff;

import com.melrinia.pc_banking.engine.PreloadScreen;
import com.melrinia.security.KeyStore;
import com.melrinia.security.gost.CryptoFactory;
import com.melrinia.security.gost.CryptoProvider;
import com.melrinia.security.gost.FaultyCryptoException;
import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.core.AccountInfo;
import com.melrinia.sinker.core.BankBranchInfo;
import com.melrinia.sinker.core.BankCrossRateInfo;
import com.melrinia.sinker.core.BenInfo;
import com.melrinia.sinker.core.BudgetCalendar;
import com.melrinia.sinker.core.BudgetItemInfo;
import com.melrinia.sinker.core.CBCInfo;
import com.melrinia.sinker.core.CalendarInfo;
import com.melrinia.sinker.core.CertificateInfo;
import com.melrinia.sinker.core.ClearingCurrencyInfo;
import com.melrinia.sinker.core.ClientEmployee;
import com.melrinia.sinker.core.ClientGroupLimit;
import com.melrinia.sinker.core.ClientStatistic;
import com.melrinia.sinker.core.ClientSyncInfo;
import com.melrinia.sinker.core.CommonStatistic;
import com.melrinia.sinker.core.Contract;
import com.melrinia.sinker.core.ContractPayer;
import com.melrinia.sinker.core.CurmContractInfo;
import com.melrinia.sinker.core.CurmGtd;
import com.melrinia.sinker.core.CustomPrintForm;
import com.melrinia.sinker.core.DocLinks;
import com.melrinia.sinker.core.DocSignNum;
import com.melrinia.sinker.core.DocumentSign;
import com.melrinia.sinker.core.ExtAccountOperation;
import com.melrinia.sinker.core.ExtAccountSaldo;
import com.melrinia.sinker.core.InvestmentInfo;
import com.melrinia.sinker.core.KeyInfo;
import com.melrinia.sinker.core.LoginInfo;
import com.melrinia.sinker.core.Profile;
import com.melrinia.sinker.core.Rate;
import com.melrinia.sinker.core.RcptInfo;
import com.melrinia.sinker.core.RefsMetaInfo;
import com.melrinia.sinker.core.RussianSWIFTInfo;
import com.melrinia.sinker.core.SentMessageInfo;
import com.melrinia.sinker.core.SmsTokenInfo;
import com.melrinia.sinker.core.StateCharge;
import com.melrinia.sinker.core.SystemProperty;
import com.melrinia.sinker.core.VascoTokenInfo;
import com.melrinia.sinker.core.WebTexts;
import com.melrinia.sinker.core.XLSTemplate;
import com.melrinia.sinker.core.iBankBIC;
import com.melrinia.sinker.dao.DaoFactory;
import com.melrinia.sinker.dao.DatabaseManager;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.dao.SystemProperties;
import com.melrinia.sinker.thesaurus.RefInformator;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;
import com.melrinia.sinker.transport.Crypto;
import com.melrinia.sinker.update.DownloadFilePart;
import com.melrinia.sinker.util.LockFile;
import com.velnovio.DatabaseAdmin;

import java.io.File;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.layout.Region;

public class Synchronizer {


	/**
	 * Synchronizer keeps no state of its own; both this and getLastSyncTime pass straight through
	 * to Worker.
	 */
	public static void stop() {
		Worker.stop();
	}
	
	public static Date getLastSyncTime() {
		return Worker.getLastSyncTime();
	}

	
	public static void update() {
		// The lock is checked before any database is touched, so a second copy exits at once;
		// showErr returns only after the dialog is closed, and then the process ends.
		if (!LockFile.lock()) {
			showErr("Оффлайн-Банк", "Запущено более одной копии приложения. Дальнейшая работа невозможна.");
			System.exit(-1);
		}	
		
		Fe iBankDatabase = DatabaseManager.getDatabase("iBank.odb");
		// Any exception from the steps below, including the bare RuntimeException for a missing
		// RefsMetaInfo, is logged and ends the process with -1. Handler.down() in the outer
		// finally is reached only when no such exit happens, since System.exit does not return.
		try {
			
			// The update logger is set up before the first writeLog call below.
			Handler.initUpdateLogger();
			iBankDatabase.b();
			Handler.writeLog("Открытие iBank.odb");
			
			IVelnovioDao dao = (IVelnovioDao)DaoFactory.createDao(IVelnovioDao.class, iBankDatabase);
			
			// Инициализация объекта для работы с таблицей системных свойств 
			SystemProperties.init(dao, null);			
			
			try {
				
				// A missing RefsMetaInfo aborts the run before any schema check or client database
				// update.
				RefsMetaInfo rmi = (RefsMetaInfo)dao.load(RefsMetaInfo.class);
				if (rmi == null) {
					Handler.writeLog("Не найден RefsMetaInfo");
					throw new RuntimeException();
				}
				
				needToUpdateIBankSchemaCheck(dao);
				
				// Client databases are handled while iBank.odb is still open; updateDB opens and
				// closes each one by itself.
				processDatabases();
				
				// The record is written back even when updateCBCRefsMetaInfo left it unchanged.
				RefsMetaInfo modifiedRmi = updateCBCRefsMetaInfo(rmi);
				dao.updateOrm(modifiedRmi);
				
				dao.loadExistsCommonProfile();
				
				// Each template listed under the first application name gets the second name and
				// is saved one at a time.
				List<XLSTemplate> list = dao.listXlsTemplate("Harver");
				for (Iterator<XLSTemplate> it=list.iterator(); it.hasNext();) {
					XLSTemplate tmp = it.next();
					tmp.appName = "Thoth";
					dao.updateOrm(tmp);
				}

				//инициализация криптографии
				initCrypto("client.crypto.type", true);
				
			} finally {
				// c() sits in finally, so it is called on iBank.odb whether the steps above
				// succeed or throw, before the outer catch logs the error.
				iBankDatabase.c();
				Handler.writeLog("Закрытие iBank.odb");
			}
			
		} catch (Exception e) {
			Handler.writeLog(e);
			e.printStackTrace();
			System.exit(-1);
		} finally {
			Handler.down();
		}		
	}
	
	/**
	 * Makes sure the iBank tables exist: a fixed list of entity classes, then every ref class that
	 * RefInformator returns for TUS_IBANK. createSchemaIfNotExist skips existing tables, so
	 * running this on every start only creates the ones that are absent.
	 */
	private static void needToUpdateIBankSchemaCheck(IVelnovioDao dao) throws Ff {
		createSchemaIfNotExist(Rate.class, dao);
		createSchemaIfNotExist(iBankBIC.class, dao);
		createSchemaIfNotExist(SystemProperty.class, dao);
		
		createSchemaIfNotExist(ClearingCurrencyInfo.class, dao);
		createSchemaIfNotExist(CBCInfo.class, dao);
		createSchemaIfNotExist(BudgetCalendar.class, dao);
		createSchemaIfNotExist(ContractPayer.class, dao);
		createSchemaIfNotExist(XLSTemplate.class, dao);
		createSchemaIfNotExist(CalendarInfo.class, dao);
		createSchemaIfNotExist(BankBranchInfo.class, dao);
		createSchemaIfNotExist(CustomPrintForm.class, dao);
		createSchemaIfNotExist(RussianSWIFTInfo.class, dao);
		createSchemaIfNotExist(DownloadFilePart.class, dao);
		createSchemaIfNotExist(CommonStatistic.class, dao);
		createSchemaIfNotExist(WebTexts.class, dao);

		// проверяем схему для остальных сущностей и создаем ее
		// если необходимо
		Set<Class<?>> commonOrms = RefInformator.REF_INFORMATOR
				.getRefClasses(RefUpdateScheme.TUS_IBANK);
		for (Class<?> clazz : commonOrms) {
			createSchemaIfNotExist(clazz, dao);
		}
	}
	
	/**
	 * Same check for a client database: a fixed list of client entities, then the ref classes
	 * RefInformator returns for TUS_CLIENT, with BenInfo and RcptInfo passed as extra arguments.
	 */
	private static void needToUpdateClientSchemaCheck(IVelnovioDao dao)
			throws Ff {
		createSchemaIfNotExist(DocumentSign.class, dao);
		createSchemaIfNotExist(CertificateInfo.class, dao);
		createSchemaIfNotExist(DocSignNum.class, dao);

		createSchemaIfNotExist(DocLinks.class, dao);
		createSchemaIfNotExist(Profile.class, dao);
		createSchemaIfNotExist(AccountInfo.class, dao);
		createSchemaIfNotExist(Contract.class, dao);

		createSchemaIfNotExist(LoginInfo.class, dao);
		createSchemaIfNotExist(SentMessageInfo.class, dao);
		createSchemaIfNotExist(KeyInfo.class, dao);
		createSchemaIfNotExist(VascoTokenInfo.class, dao);
		createSchemaIfNotExist(SmsTokenInfo.class, dao);
		createSchemaIfNotExist(BankCrossRateInfo.class, dao);
		createSchemaIfNotExist(ExtAccountOperation.class, dao);
		createSchemaIfNotExist(ExtAccountSaldo.class, dao);
		createSchemaIfNotExist(StateCharge.class, dao);
		createSchemaIfNotExist(InvestmentInfo.class, dao);
		createSchemaIfNotExist(ClientGroupLimit.class, dao);
		createSchemaIfNotExist(ClientStatistic.class, dao);
		createSchemaIfNotExist(CurmContractInfo.class, dao);
		createSchemaIfNotExist(ClientEmployee.class, dao);
		createSchemaIfNotExist(CurmGtd.class, dao);
		
		// проверяем схему для остальных сущностей и создаем ее
		// если необходимо
		Set<Class<?>> commonOrms = RefInformator.REF_INFORMATOR
				.getRefClasses(RefUpdateScheme.TUS_CLIENT, BenInfo.class,
						RcptInfo.class);
		for (Class<?> clazz : commonOrms) {
			createSchemaIfNotExist(clazz, dao);
		}
	}

	/**
	 * Создание схемы, если она не существует
	 */
	private static void createSchemaIfNotExist(Class<?> oClass, IVelnovioDao dao)
			throws Ff {
		// createSchema runs only for tables that are absent; the log line is written just before
		// the create call.
		if (!dao.existsSchema(oClass)) {
			Handler.writeLog("Создана схема " + oClass.getName());
			dao.createSchema(oClass);
        }
	}
	
	/**
	 * Обновление клиентских баз данных, найденных в каталоге db.
	 */
	private static void processDatabases() {
		Handler.writeLog("Обновление клиентских БД");
		
		// The path is relative to the working directory, so "db" must sit in the directory the
		// process was started from.
		File folder = new File("db");
		String[] files = folder.list();
		
		// File.list() returns null when "db" is missing or is not a directory. The exception this
		// raises reaches update(), which logs it and exits.
		if (files == null) throw new RuntimeException("БД не найдены");
		
		// An Ff from one database is logged, and the loop moves on to the next file. Any other
		// exception type escapes the loop and stops the run.
		for (String s : files) {
	        try {
	        	// endsWith is case-sensitive, so "X.ODB" is skipped, while the three excluded
	        	// names are matched ignoring case. For "client1.odb" the docbase becomes
	        	// "client1", because the last four characters are dropped.
	        	if (s.endsWith(".odb") && !s.equalsIgnoreCase("tmp.odb") 
	        			&& !s.equalsIgnoreCase("iBank.odb") 
	        			 && !s.equalsIgnoreCase("claddr.odb")) {
	        		File f = new File(s);
	        		if (!f.isDirectory()) {
	        			DatabaseAdmin admin = DatabaseManager.getDatabaseAdmin(s);
	        			updateDB(admin, s.substring(0, s.length() - 4));
	        		}
	        	}
			} catch (Ff e) {
				Handler.writeLog(e);
				e.printStackTrace();
			}
	    }
	}
	
	private static void updateDB(DatabaseAdmin admin, String docbase) throws Ff {
		try {
			// b() is called on the admin before the DAO is built on it; c() in the finally below
			// runs even when a step throws.
			admin.b();
			IVelnovioDao dao = (IVelnovioDao)DaoFactory.createDao(IVelnovioDao.class, admin);
			
			Handler.writeLog("Обновление: " + docbase + ".odb");
			
			// Schemas are checked first, so the cleanup and conversion steps that follow can read
			// their tables.
			needToUpdateClientSchemaCheck(dao);
			
			Handler.writeLog("Поиск поврежденных операций: " + docbase + ".odb");
			removeBrokenOpers(dao);
			
			updateClientSyncInfoTimestamps(dao, docbase);
			
			Handler.writeLog("Конвертация: " + docbase + ".odb");
			// The shrink step e() runs only when convertBudgetItems has rewritten the table.
			boolean needShrink = convertBudgetItems(dao);
			
			if (needShrink) {
				Handler.writeLog("shrink: begin");
				admin.e();
				Handler.writeLog("shrink: end");
			}
			
		} finally {
			admin.c();
			Handler.writeLog("Закрытие: " + docbase + ".odb");
		}
	}
	
	/**
	 * проверка на необходимость конвертации списка статей бюджетных списаний из
	 * старого формата в новый
	 * 
	 * @return {@code true}, если конвертация прошла успешно и требуется выполнить
	 *         shrink БД
	 */
	private static boolean convertBudgetItems(IVelnovioDao dao) throws Ff  {
		Handler.writeLog("Проверка списка статей бюджетных списаний");
		// Проверка на необходимость конвертации в новый формат
		// для таблицы с перечнем статей бюджетных списаний
		List<BudgetItemInfo> biiList = dao.list(BudgetItemInfo.class);
		// The old format is judged only by the content length of the first record.
		int newFieldCount = ContentConverter.getDocDef("budget_item").getFieldCount();
		int oldFieldCount = 0;
		if (!biiList.isEmpty()) {
			oldFieldCount = biiList.get(0).content.length;
		}
		// An empty table gives oldFieldCount 0, so nothing is converted. Conversion also needs the
		// lengths to differ and the current budget_item definition to have exactly 18 fields.
		if (oldFieldCount > 0 && oldFieldCount != newFieldCount
				&& newFieldCount == 18) {
			Handler.writeLog("Требуется конвертация списка статей бюджетных списаний");
			// удаляем все записи из таблицы и сохраняем ее после обновления
			dao.deleteOrms(BudgetItemInfo.class);
			BudgetItemInfo currentBII = new BudgetItemInfo();
			long counter = 0;
			for (BudgetItemInfo bii : biiList) {
				// заполняем поле externalId
				currentBII.setExternalId(bii.getExternalId());
				// дополняем версией, признаком ожидания подтверждения и т.д..
				currentBII.setVersion(bii.getVersion());
				currentBII.setWaitCommit(bii.isWaitCommit());
				currentBII.content = new Object[newFieldCount];
				// заполняем массив content значениями из старого и пустыми
				// значениями для полей с новыми значениями полей
				int m = 0;
				// Worked case with a 17-field old record: for i 0..13, m equals i and fields are
				// copied. At i=14, m jumps to 15, so old field 14 is dropped and
				// content[14]=old[15], content[15]=old[16]. For i=16 and 17, m is 17 and 18, both
				// not below 17, so those slots get null.
				for (int i = 0; i < newFieldCount; i++) {
					// для записей старого формата одно поле старого массива
					// перед позицией 14 пропускается
					if (i == 14 && bii.content.length != 18) {
						m++;
					}
					if (m < oldFieldCount) {
						currentBII.content[i] = bii.content[m];
					} else {
						currentBII.content[i] = null;
					}
					m++;
				}

				dao.insertOrm(currentBII);
				counter++;
			}
			// counter counts the inserted records, which equals the size of biiList.
			Handler.writeLog("Обновлено " + counter + " статей бюджетных списаний");
			return true;
		}
		return false;
	}
	
	/**
	 * Поиск поврежденных операций: удаляются операции, дата которых
	 * сохранена не в виде Date.
	 */
	private static void removeBrokenOpers(IVelnovioDao dao) throws Ff {
		// The predicate returns true, which marks a value for deletion, for anything that is not a
		// Date, null included, because instanceof is false for null.
		dao.deleteAccountOperations(o -> {
			if (o instanceof Date) {
				return false;
			} else {
				return true;
			}
		});
	}
	
	/**
	 * Поиск поврежденной записи синхронизации. Заполняем поле syncTimestamp 
	 * значением из docsTimestamp
	 */
	private static void updateClientSyncInfoTimestamps(IVelnovioDao dao, String docbase) throws Ff {
		
		ClientSyncInfo syncInfo = dao.load(ClientSyncInfo.class);
		if (syncInfo != null) {
			// Only the case of a null syncTimestamp with a non-null docsTimestamp is repaired. If
			// both are null, or syncTimestamp is already set, the record is left untouched and not
			// saved.
			if (syncInfo.syncTimestamp == null && syncInfo.docsTimestamp != null) {
				Handler.writeLog("Заполнение поля syncTimestamp значением из docsTimestamp: " + docbase + ".odb");
				syncInfo.syncTimestamp = syncInfo.docsTimestamp;
				dao.updateOrm(syncInfo);
			}
		}	
	}	
	
	/**
	 * Returns null when the property is absent or has a null value; a database error becomes a
	 * RuntimeException.
	 */
	private static String getCryptoType(String key) {
		String value = null;
		try {
			SystemProperty sp = SystemProperties.load(key);
			if (sp != null) {
				value = sp.value;
			}				
		} catch (Ff e) {
			throw new RuntimeException("Ошибка обращения к базе данных");
		}
		
		return value;
	}
	
	
	// инициализация разрешенных типов СКЗИ; если настройка не задана,
	// разрешаются все известные типы
	public static void initCrypto(String key, boolean isRepair) {
		String value = null;
		// A null or blank setting is replaced by all Crypto ids joined with commas. For example,
		// three constants give "id1,id2,id3", and the isFirst flag keeps a leading comma out.
		if (((value = getCryptoType(key)) == null) || value.trim().length() == 0) {
			boolean isFirst = true;
			StringBuilder sb = new StringBuilder();
			for (Crypto crypto : Crypto.values()) {
				if (!isFirst) {
					sb.append(",");
				}
				sb.append(crypto.getId());
				isFirst = false;
			}
			value = sb.toString();
		}
		
		initCrypto(value);
	}
	
	private static void initCrypto(String allowedCryptoTypes) {
		StringTokenizer st = null;
		// A null or blank list leaves st null. A list such as ",," gives zero tokens because
		// StringTokenizer skips empty tokens. Both cases lead to the error dialog and exit below.
		if (allowedCryptoTypes != null && !allowedCryptoTypes.trim().isEmpty()) {
			st = new StringTokenizer(allowedCryptoTypes, ",");
		}

		// проверка на пустоту перечня
		if (st == null || (st.countTokens() == 0)) {
			showErr("Инициализация",
					"Отсутствует список разрешенных типов СКЗИ");
			System.exit(-1);
		}

		// запрещаем все типы СКЗИ
		CryptoFactory.disallowAllCrypto();

		boolean isAllowedAny = false;
		boolean hasSmartCardOrTokenType = false;
		boolean hadSmartCardOrTokenType = false;
		Set<CryptoProvider> exceptProviders = new HashSet<>();
		CryptoFactory.CryptoType ct = null;
		String token = null;
		while (st.hasMoreTokens()) {
			token = st.nextToken().trim();
			// Ids for which getById returns null are skipped without logging.
			ct = CryptoFactory.CryptoType.getById(token);
			if (ct != null) {
				try {
					// isAllowedAny stays true once any allowCrypto call returns true. The keystore
					// flags below are ORed with this running value, not with the result for the
					// current type alone.
					isAllowedAny |= CryptoFactory.allowCrypto(ct);
					switch (ct.getKeystoreType()) {
					case FILE:
						hadSmartCardOrTokenType |= isAllowedAny;
						break;
					case MSKEY:
						hasSmartCardOrTokenType |= isAllowedAny;
						break;
					// This exception is thrown inside the try, so the catch below logs it and the
					// loop goes on; it is not fatal by itself.
					default:
						throw new RuntimeException("unknown keystore type: "
								+ ct.getKeystoreType());
					}

				} catch (Exception e) {
					Handler.writeLog(
							"Ошибка конфигурации СКЗИ: " + ct.getName(), e);
					addCryptoProviderFromException(exceptProviders, e);
				}
			}
		}
		
		// When nothing was allowed, the message names the providers gathered from the exceptions,
		// or, if there were none, the raw list. Then the process exits.
		if (!isAllowedAny) {
			String errorText = null;
			if (exceptProviders.isEmpty()) {
				errorText = "Ошибка конфигурации типов СКЗИ: "
						+ allowedCryptoTypes;
			} else {
				errorText = "Не установлено ни один из указанных СКЗИ: " + exceptProviders;
			}
			showErr("Инициализация", errorText);
			System.exit(-1);
		} 

		// Exits when the MSKEY flag was set, the FILE flag was not, and KeyStore reports the
		// "mskey" URL protocol as unavailable.
		if (hasSmartCardOrTokenType && !hadSmartCardOrTokenType && !KeyStore.isAvailableUrlProtocol("mskey")) {
			showErr("Инициализация", "Отсутствуют драйверы для работы с токенами/смарткартами.");
			System.exit(-1);
		}

		// для работы с токенами дополнительно разрешается стандартный тип СКЗИ
		if (hasSmartCardOrTokenType && !CryptoFactory.isAllowedCrypto(CryptoFactory.CryptoType.STANDARD)) {
			try {
				CryptoFactory.allowCrypto(CryptoFactory.CryptoType.STANDARD);
			} catch (FaultyCryptoException e) {
				throw new RuntimeException(e);
			}
		}
	}
	
	private static void addCryptoProviderFromException(
			Set<CryptoProvider> exceptProviders, Exception e) {
		// Walks the cause chain and adds the provider of the first FaultyCryptoException found. If
		// none is found, the set is unchanged.
		Throwable t = e;
		while (t != null) {
			if (t instanceof FaultyCryptoException) {
				exceptProviders.add(((FaultyCryptoException) t).getProvider());
				break;
			}
			t = t.getCause();
		}
	}

	
	private static RefsMetaInfo updateCBCRefsMetaInfo(RefsMetaInfo rmi) {
		// Only a missing "cbc" entry is set to "0"; an existing value is kept.
		String value = rmi.refs.get("cbc");
		if (value == null) {
			rmi.refs.set("cbc", "0");
			Handler.writeLog("Обновлена версия справочника КБК: установлено значение 0");
		}
		return rmi;
	}
	
	private static void showErr(String header, String str) {
		PreloadScreen.hideScreen();
		FutureTask<Void> shown = new FutureTask<>(() -> {
			// "<p>" markers become line breaks; a minimum height of USE_PREF_SIZE lets the dialog
			// grow to show long text in full.
			Alert alert = new Alert(Alert.AlertType.ERROR, str.replace("<p>", "\n"));
			alert.setTitle(header);
			alert.setHeaderText(null);
			alert.getDialogPane().setMinHeight(Region.USE_PREF_SIZE);
			alert.showAndWait();
		}, null);
		// The alert is shown on the JavaFX application thread, starting the toolkit if it is not
		// running, and the caller waits until it is closed.
		if (Platform.isFxApplicationThread()) {
			shown.run();
		} else {
			try {
				// Its runnable runs before the toolkit draws, so the alert comes through runLater.
				Platform.startup(() -> {
				});
			} catch (IllegalStateException running) {
				// the toolkit is already running
			}
			Platform.runLater(shown);
		}
		try {
			// Waits for the alert task to finish; an interrupt, or an exception thrown while the
			// alert was shown, is rethrown wrapped in a RuntimeException.
			shown.get();
		} catch (InterruptedException | ExecutionException e) {
			throw new RuntimeException(e);
		}
	}
}
