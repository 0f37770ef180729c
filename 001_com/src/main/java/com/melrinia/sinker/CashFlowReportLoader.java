package com.melrinia.sinker;

import com.melrinia.sinker.budget.BudgetUtils;
import com.melrinia.sinker.core.AccountInfo;
import com.melrinia.sinker.core.AccountSaldo;
import com.melrinia.sinker.core.BudgetAccountsInfo;
import com.melrinia.sinker.core.BudgetCodeSectionInfo;
import com.melrinia.sinker.core.BudgetCodesRefInfo;
import com.melrinia.sinker.core.BudgetInfo;
import com.melrinia.sinker.core.BudgetItemInfo;
import com.melrinia.sinker.core.ClientInfoData;
import com.melrinia.sinker.core.ExtAccountSaldo;
import com.melrinia.sinker.core.ExtAccountsInfo;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.core.document.Status;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.services.impl.report.CashFlowResourceContainer;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.util.NumberUtils;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.sinker.web.protocol.ListResponse;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;
import com.melrinia.sinker.web.protocol.ResponseType;
import com.velnovio.IMatcher;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.text.NumberFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Сервис формирования отчетов ДДС
 */
public class CashFlowReportLoader implements RequestHandler{

	/**
	 * BEGIN_DATE and H_BDATE share "BDATE", and END_DATE and H_EDATE share "EDATE". Request
	 * parameters and header fields therefore use the same names.
	 */
	public static final String
			CASH_FLOW = "cash_flow", // тип отчета
			
			BUDGET_ID = "BUDGET_ID", 							// id бюджета, по которому строится отчет

			SECTION_IDS = "SECTION_IDS", 						// id разделов ДДС (через ';')
			INCLUDE_NON_BUDGET = "INCLUDE_NON_BUDGET", 			// учитывать документы не включенные в бюджет (1 - учитывать, иначе не учитывать)
			BEGIN_DATE = "BDATE",								// передаваемая дата начала действия отчета
			END_DATE = "EDATE",									// передаваемая дата окончания действия отчета
			TYPE = "TYPE",										// тип отчета
			H_BUDGET_NAME = "BUDGET_NAME", 						// название бюджета
			H_BDATE = "BDATE", 									// дата начала действия отчета
			H_EDATE = "EDATE", 									// дата окончания действия отчета
			H_IN_SALDO = "IN_SALDO", 							// начальный баланс по бюджету
			H_OUT_SALDO = "OUT_SALDO", 							// конечный  баланс по бюджету
			H_BUDGET_CODES_REF_NAME = "BUDGET_CODES_REF_NAME",	// наименование справочника статей бюджета
			H_BUDGET_BEGIN_DATE = "BUDGET_BEGIN_DATE", 			// дата начала бюджета в РД (бюджет может начинаться позже передаваемой даты начала отчета)
			H_BUDGET_END_DATE = "BUDGET_END_DATE", 				// дата окончания бюджета в РД (бюджет может заканчиваться раньше передаваемой даты окончания отчета)

			// статьи бюджета
			ID = "ID",							// id статьи
			CODE = "CODE",						// код статьи бюджета
			DESCRIPTION = "DESCRIPTION", 		// наименование статьи
			PARENT_ID = "PARENT_ID", 			// id родительской статьи
			PARENT_CODE = "PARENT_CODE",		// код родительской статьи
			LEFT_KEY = "LEFT_KEY", 				// параметр для вычисления иерархии статей
			RIGHT_KEY = "RIGHT_KEY", 			// параметр для вычисления иерархии статей
			NESTING_LEVEL = "NESTING_LEVEL", 	// уровень вложенности статьи относительно корневого каталога

			SECTION_ID = "SECTION_ID",  				// id раздела, к которому относиться статья
			SECTION_NAME = "SECTION_NAME", 				// название раздела
			SECTION_TYPE = "SECTION_TYPE",				// тип раздела
			IS_SECTION_DEFAULT = "IS_SECTION_DEFAULT", 	// признак, когда статья бюджета относиться к разделу, отнесенному по умолчанию
			SUM_FACT = "SUM_FACT",						// сумма фактически исполненных обязательств
			SUM_LIMIT = "SUM_LIMIT",					// сумма лимита обязательств
			SUM_DEVIATION = "SUM_DEVIATION"; 			// сумма отклонения исполненных обязательств от суммы лимита обязательств
			
	/**
	 * Формат даты
	 */
	private SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
	
	/**
	 * Массив БИК банков в базе данных
	 */
	private Vector<String> banksBics;

	/**
	 * Специально для проверки на isReadOnly
	 */
	public boolean isReadOnly() {
		// Always reports read-only.
		return true;
	}
	
	/**
	 * Метод клиентского или книжного сервиса, реализующий обработчик запроса
	 * 
	 * @param request запрос
	 * @return ответ
	 * @throws SinkerException 
	 */
	public Response invoke(Request request) throws SinkerException {
		RequestParam param = request.param;

		// получаем Dao клиента
		IVelnovioDao dao = (IVelnovioDao) param.get("$client_dao");
		// Dao рабочей базы
		IVelnovioDao idao = (IVelnovioDao) param.get("$ibank_dao");

		// Параметры запроса
		String budgetIdStr = param.getProperty(BUDGET_ID); 						// id бюджета
		// The budget id, section ids and the non-budget flag are required. The dates are optional
		// and default to the budget bounds.
		if(budgetIdStr == null || budgetIdStr.trim().length() == 0)
			throw new SinkerException(4, Messages.get("ParamNotFound", BUDGET_ID));

		Long budgetId = null; // id бюджета
		try {
			budgetId = new Long(budgetIdStr);
		}catch(NumberFormatException e) {
			throw new SinkerException(4, Messages.get("InvalidParam", BUDGET_ID, budgetIdStr));
		}

		String sectionIdsStr = param.getProperty(SECTION_IDS);					// разделы ДДС
		if(sectionIdsStr == null || sectionIdsStr.trim().length() == 0)
			throw new SinkerException(4, Messages.get("ParamNotFound", SECTION_IDS));

		String includeNonBudgetStr = param.getProperty(INCLUDE_NON_BUDGET);		// учитывать ли документы не включенные в бюджет
		if(includeNonBudgetStr == null || includeNonBudgetStr.trim().length() == 0)
			throw new SinkerException(4, Messages.get("ParamNotFound", INCLUDE_NON_BUDGET));

		// парсим строку разделов в массив
		StringTokenizer st = new StringTokenizer(sectionIdsStr, ";");
		// StringTokenizer skips empty tokens, so "1;;2" yields two ids. One non-numeric token
		// rejects the whole parameter.
		Long[] sectionIds = new Long[st.countTokens()];
		for(int i = 0; i < sectionIds.length; i++) {
			try {
				sectionIds[i] = new Long(st.nextToken());
			}catch(NumberFormatException e) {
				throw new SinkerException(4, Messages.get("InvalidParam", SECTION_IDS, sectionIdsStr));
			}
		}

		// начальный диапазон дат
		String beginDateStr = param.getProperty(BEGIN_DATE);	
		Date beginDate = null;
		if(beginDateStr != null && beginDateStr.trim().length() != 0) {
			try {beginDate = sdf.parse(beginDateStr);} catch(ParseException e) {throw new SinkerException(4, Messages.get("InvalidParam", BEGIN_DATE, beginDateStr));}
		}

		// конечный диапазон дат
		String endDateStr = param.getProperty(END_DATE);	
		Date endDate = null;
		if(endDateStr != null && endDateStr.trim().length() != 0) {
			try {endDate = sdf.parse(endDateStr);} catch(ParseException e) {throw new SinkerException(4, Messages.get("InvalidParam", END_DATE, endDateStr));}
		}

		// Any failure while building the report, including a SinkerException, is logged and
		// rethrown as code 4 with the generic message.
		try {
			CashFlowResourceContainer rc = makeReport(param.getProperty(TYPE), dao, idao, budgetId, 
					includeNonBudgetStr, sectionIds, beginDate, endDate);

            ListResponse response = new ListResponse();
            response.setResponseType(ResponseType.list);
            response.setHeader(rc.getHeader());
            response.setContent(rc.getDetails());
            return new Response(request.uid, response, "list");

		}catch(Exception e) {
			Handler.writeLog(new StringBuilder("CashFlowReportLoader: ").append(Messages.get("CanNotGetCashFlowReport")).toString(), e);
			throw new SinkerException(4, Messages.get("CanNotGetCashFlowReport"), e);
		}
	}

	/**
	 * Метод реализации заполнения ресурса
	 * 
	 * @param reportType тип отчета 
	 * @param dao Dao к базе клиента
	 * @param idao Dao к рабочей базе Velnovio
	 * @param budgetId id бюджета, по которому строится отчет
	 * @param includeNonBudget признак учета документов не попавших в бюджет
	 * @param sectionIds массив id разделов ДДС
	 * @param beginDate начальный диапазон дат
	 * @param endDate конечный диапазон дат
	 * @return заполненный ресурс
	 * @throws SinkerException
	 * @throws DataAccessException 
	 */
	public CashFlowResourceContainer makeReport(String reportType, IVelnovioDao dao, IVelnovioDao idao, Long budgetId, 
			String includeNonBudget, Long[] sectionIds, Date beginDate, Date endDate) throws SinkerException, DataAccessException {
		
		Content header = new Content();
		header.put("CT", reportType);
		banksBics = null; // the banks of the client whose database is mounted now, not of the one reported before

		BudgetInfo bi = BudgetUtils.findBudgetInfo(dao, budgetId);	    		
		Date beginDateBudget = (Date) bi.getValue("BEGIN_DATE"); 		// дата начала бюджета
		Date endDateBudget = (Date) bi.getValue("END_DATE"); 		// дата окончания бюджета

		// Requested dates are clamped to the budget bounds, and a missing date takes the budget
		// bound. Example: a request for 01.01–31.12 against a budget of 01.03–30.06 reports
		// 01.03–30.06.
		if(beginDate == null || beginDate.before(beginDateBudget))
			beginDate = beginDateBudget;
		
		if(endDate == null || endDate.after(endDateBudget))
			endDate = endDateBudget;

		header.put(H_BUDGET_BEGIN_DATE,	sdf.format(beginDateBudget));
		header.put(H_BUDGET_END_DATE,	sdf.format(endDateBudget));
		// H_BDATE and H_EDATE carry the clamped dates, while the budget bounds go under their own
		// keys.
		header.put(H_BDATE,				sdf.format(beginDate));
		header.put(H_EDATE, 			sdf.format(endDate));
		header.put(H_BUDGET_NAME, 		bi.getStringValue("BUDGET_NAME"));
		

		// если справочник статей бюджета не пустой, то получаем его значение
        Long refId = (Long) bi.getValue("REF_ID");
        if(refId != null)
        	header.put(H_BUDGET_CODES_REF_NAME, getBudgetCodesRefNameByRefId(dao, refId));
        
		// Both totals start at scale 2; the balances of all budget accounts in the filter are
		// added in.
		BigDecimal inSaldoSum = new BigDecimal("0.00");
		BigDecimal outSaldoSum = new BigDecimal("0.00");
		
		// проходим по всем счетам фильтра для сбора начальных балансов
		for(BudgetAccountsInfo bai : dao.listBudgetAccountsInfo(budgetId, null)) {
			String accountNum = (String) bai.content[3];
			String bic = (String) bai.content[2];
			BigDecimal inSaldo = null;
			BigDecimal outSaldo = null;

			// проверяем, является ли счет внешним
			if(isExternalBic(dao, bic)) {
				// The external account is looked up by number only; the bic is not passed.
				ExtAccountsInfo extAccountsInfo = dao.findExtAccountsInfo(null, accountNum, null);
				
				if(extAccountsInfo != null) {
					int extAccountId = (int) extAccountsInfo.externalId;
					AccountSaldo saldo = getEarliestExtAccountSaldo(dao, extAccountId);
					// With no saldo rows the opening balance is zero.
					inSaldo = saldo == null ? new BigDecimal(BigInteger.ZERO) : saldo.inSaldo;

					Date startBalanceDate = getExtStartEndDate(dao, extAccountId, beginDate, true);
					Date endBalanceDate = getExtStartEndDate(dao, extAccountId, endDate, false);
					
					inSaldo = getInSaldo(dao, extAccountId, true, beginDate, startBalanceDate, inSaldo);
					// The already adjusted inSaldo is the fallback when neither balance date is
					// found.
					outSaldo = getOutSaldo(dao, extAccountId, true, beginDate, endDate, startBalanceDate, endBalanceDate, inSaldo);

					inSaldoSum = inSaldoSum.add(inSaldo);
					outSaldoSum = outSaldoSum.add(outSaldo);
				}
			}else {
				List<AccountInfo> accounts = dao.findAccounts(bic, accountNum, null);
				
				if(!accounts.isEmpty()) {
					// проходим по списку кандидатов на счет
					for(AccountInfo accountInfo : accounts) {
						// проверяем вхождение данного кандидата во временной диапазон бюджета и даты открытия и закрытия 
						if(!accountInfo.openDate.after(endDate) && (accountInfo.zzzzClosingDate == null || !beginDate.after(accountInfo.zzzzClosingDate))) {
							int accountId = accountInfo.id;
							Date startBalanceDate = getStartDate(dao, accountId, beginDate);
							Date endBalanceDate = getEndDate(dao, accountId, endDate);
	
							inSaldo = getInSaldo(dao, accountId, false, beginDate, startBalanceDate, accountInfo.openSaldo);
							outSaldo = getOutSaldo(dao, accountId, false, beginDate, endDate, startBalanceDate, endBalanceDate, accountInfo.openSaldo);
							
							inSaldoSum = inSaldoSum.add(inSaldo);
							outSaldoSum = outSaldoSum.add(outSaldo);
						}
					}
				}
			}
		}
		
		header.put(H_IN_SALDO, NumberUtils.format(inSaldoSum));
		header.put(H_OUT_SALDO, NumberUtils.format(outSaldoSum));

		List<Content> details = loadItems(dao, idao, budgetId, sectionIds, beginDate, endDate, includeNonBudget);
		
		return new CashFlowResourceContainer(header, details);
	}
	
	/**
	 * Получить сальдо на начало периода
	 * 
	 * @param dao
	 * @param accountId
	 * @param isExtAccount
	 * @param beginDate
	 * @param inSaldoDate
	 * @param defaultSaldo
	 * @return
	 * @throws DataAccessException
	 */
	private BigDecimal getInSaldo(IVelnovioDao dao, int accountId, boolean isExtAccount, Date beginDate, Date inSaldoDate, BigDecimal defaultSaldo) throws DataAccessException {
		// With no saldo date the passed default is returned unchanged, which is the open saldo or
		// the earliest external in saldo.
		if(inSaldoDate != null) {
			AccountSaldo saldoRow = findAccountSaldoByDate(dao, accountId, inSaldoDate, isExtAccount);
			defaultSaldo = getStartSaldoValue(saldoRow, inSaldoDate, beginDate);
		}
		
		return defaultSaldo;
	}
	
	/**
	 * Получить сальдо на конец периода
	 * 
	 * @param dao
	 * @param accountId
	 * @param isExtAccount
	 * @param beginDate
	 * @param endDate
	 * @param inSaldoDate
	 * @param outSaldoDate
	 * @param defaultSaldo
	 * @return
	 * @throws DataAccessException
	 */
	private BigDecimal getOutSaldo(IVelnovioDao dao, int accountId, boolean isExtAccount, Date beginDate, Date endDate, Date inSaldoDate, Date outSaldoDate, BigDecimal defaultSaldo) throws DataAccessException {
		// Without an end date the start-date balance is used; without either date the default is
		// returned.
		if(outSaldoDate != null) {
			AccountSaldo saldoRow = findAccountSaldoByDate(dao, accountId, outSaldoDate, isExtAccount);
			defaultSaldo = getEndSaldoValue(saldoRow, outSaldoDate, endDate);
		}else if(inSaldoDate != null) {
			AccountSaldo saldoRow = findAccountSaldoByDate(dao, accountId, inSaldoDate, isExtAccount);
			defaultSaldo = getStartSaldoValue(saldoRow, inSaldoDate, beginDate);
		}
		
		return defaultSaldo;
	}
	
	/**
	 * Получить дату, по которой имеется сальдо банковского счета,
	 * если счет открыт внутри периода, то возвращается дата открытия
	 * 
	 * @param dao
	 * @param accountId
	 * @param targetDate
	 * @return
	 * @throws DataAccessException
	 */
	private Date getStartDate(IVelnovioDao dao, int accountId, Date targetDate) throws DataAccessException {
		AccountSaldo saldoRow = findAccountSaldoByDate(dao, accountId, targetDate, false);
		
		// An exact row wins. Otherwise the nearest earlier date is used, and failing that the
		// nearest later one, which is the opening date for an account opened inside the period.
		// The result is null when the account has no rows.
		if(saldoRow != null) {
			return saldoRow.date;
		}else {
			NearestDateMatcher nearestDateMatcher = new NearestDateMatcher(targetDate);
			scanAccountSaldo(dao, accountId, nearestDateMatcher, false);
			
			if(nearestDateMatcher.getBeforeDate() != null) {
				return nearestDateMatcher.getBeforeDate();
			}else {
				return nearestDateMatcher.getAfterDate();
			}
		}
	}
	
	/**
	 * Получить дату, по которой имеется сальдо банковского счета,
	 * если счет закрыт в периоде, то возвращается дата закрытия
	 * 
	 * @param dao
	 * @param accountId
	 * @param targetDate
	 * @return
	 * @throws DataAccessException
	 */
	private Date getEndDate(IVelnovioDao dao, int accountId, Date targetDate) throws DataAccessException {
		AccountSaldo saldoRow = findAccountSaldoByDate(dao, accountId, targetDate, false);
		
		// An exact row wins. Otherwise the nearest later date is used, then the nearest earlier
		// one. The result is null when there are no rows.
		if(saldoRow != null) {
			return saldoRow.date;
		}else {
			NearestDateMatcher nearestDateMatcher = new NearestDateMatcher(targetDate);
			scanAccountSaldo(dao, accountId, nearestDateMatcher, false);
			
			if(nearestDateMatcher.getAfterDate() != null) {
				return nearestDateMatcher.getAfterDate();
			}else {
				return nearestDateMatcher.getBeforeDate();
			}
		}
	}

	/**
	 * Поиск сальдо банковского счета по дате
	 */
	private AccountSaldo findAccountSaldoByDate(IVelnovioDao dao, int accountId, Date targetDate, boolean isExtAccount) throws DataAccessException {
		// Selects the external or internal saldo entity; both are read as AccountSaldo.
		Class clazz = isExtAccount ? ExtAccountSaldo.class : AccountSaldo.class;
		// The window is one millisecond wide starting at targetDate, so only a row dated at that
		// exact instant is expected. The first row returned is used.
		AccountSaldo[] rows = dao.listAccountSaldo(accountId, targetDate, new Date(targetDate.getTime() + 1), clazz);
		
		if(rows.length == 0) {
			return null;
		}else {
			return rows[0];
		}
	}
	
	/**
	 * Сканирование сальдо банковского счета по дате
	 * 
	 */
	private void scanAccountSaldo(IVelnovioDao dao, int accountId, IMatcher matcher, boolean isExtAccount) throws DataAccessException {
		Class clazz = isExtAccount ? ExtAccountSaldo.class : AccountSaldo.class;
		dao.listAccountSaldo(accountId, matcher, clazz);
	}
	
	/**
	 * Выбор начального сальдо
	 * 
	 * @param saldoRow
	 * @param currentDate
	 * @param beginDate
	 * @return
	 */
	private BigDecimal getStartSaldoValue(AccountSaldo saldoRow, Date currentDate, Date beginDate) {
		// A row dated before the period start gives its closing balance; a row on or after the
		// start gives its opening balance. Example: start 10.01 and nearest row 08.01 give the
		// 08.01 out saldo. saldoRow must not be null.
		if(currentDate.getTime() < beginDate.getTime()) {
			return saldoRow.outSaldo;
		}else {
			return saldoRow.inSaldo;
		}
	}
	
	/**
	 * Выбор конечного сальдо
	 * 
	 * @param saldoRow
	 * @param currentDate
	 * @param endDate
	 * @return
	 */
	private BigDecimal getEndSaldoValue(AccountSaldo saldoRow, Date currentDate, Date endDate) {
		// A row dated after the period end gives its opening balance; otherwise its closing
		// balance. saldoRow must not be null.
		if(currentDate.getTime() > endDate.getTime()) {
			return saldoRow.inSaldo;
		}else {
			return saldoRow.outSaldo;
		}		
	}

	/**
	 * Метод сборки массива строк таблицы для ресурса
	 * 
	 * @param dao client
	 * 
	 * @param idao work
	 * 
	 * @param budgetId
	 * 
	 * @param sectionIds
	 * 
	 * @param beginDate
	 * 
	 * @param endDate
	 * 
	 * @param includeNonBudget
	 * 
	 * @return массив строк для ресурса
	 * 
	 * @throws DataAccessException 
	 */
	private List<Content> loadItems(IVelnovioDao dao, IVelnovioDao idao, Long budgetId, Long[] sectionIds, 
			Date beginDate, Date endDate, String includeNonBudget) throws DataAccessException {

		// загружаем все разделы ДДС по их id вместе с их названиями и типами
		List<BudgetCodeSectionInfo> sectionList = dao.listBudgetCodeSectionInfo(sectionIds);
		
		// создаем карты типов и названий разделов
		Map<Long, Long> sectionTypes = new HashMap<Long, Long>();
		Map<Long, String> sectionNames = new HashMap<Long, String>();

		// в цикле заполняем карты
		Long defaultSectionId = null;	// id первого раздела ДДС с типом 0 и признаком "по умолчанию"
		for(BudgetCodeSectionInfo bcs : sectionList) {
			Long sectionId = bcs.getExternalId(); 					// id раздела ДДС
			Long isDefaultSection = (Long) bcs.content[1]; 	// признак того, по умолчанию ли раздел
			Long sectionType = (Long) bcs.content[2];		// тип раздела
			
			sectionTypes.put(sectionId, sectionType);				// заполняем карту типов разделов
			sectionNames.put(sectionId, (String) bcs.content[0]);	// заполняем карту названий разделов
			
			// Only the first section in list order with type 0 and default flag 1 becomes the
			// default. A null type or flag here throws NullPointerException on unboxing.
			if(defaultSectionId == null && sectionType == 0 && isDefaultSection == 1)
				defaultSectionId = sectionId;
		}
		
		// получаем список статей бюджета
		List<BudgetItemInfo> listItems = dao.listBudgetItemInfo(budgetId, sectionIds, "1".equals(includeNonBudget) ? null : "1"); 
		// сортируем список по убыванию типа раздела, при равных типах - по обычному сравнению элементов
		listItems.sort((r1, r2) -> {
			int k;
			
			// Every item's section id in column 14 must be among the loaded sections. Otherwise
			// sectionTypes.get returns null and the sort throws NullPointerException. Higher
			// section types come first; equal types fall back to the item's own ordering.
			if((k = sectionTypes.get(r2.content[14]).compareTo(sectionTypes.get(r1.content[14]))) == 0)
				return r1.compareTo(r2);
			
			return k;
		});

		Vector<ItemInfo> items = new Vector<ItemInfo>(); 
		// проходим по отсортированному списку...
		for(BudgetItemInfo bii : listItems){
			// создаем новый итем, который будет хранить все необходимые нам данные из строки БД
			ItemInfo saItem = new ItemInfo();
			saItem.id = bii.externalId; 											// id статьи в таблице
			saItem.code = bii.getStringValue	(CODE);				// код статьи бюджета
			saItem.description = bii.getStringValue(DESCRIPTION);	// наименование статьи
			// The output always carries an empty parent id and parent code. The hierarchy is
			// conveyed only through the keys and nesting level.
			saItem.parentId = null;												// ставим id родительской статьи в null
			saItem.parentCode = "";												// ставим код родительской статьи в пустую строку
			saItem.leftKey = (Long) bii.getValue(LEFT_KEY);			// для иерархии
			saItem.rightKey = (Long) bii.getValue(RIGHT_KEY);		// для иерархии
			saItem.nestingLevel = (Long) bii.getValue(NESTING_LEVEL);	// вложенность 
			saItem.sectionId = (Long) bii.getValue(SECTION_ID);		// id раздела ДДС
			saItem.sectionName = sectionNames.get(saItem.sectionId);
			saItem.sectionType = sectionTypes.get(saItem.sectionId);
			
			if(saItem.sectionType == null)
				throw new IllegalStateException("Budget code section not found");

			// Always written as 0, whatever isDefaultSection is computed below.
			saItem.isSectionDefault = 0;
			saItem.limit = getLimitAmount(idao, bii, beginDate, endDate);

			// Only an item in the chosen default section also collects document rows that carry no
			// section id.
			boolean isDefaultSection = defaultSectionId != null && saItem.sectionType == 0 && defaultSectionId.equals(saItem.sectionId);
			
			// находим сумму фактически исполненных обязательств
			saItem.executed = getExecutedAmount(dao, budgetId, saItem.code, saItem.sectionId, isDefaultSection, beginDate, endDate);
			items.addElement(saItem);
		}
		
		// в этом массиве будет храниться окончательный вариант массива строк таблицы ресурса
		List<Content> tableRows = new ArrayList<Content>();

		NumberFormat currencyFormat = NumberUtils.getFormat();
		
		// проходим по окончательному массиву итемов
		for(ItemInfo itm : items){
			
			// получаем количество дочерних итемов из поля rightKey минус leftKey минус единица
			long childCount = itm.getChildCount();
			
			// если у текущего итема вообще есть дочерние
			if(childCount != 0){
				// создаем счетчик дочерних элементов
				int j = 0;
				// цикл для прохода по всем дочерним элементам
				// (их количество известно заранее, по этой причине сокращается время выполнения этого цикла)
				Enumeration<ItemInfo> en= items.elements();

				while(en.hasMoreElements()){
					// создаем ссылку на итем, на который указывает указатель
					ItemInfo ref = en.nextElement();

					// проверяем, является ли итем ref дочерним
					if(itm.isParentOf(ref)){
						// добавляем к фактически исполненным обязательствам итема itm - фактически исполненные обязательства
						// ref (его дочернего итема)
						itm.executed = itm.executed.add(ref.executed);

						// увеличиваем счетчик дочерних элементов
						j++;
						
						// если мы нашли ВСЕХ дочерних итемов
						if(j == childCount){
							// заканчиваем цикл
							break;
						}
					}
				}
			}
			
			// вычисляем сумму отклонения по итему
			BigDecimal deviation = itm.limit.subtract(itm.executed);

			// если тип раздела, к которому он относится, не равен 0
			if(itm.sectionType != 0)
				// меняем знак суммы отклонения
				deviation = deviation.multiply(new BigDecimal("-1"));

			// создаем новую строку для контента окончательного массива строк
			Content row = new Content();

			row.put(ID,						itm.id.toString());
			row.put(CODE,					itm.code);
			row.put(DESCRIPTION,			itm.description);
			row.put(PARENT_ID,				itm.parentId != null ? itm.parentId.toString() : "");
			row.put(PARENT_CODE,			itm.parentCode);
			row.put(LEFT_KEY,				itm.leftKey.toString());
			row.put(RIGHT_KEY,				itm.rightKey.toString());
			row.put(NESTING_LEVEL,			itm.nestingLevel.toString());
			row.put(SECTION_ID,				itm.sectionId.toString());
			row.put(SECTION_NAME,			itm.sectionName);
			row.put(SECTION_TYPE,			itm.sectionType.toString());
			row.put(IS_SECTION_DEFAULT,		itm.isSectionDefault.toString());
			row.put(SUM_FACT,				currencyFormat.format(itm.executed));
			row.put(SUM_LIMIT,				currencyFormat.format(itm.limit));
			row.put(SUM_DEVIATION,			currencyFormat.format(deviation));

			// добавляем строку в массив
			tableRows.add(row);
		}
		
		// возвращаем результирующий массив
		return tableRows;
	}

	/**
	 * Найти и посчитать сумму всех исполненных обязательств, удовлетворяющие кодам смет
	 * 
	 * @param dao
	 * @param budgetId
	 * @param code
	 * @param sectionId
	 * @param isDefaultSection
	 * @param beginDate
	 * @param endDate
	 * @return
	 * @throws DataAccessException
	 */
	private BigDecimal getExecutedAmount(IVelnovioDao dao, Long budgetId, String code, Long sectionId, boolean isDefaultSection, Date beginDate, Date endDate) throws DataAccessException {
		BigDecimal amount = new BigDecimal("0.00");
		
		// The executed documents in the date range are read again for every budget item.
		for(PersistentDocument doc : dao.listPersistentDocument("doc/budget_expense_list", 
				new Integer[] {Status.EXECUTED.intValue()}, beginDate, endDate)) {
			
			BigDecimal executed = findItemAmount(doc.getContent(), budgetId, code, sectionId, isDefaultSection);
			
			if(executed != null)
				amount = amount.add(executed);
		}
		
		return amount;
	}
	
	/**
	 * Получить сумму лимита по статье бюджета
	 * 
	 * @param dao
	 * @param budgetItem
	 * @param beginDate
	 * @param endDate
	 * @return
	 * @throws DataAccessException
	 */
	protected BigDecimal getLimitAmount(IVelnovioDao dao, BudgetItemInfo budgetItem, Date beginDate, Date endDate) throws DataAccessException {
		// The dates are not used here; the limit is the value in column 3 of the item. It is
		// protected, so a subclass can override it.
		return (BigDecimal) budgetItem.content[3];
	}
	
	/**
	 * Поиск суммы исполненных обязательств по id смет, коду и id бюджета
	 * 
	 * @param content
	 * @param budgetId
	 * @param code
	 * @param sectionId
	 * @return
	 */
	private BigDecimal findItemAmount(Object[] content, Long budgetId, String code, Long sectionId, boolean isDefaultSection) {
		
		// проходим по массиву контента
		for(Object row : content) {

			// если поле представляет из себя массив объектов (другими словами - является строкой таблицы)
			if( row instanceof Object[]) {
				for(Object cell : (Object[]) row) {
					// Each cell of a table row must itself be an Object[]. Otherwise the cast
					// throws ClassCastException. Positions used are 0 code, 1 amount, 3 budget id
					// and 6 section id.
					Object[] itemContent = (Object[]) cell; 	// массив контента итема (то есть набор отдельных его полей)

					String codeField = (String) itemContent[0];		// поле кода сметы
					Long budgetIdField = (Long) itemContent[3];	// поле id бюджета
					Long sectionIdField = (Long) itemContent[6];	// поле id раздела сметы

					// сравниваем их с соответсвующими параметрами
					if(budgetId.equals(budgetIdField) && code.equals(codeField) &&
							((isDefaultSection && sectionIdField == null) || (sectionId.equals(sectionIdField)))) {
						// Only the first matching cell is used, so each document contributes at
						// most one amount per item.
						return (BigDecimal) itemContent[1];
					}
				}
			}
		}

		// не нашли
		return null;
	}
	
	/**
	 * Проверить, что счет является внешним (во всех клиентских банках)
	 * 
	 * @param dao
	 * @param bic
	 * @return
	 * @throws SinkerException
	 */
	private boolean isExternalBic(IVelnovioDao dao, String bic) throws SinkerException {
		// The bank list is loaded once per report and reused for its later calls. Bank BICs are
		// trimmed, but the passed bic is compared as given.
		if(banksBics == null) {
			banksBics = new Vector<String>();
			ClientInfoData clientInfoData = dao.loadClientInfoData();

	        for(Map b : clientInfoData.getBanks()) {
		        String bicCode = ((String)b.get("BIC_CODE")).trim();
		        banksBics.add(bicCode);
	        }
		}
		
		// Any bic not in the client's banks, including null, is treated as external.
		if(banksBics.indexOf(bic) == -1) {
			return true;
		}else {
			return false;
		}
	}
	
	private AccountSaldo getEarliestExtAccountSaldo(IVelnovioDao dao, int accountId) throws DataAccessException {
		AccountSaldo[] entities = dao.listAccountSaldo(accountId, new EarliestDateMatcher(), ExtAccountSaldo.class);
		// Yields null when the account has no saldo rows; otherwise the first row the DAO returns.
		if(entities.length == 0) {
			return null;
		}else {
			return entities[0];
		}
	}

	/**
	 * Получить подходящую дату сальдо (самая свежая + проверка завершения периода создания счета)
	 * 
	 * @param dao
	 * @param accountId
	 * @param targetDate
	 * @param isStart
	 * @return
	 * @throws DataAccessException
	 */
	private Date getExtStartEndDate(IVelnovioDao dao, int accountId, Date targetDate, boolean isStart) throws DataAccessException {
		Date extAccountCreationDate = getExtAccountCreationDate(dao, accountId);
		
		// если нет сальдо по внешнему счету
		if(extAccountCreationDate == null) {
			return null;
		}

		// передаваемая дата не может быть раньше первого сальдо по счету
		Date currentDate = targetDate.before(extAccountCreationDate) ? extAccountCreationDate : targetDate;
		AccountSaldo saldoRow = findAccountSaldoByDate(dao, accountId, currentDate, true);
		
		if(saldoRow != null) {
			return currentDate;
		}else {
			NearestDateMatcher findDate = new NearestDateMatcher(currentDate);
			dao.listAccountSaldo(accountId, findDate, ExtAccountSaldo.class);
			
			// For the start, an earlier date is accepted only if it is not before the creation
			// date; otherwise the later one is used, which may be null.
			if(isStart) {
				if(findDate.getBeforeDate() != null && !findDate.getBeforeDate().before(extAccountCreationDate)) {
					return findDate.getBeforeDate();
				}else {
					return findDate.getAfterDate();
				}
			}else {
				// For the end, a later date is preferred, then an earlier one not before the
				// creation date; otherwise null, and the caller falls back to the start balance.
				if(findDate.getAfterDate() != null) {
					return findDate.getAfterDate();
				}else if(findDate.getBeforeDate() != null && !findDate.getBeforeDate().before(extAccountCreationDate)) {
					return findDate.getBeforeDate();
				}else {
					return null;
				}
			}
		}
	}

	/**
	 * Получить дату открытия внешнего счета
	 * 
	 * @param dao
	 * @param accountId
	 * @return
	 * @throws DataAccessException
	 */
	private Date getExtAccountCreationDate(IVelnovioDao dao, int accountId) throws DataAccessException {
		AccountSaldo earliestSaldo = getEarliestExtAccountSaldo(dao, accountId);
		if(earliestSaldo == null) {
			return null;
		}else {
			// The creation date is one day after the row date. Example: a row dated 05.03 gives
			// 06.03.
			Calendar cal = Calendar.getInstance();
			cal.setTime(earliestSaldo.date);
			cal.add(Calendar.DAY_OF_MONTH, 1);
			
			return cal.getTime();
		}
	}

	/**
	 * Получить наименование справочника по id документа записи справочника
	 * 
	 * @param dao
	 * @param refId
	 * @return
	 * @throws DataAccessException
	 */
	private String getBudgetCodesRefNameByRefId(IVelnovioDao dao, Long refId) throws DataAccessException {
		BudgetCodesRefInfo refInfo = dao.loadContentRef(refId, BudgetCodesRefInfo.class);

        if(refInfo != null) {
        	return refInfo.getStringValue("NAME");
        }else {
        	// A missing reference yields an empty name rather than null.
        	return "";
        }
	}

	static class ItemInfo {
		Long id;						// id документа в velnovio
		String code;					// код строки
		String description;			// описание кода сметы
		Long parentId;					// id родительского кода
		String parentCode;				// код родительского кода
		Long leftKey;					// для иерархии
		Long rightKey;					// для иерархии
		Long nestingLevel;				// вложенность (для формирования дерева)
		Long sectionId;					// id раздела ДДС
		String sectionName;				// название раздела ДДС
		Long sectionType;				// тип раздела ДДС
		Integer isSectionDefault;			// является ли раздел "по умолчанию"
		BigDecimal limit;					// сумма лимита обязательств
		BigDecimal executed;				// сумма фактически исполненных обязательств (обязательства, со статусом "Исполнен")
		
		private ItemInfo() {}
		
		/**
		 * Uses nested-set keys with strict comparisons, so an item is never its own parent and any
		 * descendant counts, not only a direct child. Example: a parent with keys 1..6 holds
		 * children 2..3 and 4..5.
		 */
		boolean isParentOf(ItemInfo item) {
			// в ключе здесь хранится информация о вхождении итемов друг в друга
			// т.е. если rightKey текущего элемента больше, чем rightKey того, у которого спрашиваем,
			// a leftKey текущего меньше, чем leftKey того, у которого спрашиваем, значит текущий - это предок того, у
			// которого спрашиваем. (Конечно, при том условии, что спрашиваем не у самого себя)
			if(item == this || leftKey >= item.leftKey || rightKey <= item.rightKey) {
				return false;
			}else {
				return true;
			}
		}
		
		/**
		 * For keys 1..6 this returns 4. The summing loop in loadItems stops early only when its
		 * match counter reaches this value; otherwise it scans the whole list.
		 */
		long getChildCount() {
			return rightKey - leftKey - 1;
		}
	}

	static class EarliestDateMatcher implements IMatcher {
		private Date earliestDate;
		
		private EarliestDateMatcher() {}
		
		/**
		 * Принимаем все записи сальдо, запоминая дату
		 */
		public boolean match(Object next) {
			Date nextDate = (Date) next;

			if(earliestDate == null || earliestDate.before(nextDate)) {
				earliestDate = nextDate;
			}

			// Accepts every row, so the scan visits all saldo rows of the account.
			return true;
		}
	}
	
	/**
	 * Поиск двух ближайших к текущей дате дат
	 *
	 */
	static class NearestDateMatcher implements IMatcher {
		private Date date;
		private Date beforeDate;
		private Date afterDate;
	
		public NearestDateMatcher(Date date) {
			this.date = date;
		}
		
		public Date getBeforeDate() {
			return beforeDate;
		}
		
		public Date getAfterDate() {
			return afterDate;
		}
	
		/**
		 * Запоминаем ближайшие даты сальдо до и после заданной
		 */
		public boolean match(Object next) {
			Date nextDate = (Date) next;
			
			// A date equal to the target is neither before nor after, so it is never stored. Each
			// value passed must be a Date.
			if(nextDate.before(date)) {
				if(beforeDate == null || beforeDate.before(nextDate)) {
					beforeDate = nextDate;
				}
			}else if(nextDate.after(date)){
				if(afterDate == null || afterDate.after(nextDate)) {
					afterDate = nextDate;
				}
			}
	
			// Returning true for every value keeps the scan running over all rows.
			return true;
		}
	}
}
