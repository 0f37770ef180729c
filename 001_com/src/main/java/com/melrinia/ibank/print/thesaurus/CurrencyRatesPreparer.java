/*
 * Prepares the currency rates thesaurus report. Rows pass through unchanged, and the only header
 * parameter, RATES_DATE, is taken from the rate_date filter value of the thesaurus element.
 */
package com.melrinia.ibank.print.thesaurus;

import com.melrinia.ibank.print.IListPreparer;
import com.melrinia.ibank.print.document.IExportService;

import java.util.Map;

/**
 * Заполнитель параметров и строк отчета по тезаурусу с курсами валют.
 *
 */
public class CurrencyRatesPreparer implements IListPreparer<ThesaurusPrintElement, Map<String, String>> {

	@Override
	public void prepareListElement(IExportService exportService,
								   Map<String, String> listRow,
								   Map<String, Object> outListRow,
								   Map<String, Object> extraData) {
		outListRow.putAll(listRow);
	}

	@Override
	public void prepareReportParam(IExportService exportService,
								   ThesaurusPrintElement printElement,
								   Map<String, Object> reportParams) {
		// Null when the filter map has no rate_date entry, because Map.get returns null for a
		// missing key.
		reportParams.put("RATES_DATE", printElement.getFieldValues().get("rate_date"));
	}
}
