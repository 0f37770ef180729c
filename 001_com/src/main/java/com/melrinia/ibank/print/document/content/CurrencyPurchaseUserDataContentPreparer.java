package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.math.BigDecimal;
import java.util.Map;

/**
 * Подготовщик данных из порции бинес-данных для шаблонов печатных форм
 * "Покупка неторговой валюты с отнесением на убыток/расход текущего отчетного периода"
 * и "Постановка на учет средств в свободно конвертируемой иностранной валюте".
 */
public class CurrencyPurchaseUserDataContentPreparer implements IUserDataContentPreparer {

	/**
	 * Параметр. Режим расчета курса валют (value_date - по дате валютирования, expiry_date - на день исполнения).
	 */
	private static final String CONVERSION_TERM_MODE = "documents.currency_conversion.term_mode";

	/**
	 * Only the purchase side is printed. The verbal sum here uses the print locale.
	 */
	@Override
	public void prepareContent(IExportService docExportService, InfExportDocument bufData, Map<String, Object> params) {
		// суммы прописью
		params.put("VERBAL_PURCHASE_AMOUNT_WITH_CURRENCY", Util.sumToVerbalByCurrency(docExportService, (BigDecimal) bufData.get("PURCHASE_SUM"),
		                                                                              (String) bufData.get("PURCHASE_CURRENCY"), true, docExportService.getPrintLocale()));
		// Параметр печатной формы режима расчета курса валют
		params.put("TERM_MODE", getTermMode(docExportService, params));
	}

	/**
	 * Recall uses currencySum2Verbal with no locale, on the sum and currency already placed in
	 * params.
	 */
	@Override
	public void prepareRecallContent(IExportService docExportService, InfExportDocument bufData, Map<String, Object> params) {
		params.put("VERBAL_PURCHASE_AMOUNT_WITH_CURRENCY", Util.currencySum2Verbal(docExportService, (BigDecimal) params.get("PURCHASE_SUM"),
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
			return "expiry_date";
		} else if (params.get("VALUE_DATE") != null) {
			return "value_date";
		} else {
			// With neither date in params, the variant comes from the system-wide term mode
			// setting.
			return docExportService.getSystemProperty(CONVERSION_TERM_MODE);
		}
	}

}
