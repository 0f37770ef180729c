package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportContent;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.util.Map;
import java.util.stream.Collectors;

/**
 * Подготовщик данных из порции бизнес-данных для шаблона печатной формы
 * "Поручение банку об осуществлении расчетов".
 */
public class CurrencyPaymentBankContentPreparer implements IBankDataContentPreparer {

	/** Системное свойство "Печать на отчете поля Конвертация" */
	private static final String CONVERSION_COURSE_ENABLE = "documents.currency_payment.conversion_course_enable";

	/** Название параметра подразделения для печати */
	private static final String CURRENCY_DEP_NAME = "documents.currency_payment.print.currency_dep_name";

	/** Текст шапки */
	private static final String PRINT_HEAD = "documents.currency_payment.print.head";

	/** Параметр. Возможность использования в документах графы "Дата возврата предоплаты". */
	private static final String ADVANCE_RETURN_DATE_ENABLE = "documents.cur_monitoring.advance_return_date.enable";

	/**
	 * Параметр. Возможность использования в документах графы "Сумма договора в валюте договора"
	 * печатной формы детализации операций.
	 */
	private static final String AMOUNT_IN_CONTRACT_CURRENCY_ENABLE = "documents.cur_monitoring.amount_in_contract_currency.enable";

	/** Код неизвестной страны происхождения */
	private static final String UNKNOWN_ORIGIN_COUNTRY_CODE = "999";

	/**
	 * Payment orders are always prepared, whatever their data.
	 */
	@Override
	public boolean isNeededToPrepare(IExportService docExportService, InfExportDocument bufData) {
		return true;
	}

	@Override
	public void prepareContent(IExportService docExportService, InfExportDocument bufData, Map<String, Object> params) {
		// The flag has three states. Null leaves ORIGIN_COUNTRY_CODES unset. True prints the fixed
		// unknown code. False joins the CO_GOODS codes with ", ", for example "156, 276", and an
		// empty goods list gives an empty string.
		Boolean isUnknownOriginCountry = (Boolean) bufData.get("ORIGIN_COUNTRY_UNKNOWN");
		if (isUnknownOriginCountry != null) {
			params.put("ORIGIN_COUNTRY_CODES", isUnknownOriginCountry
					? UNKNOWN_ORIGIN_COUNTRY_CODE
					: bufData.getList("CO_GOODS").toList().stream()
					.map(item -> item.get("ORIGIN_COUNTRY_CODE")).collect(Collectors.joining(", ")));
		}

		// Отобразить графу "Сумма договора в валюте договора" на печатной форме
		// документа только если она не пуста в ДЭ или в системе установлено
		// соответствующее признаку значение.
		params.put("AMOUNT_IN_CONTRACT_CURRENCY_ENABLE",
		           docExportService.getBooleanSystemProperty(AMOUNT_IN_CONTRACT_CURRENCY_ENABLE, false)
				           || (bufData.getList("OPERATIONS").iterator().hasNext()
				               && ((InfExportContent) bufData.getList("OPERATIONS").iterator().next()).get("AMOUNT_IN_CONTRACT_CURRENCY") != null));

		// System settings go in first. Each party block after it is built on its own builder and
		// does not depend on the others.
		prepareSystemProperties(params, docExportService);
		params.put("CLN_BNK_INFO", prepareClientBankInfo(bufData));
		params.put("CLN_INFO", prepareClientInfo(bufData));
		params.put("INTERMED_BNK_INFO", prepareIntermedBankInfo(bufData));
		params.put("RCPT_BNK_INFO", prepareRcptBankInfo(bufData));
		params.put("RCPT_INFO", prepareRcptInfo(bufData));
	}

	/**
	 * Подготовка системных свойств.
	 *
	 * @param params данные для шаблона печатной формы
	 * @param docExportService интерфейс доступа к данным экспорта документов
	 */
	public void prepareSystemProperties(Map<String, Object> params, IExportService docExportService) {
		// Both display flags default to true when the property is absent.
		params.put("CONVERSION_COURSE_ENABLE", docExportService.getBooleanSystemProperty(CONVERSION_COURSE_ENABLE, true));
		params.put("PRINT_HEAD", docExportService.getSystemProperty(PRINT_HEAD));
		params.put("CURRENCY_DEP", docExportService.getSystemProperty(CURRENCY_DEP_NAME));
		params.put("ADVANCE_RETURN_DATE_ENABLE", docExportService.getBooleanSystemProperty(ADVANCE_RETURN_DATE_ENABLE, true));
	}

	/**
	 * Подготовка информации о клиенте.
	 *
	 * @param bufData порция бизнес-данных
	 * @return информация о клиенте
	 */
	public String prepareClientInfo(InfExportDocument bufData) {
		// Layout: name and INN on one line, then the account, then the country code and country on
		// one line, then address and city.
		StringBuilder clientInfo = new StringBuilder();
		Util.buildString(clientInfo, null, bufData.getValueByName("CLN_NAME"), null);
		Util.buildString(clientInfo, ", INN ", bufData.getValueByName("CLN_INN"), null);
		Util.appendNewLine(clientInfo);
		Util.buildString(clientInfo, "Acc. N ", bufData.getValueByName("PAYER_ACCOUNT"), "\n");
		Util.buildString(clientInfo, "Code Country: ", bufData.getValueByName("CLN_COUNTRY_CODE"), " ");
		Util.buildString(clientInfo, "Country: ", bufData.getValueByName("CLN_COUNTRY"), null);
		Util.appendNewLine(clientInfo);
		appendAddress(bufData, clientInfo, "CLN");
		return clientInfo.toString();
	}

	/**
	 * Добавление адреса в строку.
	 *
	 * @param bufData порция бизнес-данных
	 * @param sb строка для добавления адреса
	 * @param valSuffix префикс имен полей адреса
	 * @return строку с добавленным адресом
	 */
	protected StringBuilder appendAddress(InfExportDocument bufData, StringBuilder sb, String valSuffix) {
		// The length is remembered so the city gets a ", " only when the address actually added
		// text. Without it, a missing address would leave the city with a leading comma.
		int strLen = sb.length();
		// Field names are built from the given value, for example "CLN" reads CLN_ADDR and
		// CLN_CITY.
		Util.buildString(sb, null, bufData.getValueByName(valSuffix + "_ADDR"), null);
		Util.buildString(sb, sb.length() > strLen ? ", " : "", bufData.getValueByName(valSuffix + "_CITY"), null);
		return sb;
	}

	/**
	 * Подготовка информации о банке клиента.
	 *
	 * @param bufData порция бизнес-данных
	 * @return информация о банке клиента
	 */
	private String prepareClientBankInfo(InfExportDocument bufData) {
		StringBuilder info = new StringBuilder();
		Util.buildString(info, null, bufData.getValueByName("CLN_BNK_NAME"), "\n");
		// Unlike the intermediary and recipient banks, the BIC type is printed as given, with no
		// "BIC" fallback.
		Util.buildString(info, null, bufData.getValueByName("CLN_BNK_BIC_TYPE"), " ");
		Util.buildString(info, null, bufData.getValueByName("CLN_BNK_BIC"), " ");
		Util.buildString(info, "Code Country: ", bufData.getValueByName("CLN_BNK_COUNTRY_CODE"), null);
		Util.appendNewLine(info);
		Util.buildString(info, "Country: ", bufData.getValueByName("CLN_BNK_COUNTRY"), "\n");
		appendAddress(bufData, info, "CLN_BNK");
		return info.toString();
	}

	/**
	 * Подготовка информации о банке-посреднике.
	 *
	 * @param bufData порция бизнес-данных
	 * @return информация о банке-посреднике
	 */
	private String prepareIntermedBankInfo(InfExportDocument bufData) {
		StringBuilder info = new StringBuilder();
		Util.buildString(info, null, bufData.getValueByName("INTERMED_BNK_NAME"), "\n");
		// An empty or missing type is labelled "BIC", so the code is always preceded by a label.
		String bicDefault = Util.defaultIfEmpty(bufData.getValueByName("INTERMED_BNK_BIC_TYPE"), "BIC");
		Util.buildString(info, bicDefault + " ", bufData.getValueByName("INTERMED_BNK_BIC"), " ");
		Util.buildString(info, "Code Country: ", bufData.getValueByName("INTERMED_BNK_COUNTRY_CODE"), null);
		Util.appendNewLine(info);
		Util.buildString(info, "Country: ", bufData.getValueByName("INTERMED_BNK_COUNTRY"), "\n");
		appendAddress(bufData, info, "INTERMED_BNK");
		return info.toString();
	}

	/**
	 * Подготовка информации о банке получателя.
	 *
	 * @param bufData порция бизнес-данных
	 * @return информация о банке получателя
	 */
	private String prepareRcptBankInfo(InfExportDocument bufData) {
		StringBuilder info = new StringBuilder();
		Util.buildString(info, null, bufData.getValueByName("RCPT_BNK_NAME"), "\n");
		// Same "BIC" fallback as the intermediary bank. The recipient bank line also carries the
		// bank's own account.
		String bicDefault = Util.defaultIfEmpty(bufData.getValueByName("RCPT_BNK_BIC_TYPE"), "BIC");
		Util.buildString(info, bicDefault + " ", bufData.getValueByName("RCPT_BNK_BIC"), " ");
		Util.buildString(info, "Acc. N ", bufData.getValueByName("RCPT_BNK_ACCOUNT"), " ");
		Util.buildString(info, "Code Country: ", bufData.getValueByName("RCPT_BNK_COUNTRY_CODE"), null);
		Util.appendNewLine(info);
		Util.buildString(info, "Country: ", bufData.getValueByName("RCPT_BNK_COUNTRY"), "\n");
		appendAddress(bufData, info, "RCPT_BNK");
		return info.toString();
	}

	/**
	 * Подготовка информации о получателе.
	 *
	 * @param bufData порция бизнес-данных
	 * @return информация о получателе
	 */
	private String prepareRcptInfo(InfExportDocument bufData) {
		StringBuilder info = new StringBuilder();
		Util.buildString(info, null, bufData.getValueByName("RCPT_NAME"), "\n");
		// The recipient block has no BIC line, only the name, account, country and address.
		Util.buildString(info, "Acc. N ", bufData.getValueByName("RCPT_ACCOUNT"), " ");
		Util.buildString(info, "Code Country: ", bufData.getValueByName("RCPT_COUNTRY_CODE"), null);
		Util.appendNewLine(info);
		Util.buildString(info, "Country: ", bufData.getValueByName("RCPT_COUNTRY"), "\n");
		appendAddress(bufData, info, "RCPT");
		return info.toString();
	}
}
