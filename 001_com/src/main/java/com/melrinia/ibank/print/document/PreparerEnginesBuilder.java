package com.melrinia.ibank.print.document;

import com.melrinia.ibank.print.BankStampPreparer;
import com.melrinia.ibank.print.IBankInfoPreparer;
import com.melrinia.ibank.print.IBankStampPreparer;
import com.melrinia.ibank.print.IListPreparer;
import com.melrinia.ibank.print.IUserInfoPreparer;
import com.melrinia.ibank.print.PreparerEngine;
import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.content.AttachmentsContentPreparer;
import com.melrinia.ibank.print.document.content.BaseContentPreparer;
import com.melrinia.ibank.print.document.content.CardNumberPreparer;
import com.melrinia.ibank.print.document.content.ContentPreparerComponent;
import com.melrinia.ibank.print.document.content.IUserDataContentPreparer;
import com.melrinia.ibank.print.document.content.PrintPreparerComponent;
import com.melrinia.ibank.print.document.content.SignContentPreparer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Собиратель движков формирования контекста шаблонов
 */
public class PreparerEnginesBuilder {

	/**
	 * These preparer instances are static, so every engine built by any builder shares the same
	 * objects.
	 */
	private static final ContentPreparerComponent CONTENT_PREPARER_COMPONENT 		= new ContentPreparerComponent();
	private static final CardNumberPreparer CARD_NUMBER_PREPARER 					= new CardNumberPreparer();
	private static final BaseContentPreparer BASE_CONTENT_PREPARER 					= new BaseContentPreparer();
	private static final SignContentPreparer SIGN_CONTENT_PREPARER 					= new SignContentPreparer();
	private static final IBankStampPreparer IBANK_STAMP_PREPARER 					= new IBankStampPreparer();
	private static final BankStampPreparer BANK_STAMP_PREPARER 						= new BankStampPreparer();
	private static final PrintPreparerComponent PRINT_PREPARER_COMPONENT 			= new PrintPreparerComponent();
	private static final AttachmentsContentPreparer ATTACHMENTS_PREPARER 			= new AttachmentsContentPreparer();

	/**
	 * Keyed by template id. Appending the same id again replaces the earlier engine.
	 */
	private final Map<String, PreparerEngine> engines = new HashMap<>();
	private final ILogService logService;

	public PreparerEnginesBuilder(ILogService logService) {
		this.logService = logService;
	}

	/**
	 * Добавляет движок без отчётных списков
	 */
	public void append(String templateId, String userPreparers, String bankPreparers) {
		append(templateId, userPreparers, bankPreparers, null);
	}

	/**
	 * Добавляет движок для заданного типа шаблона
	 * @param templateId идентификатор шаблона
	 * @param userPreparers "скрипты", формирующие переменные пользовательских данных отчёта
	 * @param bankPreparers "скрипты", формирующие переменные банковских данных отчёта
	 * @param listPreparers "скрипты" отчётных списков
	 */
	public void append(String templateId, String userPreparers, String bankPreparers, String listPreparers) {
		PreparerEngine engine;
		// Ids starting with "doc/" get a document engine with built-in preparers, and "doc/budget"
		// gets a reduced set. Any other id gets a plain engine with only the configured preparers.
		// templateId must not be null.
		if (templateId.startsWith("doc/")) {
			if ("doc/budget".equals(templateId)) {
				engine = buildBudgetEngine(userPreparers, bankPreparers);
			} else {
				engine = buildDocumentEngine(userPreparers, bankPreparers);	
			}
		} else {
			engine = buildEngine(userPreparers, bankPreparers, listPreparers);
		}
		engines.put(templateId, engine);
	}

	/**
	 * Создаёт экземпляр контейнера с движками распечатки для разных типов шаблонов
	 */
	public PreparerEngines build() {
		// The default and constructor engines are created anew on every call. Only appended
		// engines are kept between calls.
		final PreparerEngine defEngine = buildDefaultEngine();
		final PreparerEngine constructorEngine = buildConstructorEngine();
		return new PreparerEngines(defEngine, constructorEngine, engines);
	}

	/**
	 * Создаёт движок для заданного типа шаблона
	 * @param userPreparers "скрипты", формирующие переменные пользовательских данных отчёта
	 * @param bankPreparers "скрипты", формирующие переменные банковских данных отчёта
	 * @param listPreparers "скрипты" отчётных списков
	 */
	private PreparerEngine buildEngine(String userPreparers, String bankPreparers, String listPreparers) {
		final List<IUserInfoPreparer> userPreps = makeUserDataContentPreparers(userPreparers);
		final List<IBankInfoPreparer> bankPreps = makeBankDataContentPreparers(bankPreparers);
		final List<IListPreparer> listPreps = makeListContentPreparers(listPreparers);

		return new PreparerEngine(userPreps, bankPreps, listPreps);
	}

	/**
	 * Создаёт список "скриптов" отчётных списков
	 * @param listPreparers имена классов-генераторов представлений списков
	 */
	private List<IListPreparer> makeListContentPreparers(String listPreparers) {
		// An empty name string gives an empty list, never null. The same holds for the user and
		// bank variants below.
		final List<IListPreparer> listPreps = new ArrayList<>();

		if (Util.isNotEmpty(listPreparers)) {
			listPreps.addAll(load(listPreparers));
		}
		return listPreps;
	}

	/**
	 * Создаёт список "скриптов", формирующих переменные пользовательских данных отчёта
	 * @param userPreparers имена классов-генераторов пользовательских переменных отчёта
	 */
	private List<IUserInfoPreparer> makeUserDataContentPreparers(String userPreparers) {
		final List<IUserInfoPreparer> userPreps = new ArrayList<>();

		if (Util.isNotEmpty(userPreparers)) {
			userPreps.addAll(load(userPreparers));
		}

		return userPreps;
	}

	/**
	 * Создаёт список "скриптов", формирующих переменные банковских данных отчёта
	 * @param bankPreparers имена классов-генераторов банковских переменных отчёта
	 */
	private List<IBankInfoPreparer> makeBankDataContentPreparers(String bankPreparers) {
		final List<IBankInfoPreparer> bankPreps = new ArrayList<>();

		if (Util.isNotEmpty(bankPreparers)) {
			bankPreps.addAll(load(bankPreparers));
		}

		return bankPreps;
	}

	/**
	 * Создаёт движок для конструктора документов
	 */
	private PreparerEngine buildConstructorEngine() {
		// Built-in document preparers plus one fixed user preparer, with no extra bank preparers.
		return buildDocumentEngine("com.melrinia.ibank.print.document.content.ConstructorDocUserContentPreparer", null);
	}

	private PreparerEngine buildDefaultEngine() {
		// Only the built-in document preparers, used when no template-specific engine applies.
		return buildDocumentEngine(null, null);
	}

	/**
	 * Создаёт движок для типового документа
	 * @param userPreparers "скрипты", формирующие переменные пользовательских данных отчёта
	 * @param bankPreparers "скрипты", формирующие переменные банковских данных отчёта
	 */
	private PreparerEngine buildDocumentEngine(String userPreparers, String bankPreparers) {
		final List<IUserDataContentPreparer> userPreps = makeDocumentUserDataContentPreparers(userPreparers);
		final List<IBankInfoPreparer> bankPreps = makeBankDataDocumentContentPreparers(bankPreparers);

		return new DocumentPreparerEngine(userPreps, bankPreps);
	}

	/**
	 * Создаёт движок для шаблона doc/budget
	 * @param userPreparers "скрипты", формирующие переменные пользовательских данных отчёта
	 * @param bankPreparers "скрипты", формирующие переменные банковских данных отчёта
	 */
	private PreparerEngine buildBudgetEngine(String userPreparers, String bankPreparers) {
		final List<IUserDataContentPreparer> userPreps = makeBudgetUserDataContentPreparers(userPreparers);
		final List<IBankInfoPreparer> bankPreps = makeBudgetBankDataContentPreparers(bankPreparers);

		return new DocumentPreparerEngine(userPreps, bankPreps);
	}

	/**
	 * Создаёт список "скриптов", формирующих переменные пользовательских данных для типового документа
	 * @param userPreparers имена классов-генераторов пользовательских переменных отчёта
	 */
	private List<IUserDataContentPreparer> makeDocumentUserDataContentPreparers(String userPreparers) {
		final List<IUserDataContentPreparer> userPreps = new ArrayList<>();

		// Built-in user preparers are placed ahead of the configured ones.
		userPreps.add(CONTENT_PREPARER_COMPONENT);
		userPreps.add(CARD_NUMBER_PREPARER);

		if (Util.isNotEmpty(userPreparers)) {
			userPreps.addAll(load(userPreparers));
		}

		return userPreps;
	}

	/**
	 * Создаёт список "скриптов", формирующих переменные банковских данных для типового документа
	 * @param bankPreparers имена классов-генераторов банковских переменных отчёта
	 */
	private List<IBankInfoPreparer> makeBankDataDocumentContentPreparers(String bankPreparers) {
		final List<IBankInfoPreparer> bankPreps = new ArrayList<>();

		// Fixed built-ins come first and configured preparers follow. PRINT_PREPARER_COMPONENT
		// always stays last in the list.
		bankPreps.add(BASE_CONTENT_PREPARER);
		bankPreps.add(SIGN_CONTENT_PREPARER);
		bankPreps.add(IBANK_STAMP_PREPARER);
		bankPreps.add(BANK_STAMP_PREPARER);
		bankPreps.add(ATTACHMENTS_PREPARER);

		if (Util.isNotEmpty(bankPreparers)) {
			bankPreps.addAll(load(bankPreparers));
		}

		bankPreps.add(PRINT_PREPARER_COMPONENT);

		return bankPreps;
	}

	/**
	 * Создаёт список "скриптов", формирующих переменные пользовательских данных для шаблона doc/budget
	 * @param userPreparers имена классов-генераторов пользовательских переменных отчёта
	 */
	private List<IUserDataContentPreparer> makeBudgetUserDataContentPreparers(String userPreparers) {
		final List<IUserDataContentPreparer> userPreps = new ArrayList<>();

		// Unlike the standard document list, budget templates leave out CARD_NUMBER_PREPARER.
		userPreps.add(CONTENT_PREPARER_COMPONENT);

		if (Util.isNotEmpty(userPreparers)) {
			userPreps.addAll(load(userPreparers));
		}

		return userPreps;
	}

	/**
	 * Создаёт список "скриптов", формирующих переменные банковских данных для шаблона doc/budget
	 * @param bankPreparers имена классов-генераторов банковских переменных отчёта
	 */
	private List<IBankInfoPreparer> makeBudgetBankDataContentPreparers(String bankPreparers) {
		final List<IBankInfoPreparer> bankPreps = new ArrayList<>();

		// No built-in bank preparers except PRINT_PREPARER_COMPONENT, which is appended after the
		// configured ones.
		if (Util.isNotEmpty(bankPreparers)) {
			bankPreps.addAll(load(bankPreparers));
		}

		bankPreps.add(PRINT_PREPARER_COMPONENT);

		return bankPreps;
	}

	/**
	 * Получает список инстансов по списку классов
	 * @param preparers имена классов, разделённые символом ';'
	 */
	private <Preparer> List<Preparer> load(String preparers) {
		final List<Preparer> loadedPreparers = new ArrayList<>();
		// Names are split on ';' without trimming. "A; B" yields " B", which is not found and is
		// skipped. A trailing ';' adds no entry, and an empty middle entry as in "A;;B" is skipped
		// as not found.
		for (final String className : preparers.split(";")) {
			try {
				final Class<?> preparerClass = Class.forName(className);
				// Each class needs an accessible no-argument constructor. The cast is unchecked
				// under erasure, so the element type is not verified at this point.
				loadedPreparers.add((Preparer) preparerClass.newInstance());
			} catch (ClassNotFoundException e) {
				// отсутствующий класс пропускается
			} catch (Exception e) {
				// Any other instantiation failure is logged and that name is skipped, so the
				// remaining classes still load.
				logService.logError(new StringBuilder("Не удалось создать класс '").append(className).append("'").toString(), e);
			}
		}

		return loadedPreparers;
	}
}
