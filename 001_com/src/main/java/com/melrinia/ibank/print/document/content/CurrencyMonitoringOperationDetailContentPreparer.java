package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportContent;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.util.Map;

/**
 * Подготовщик данных из порции бизнес-данных для печатных форм документов
 * "Документы по контролю за операциями по счетам в иностранной валюте".
 */
public class CurrencyMonitoringOperationDetailContentPreparer extends CurrencyMonitoringContentPreparer {

	/**
	 * Параметр. Возможность использования в документах графы "Сумма договора в валюте договора"
	 * печатной формы детализации операций.
	 */
	private static final String AMOUNT_IN_CONTRACT_CURRENCY_ENABLE = "documents.cur_monitoring.amount_in_contract_currency.enable";

	@Override
	void prepareSpecificData(IExportService docExportService, InfExportDocument bufData, Map<String, Object> params) {
		// The column shows if the property is true (the default is false) or if the first LIST row
		// has AMOUNT_IN_CONTRACT_CURRENCY. Later rows are not checked, and with an empty list only
		// the property decides.
		params.put("AMOUNT_IN_CONTRACT_CURRENCY_ENABLE", docExportService.getBooleanSystemProperty(AMOUNT_IN_CONTRACT_CURRENCY_ENABLE, false)
				|| (bufData.getList("LIST").iterator().hasNext() && ((InfExportContent) bufData.getList("LIST").iterator().next()).get("AMOUNT_IN_CONTRACT_CURRENCY") != null));
	}
}
