/*
 * Copies each bank currency rate row unchanged and adds readable names for its source and target
 * currencies. The names come from a code-to-name map kept in extraData. prepareReportParam adds
 * organization, bank and date headers to the report.
 */
package com.melrinia.ibank.print.thesaurus;

import com.melrinia.ibank.print.IListPreparer;
import com.melrinia.ibank.print.document.IExportService;

import java.util.List;
import java.util.Map;

/**
 * Подготовитель печатной формы курсов валют банка.
 */
public class BankCurrencyRatesPreparer implements IListPreparer<BankCurrencyRatePrintElement, Map<String, Object>> {

	@Override
	public void prepareListElement(IExportService exportService,
								   Map<String, Object> listRow,
								   Map<String, Object> outListRow,
								   Map<String, Object> extraData) {
		outListRow.putAll(listRow);

		// Заполнение наименований для валют курса
		if (extraData.isEmpty()) {
			// Повторно используемые наименования заполняются только при пустой мапе
			List<Map<String, String>> list =
					exportService.getThesaurusContent("currency", null, null);
			// The currency thesaurus is loaded only while extraData is empty, so later rows reuse
			// the map if the same one is passed to them. If the thesaurus returns no rows, the map
			// stays empty and is loaded again for the next row.
			for (Map<String, String> row : list) {
				extraData.put(row.get("currency"), row.get("name"));
			}
		}
		// A currency code missing from the thesaurus gives a null name, not an error.
		outListRow.put("currNameFrom", extraData.get((String) listRow.get("currencyFrom")));
		outListRow.put("currNameTo", extraData.get((String) listRow.get("currencyTo")));
	}

	@Override
	public void prepareReportParam(IExportService exportService,
								   BankCurrencyRatePrintElement printElement,
								   Map<String, Object> reportParams) {
		if (exportService.getPrincipalRole() != 0) {
			reportParams.put("ORG_NAME", exportService.getOrganization(printElement.getClientId()).getName());
		}
		reportParams.put("BANK_NAME", exportService.getBankInfoByBranchId(printElement.getBranchId()).getName());
		reportParams.put("DATE", printElement.getDate());
	}
}
