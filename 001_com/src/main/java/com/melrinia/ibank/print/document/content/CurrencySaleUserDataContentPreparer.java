package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.math.BigDecimal;
import java.util.Map;

/**
 * Подготовщик данных из порции бинес-данных для шаблонов печатных форм
 * "Продажа неторговой валюты с отнесением на доход текущего отчетного периода" и
 * "Снятие с учета средств в свободно конвертируемой иностранной валюте".
 */
public class CurrencySaleUserDataContentPreparer implements IUserDataContentPreparer {

	/**
	 * Параметр. Режим расчета курса валют (value_date - по дате валютирования, expiry_date - на день исполнения).
	 */
	private static final String CONVERSION_TERM_MODE = "documents.currency_conversion.term_mode";

	/**
	 * Only the sale side is printed. The verbal sum here uses the print locale.
	 */
	@Override
	public void prepareContent(IExportService docExportService, InfExportDocument bufData, Map<String, Object> params) {
		// суммы прописью
		params.put("VERBAL_SALE_AMOUNT_WITH_CURRENCY", Util.sumToVerbalByCurrency(docExportService, (BigDecimal) bufData.get("SALE_SUM"),
		                                                                          (String) bufData.get("SALE_CURRENCY"), true, docExportService.getPrintLocale()));
		// Параметр печатной формы режима расчета курса валют
		params.put("TERM_MODE", getTermMode(docExportService, params));
	}

	/**
	 * Recall uses currencySum2Verbal with no locale, on the sum and currency already placed in
	 * params.
	 */
	@Override
	public void prepareRecallContent(IExportService docExportService, InfExportDocument bufData, Map<String, Object> params) {
		params.put("VERBAL_SALE_AMOUNT_WITH_CURRENCY", Util.currencySum2Verbal(docExportService, (BigDecimal) params.get("SALE_SUM"),
		                                                                       (String) params.get("SALE_CURRENCY"), true));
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
			// EXPERIENCE_DATE is checked first, so it wins when VALUE_DATE is also present.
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
