/*
 * Fills the print parameters of an online currency conversion order. It takes the document name
 * from the subclass, spells out the purchase and sale amounts in words together with their
 * currencies, and puts in each currency's code as looked up through the export service.
 */
package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.math.BigDecimal;
import java.util.Map;

/**
 * Параметры отчёта поручения на онлайн-конвертацию валюты
 */
public abstract class AbstractCurrencyConvertOnlineContentPreparer implements IUserDataContentPreparer {

	@Override
	public void prepareContent(IExportService service, InfExportDocument document, Map<String, Object> params) {
		params.put("DOC_NAME", getDocName());
		params.put("VERBAL_PURCHASE_AMOUNT_WITH_CURRENCY", Util.sumToVerbalByCurrency(service, (BigDecimal) document.get("PURCHASE_AMOUNT"), (String) document.get("PURCHASE_CURRENCY"), true));
		params.put("VERBAL_SALE_AMOUNT_WITH_CURRENCY", Util.sumToVerbalByCurrency(service, (BigDecimal) document.get("SALE_AMOUNT"), (String) document.get("SALE_CURRENCY"), true));
		params.put("PURCHASE_CURRENCY_CODE", Util.getCurrencyCode(service, (String) document.get("PURCHASE_CURRENCY")));
		params.put("SALE_CURRENCY_CODE", Util.getCurrencyCode(service, (String) document.get("SALE_CURRENCY")));
	}

	/**
	 * Package-private hook, so only classes in this package can supply the DOC_NAME value; every
	 * prepareContent call reads it.
	 */
	abstract String getDocName();
}
