package com.melrinia.sinker.services.impl.statement.model;

/**
 * Keys for the string maps of a statement: HN_ constants key the header map and FN_ constants key
 * each operation map. Several values repeat across the two groups (AC, KEY_ID, SIGN, SIGN_TS,
 * OWNER_KEY_INF), so a key is unique only within its own map. StatementResponseHeader reads the
 * header with string literals equal to these HN_ values, so changing a value here must be repeated
 * there.
 */
public interface OperationsReportFields {

	// Значения хидера.
	// все значения - стринги, конвертить - не здесь.
	
	/** счет */
	public static final String HN_ACCOUNT = "AC";
	/** ID счета */
	public static final String HN_ACCOUNT_ID = "ACCOUNT_ID";
	/** External account */
	public static final String HN_IS_EXT_ACCOUNT = "IS_EXT_ACCOUNT";
	/** дата начала периода */
	public static final String HN_BEGIN_DATE = "BD";
	/** дата конца периода */
	public static final String HN_END_DATE = "ED";
	/** остаток на начало */
	public static final String HN_IN_BALANCE = "IB";
	/** остаток на последний на конец */
	public static final String HN_OUT_BALANCE = "OB";
	/** оборот кредитовый валюта */
	public static final String HN_CREDIT_VALUE = "CV";
	/** оборот дебетовый валюта */
	public static final String HN_DEBET_VALUE = "DV";
	/** остаток на начало нацвалюта */
	public static final String HN_IN_BALANCE_N = "IBN";
	/** остаток на последний на конец нацвалюта */
	public static final String HN_OUT_BALANCE_N = "OBN";
	/** оборот кредитовый нацвалюта */
	public static final String HN_CREDIT_VALUE_N = "CVN";
	/** оборот дебетовый нацвалюта */
	public static final String HN_DEBET_VALUE_N = "DVN";
	/** БИК */
	public static final String HN_BIC = "BIC";
	/** Валюта */
	public static final String HN_CURRENCY = "CURRENCY";
	/** Свободный остаток */
	public static final String HN_FREE_BALANCE = "FREE_BALANCE";
	/** Свободный остаток на дату */
	public static final String HN_FREE_BALANCE_DATE = "FREE_BALANCE_DATE";
	/** Дата последней операции */
	public static final String HN_LAST_OPERATION_DATE = "LOD";
	/** ID ключа владельца для подписи выписки (API) */
	public static final String HN_KEY_ID = "KEY_ID";
	/** Время подписи */
	public static final String HN_SIGN_TS = "SIGN_TS";
	/** Подпись выписки (API) */
	public static final String HN_SIGN = "SIGN";
	/** Информация о сертификате для подписи выписки (API) */
	public static final String HN_OWNER_KEY_INF = "OWNER_KEY_INF";
	/** Категория счета */
	public static final String HN_ACC_CATEGORY = "CAT";

	/** Признак неполной выписки */
	public static final String HN_INCOMPLETE = "F";

	/** Признак отобранных документов */
	public static final String HN_GOT_SELECTED_OPERS = "GOT_SELECTED_OPERS";

	// Поля операции
	/** счет */
	public static final String FN_ACCOUNT = "AC";
	/** валюта - по ISO, например 978 */
	public static final String FN_CURRENCY = "CUR";
	/** дата операции */
	public static final String FN_OPER_DATE = "OD";
	/** тип операции */
	public static final String FN_OPER_TYPE = "OPER_TYPE";
	/** сумма операции */
	public static final String FN_OPER_AMOUNT = "OPER_AMOUNT";
	/** дата платежа */
	public static final String FN_PAYMENT_DATE = "PD";
	/** день выполнения (только для доходных */
	public static final String FN_VALUE_DATE = "VD";
	/** день зачисления (только для доходных) */
	public static final String FN_INCOME_BANK_DATE = "IBD";
	/** день списания (только для расходных */
	public static final String FN_CREDIT_DATE = "CD";
	/** вид операции */
	public static final String FN_OPER_CODE = "OC";
	/**  ид в системе */
	public static final String FN_ID_DOC = "IDD";
	/** номер документа операции (платежки) */
	public static final String FN_NUM_DOC = "ND";
	/** дата документа операции */
	public static final String FN_DATE_DOC = "DD";
	/** ИНН корр-та */
	public static final String FN_CORR_INN = "CI";
	/** наименование корр-та */
	public static final String FN_CORR_NAME = "CN";
	/** лицевой счёт корр-та */
	public static final String FN_CORR_ACC = "CA";
	/** БИК банка корр-та */
	public static final String FN_CORR_BANK_BIC = "CBB";
	/** лицевой счёт банка корр-та */
	public static final String FN_CORR_BANK_ACC = "CBA";
	/** наименование банка корр-та */
	public static final String FN_CORR_BANK_NAME = "CBN";
	/** признак дебетовой операции */
	public static final String FN_OPER_DEBET = "D";
	/** признак кредитовой операции */
	public static final String FN_OPER_CREDIT = "C";
	/** рублевый платеж */
	public static final String FN_OPER_RUR = "RP";
	/** назначение платежа */
	public static final String FN_NOTE_PAYMENT = "NP";
	/** КПП корр-та */
	public static final String FN_CORR_KPP = "CKPP";

	/** Клиент - Создатель показателя на платеже */
	public static final String FN_CHARGE_CREATOR = "CC";
	/** Клиент - КБК */
	public static final String FN_CHARGE_KBK = "CK";
	/** Клиент - ОКТМО/ОКАТО */
	public static final String FN_CHARGE_OKATO = "CO";
	/** Клиент - Основание платежа */
	public static final String FN_CHARGE_BASIS = "CB";
	/** Клиент - Период платежа */
	public static final String FN_CHARGE_PERIOD = "CP";
	/** Клиент - Номер о платеже */
	public static final String FN_CHARGE_NUM_DOC = "CND";
	/** Клиент - Дата по платежу */
	public static final String FN_CHARGE_DATE_DOC = "CDD";
	/** Клиент - Тип платежа */
	public static final String FN_CHARGE_TYPE = "CT";

	/** ID операции в тек. выписке */
	public static final String FN_OPER_ID = "OPERID";
	public static final String FN_REZ_FIELD="RF";
	/** ИНН клиента */
	public static final String FN_CLN_INN = "UI";
	/** КПП клиента */
	public static final String FN_CLN_KPP = "UKPP";
	/** НАИМЕНОВАНИЕ клиента */
	public static final String FN_CLN_NAME = "UN";
	/** Счет клиента */
	public static final String FN_CLN_ACC = "UA";
	/** БИК банка */
	public static final String FN_CLN_BANK_BIC = "UBB";
	/** Счет банка */
	public static final String FN_CLN_BANK_ACC = "UBA";
	/** Название банка */
	public static final String FN_CLN_BANK_NAME = "UBN";

	/** Хэш операции */
	public static final String FN_OPER_HASH = "HASH";

	public static final String FN_BUDGET_CODE = "BC";

	public static final String FN_QUEUE = "QUEUE";
	
	/** ID ключа владельца подписи (API) */
	public static final String FN_KEY_ID = "KEY_ID";
	
	/** Время подписи */
	public static final String FN_SIGN_TS = "SIGN_TS";
	
	/** Подпись операции (API) */
	public static final String FN_SIGN = "SIGN";
	
	public static final String FN_OPERATOR_ID = "OPERATOR_ID";

	
	/** Информация о сертификате для подписи операции (API) */
	public static final String FN_OWNER_KEY_INF = "OWNER_KEY_INF";
	
	/** Условие оплаты */
	public static final String FN_CONDITION_PAY_TYPE = "CONDITION_PAY_TYPE";
	/**
	 * This is a separate key from CONDITION_PAY_TYPE. The comment above describes only that one.
	 */
	public static final String FN_CONDITION_PAY = "CONDITION_PAY";
	/** Признак платежа */
	public static final String FN_PAYMENT_TYPE = "PT";
	/**
	 * The FN_PAY_DOC_* keys below share their names with the pay-doc filter fields of
	 * StatementRequest (payDocCipher, payDocNumber, payDocDate).
	 */
	public static final String FN_APP_DOC_ID = "ADI";
	public static final String FN_APP_DOC_TYPE = "ADT";
	public static final String FN_NUM_PARTIAL_PAY = "NPP";
	public static final String FN_PAY_DOC_CIPHER = "PDC";
	public static final String FN_PAY_DOC_NUM = "PDN";
	public static final String FN_PAY_DOC_DATE = "PDD";
	public static final String FN_REMAINDER_SUM = "RS";
	/** Основание платежа */
	public static final String FN_REASON_PAYMENT = "REASON_PAYMENT";
	public static final String FN_RATE = "RATE";
	/**
	 * DS and DC are separate keys from OPER_AMOUNT and CUR, so an operation map may carry both
	 * pairs.
	 */
	public static final String FN_DOC_SUM = "DS";
	public static final String FN_DOC_CURRENCY = "DC";
	public static final String FN_REFERENCE = "REF";
	public static final String FN_CREDIT_DEBT_AMOUNT = "CDA";
	
	/**
	 * This is a separate key from FN_OPER_CODE ("OC"). The two are not aliases.
	 */
	public static final String FN_CODE = "CODE";

	public static final String FN_REST = "REST";
	public static final String FN_OPERATION_UID = "OPERATION_UID";
	public static final String FN_OPER_CONTENT = "OPER_CONTENT";
	
	public static final String FN_CODE_PURPOSE = "CODE_PURPOSE";
}
