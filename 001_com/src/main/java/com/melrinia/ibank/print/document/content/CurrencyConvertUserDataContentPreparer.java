package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.math.BigDecimal;
import java.util.Map;

/**
 * Подготовщик данных из порции бинес-данных для шаблонов печатных форм
 * "Поручение на покупку/продажу" и "Поручение на покупку и зачисление средств по обратной продаже".
 */
public class CurrencyConvertUserDataContentPreparer implements IUserDataContentPreparer {

	/**
	 * Параметр. Режим расчета курса валют (value_date - по дате валютирования, expiry_date - на день исполнения).
	 */
	private static final String CONVERSION_TERM_MODE = "documents.currency_conversion.term_mode";

	/**
	 * Unlike the recall path, both verbal sums here are built with the print locale.
	 */
	@Override
	public void prepareContent(IExportService docExportService, InfExportDocument bufData, Map<String, Object> params) {
		// суммы прописью;
		params.put("VERBAL_PURCHASE_AMOUNT_WITH_CURRENCY", Util.sumToVerbalByCurrency(docExportService, (BigDecimal) bufData.get("PURCHASE_SUM"),
		                                                                              (String) bufData.get("PURCHASE_CURRENCY"), true, docExportService.getPrintLocale()));
		params.put("VERBAL_SALE_AMOUNT_WITH_CURRENCY", Util.sumToVerbalByCurrency(docExportService, (BigDecimal) bufData.get("SALE_SUM"),
		                                                                          (String) bufData.get("SALE_CURRENCY"), true, docExportService.getPrintLocale()));
		// Код валют
		params.put("PURCHASE_CURRENCY_CODE", Util.getCurrencyCode(docExportService, (String) bufData.get("PURCHASE_CURRENCY")));
		// TERM_MODE must be computed after the other values, because it reads params, not bufData.
		params.put("SALE_CURRENCY_CODE", Util.getCurrencyCode(docExportService, (String) bufData.get("SALE_CURRENCY")));

		// Параметр печатной формы режима расчета курса валют
		params.put("TERM_MODE", getTermMode(docExportService, params));
	}

	/**
	 * Recall reads sums and currencies from params and passes no print locale.
	 */
	@Override
	public void prepareRecallContent(IExportService docExportService, InfExportDocument bufData, Map<String, Object> params) {
		// суммы прописью
		params.put("VERBAL_SALE_AMOUNT_WITH_CURRENCY", Util.sumToVerbalByCurrency(docExportService, (BigDecimal) params.get("SALE_SUM"),
		                                                                          (String) params.get("SALE_CURRENCY"), true));
		params.put("VERBAL_PURCHASE_AMOUNT_WITH_CURRENCY", Util.sumToVerbalByCurrency(docExportService, (BigDecimal) params.get("PURCHASE_SUM"),
		                                                                              (String) params.get("PURCHASE_CURRENCY"), true));
	}

	/**
	 * Получение режима расчета курса валют.
	 *
	 * @param docExportService интерфейс доступа к данным экспорта документов
	 * @param params данные для шаблона печатной формы
	 * @return режим расчета курса валют
	 */
	private String getTermMode(IExportService docExportService, Map<String, Object> params) {
		// передается в печатную форму для выбора ее варианта

		if (params.get("EXPERIENCE_DATE") != null) {
			// EXPERIENCE_DATE takes priority over VALUE_DATE when both are present in params.
			return "expiry_date";
		} else if (params.get("VALUE_DATE") != null) {
			return "value_date";
		} else {
			// If the params hold neither date, the form variant comes from the system-wide
			// setting.
			return docExportService.getSystemProperty(CONVERSION_TERM_MODE);
		}
	}

}
