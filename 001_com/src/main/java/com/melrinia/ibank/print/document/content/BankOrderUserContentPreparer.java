/*
 * Puts the bank order amount, written out in words, into SUMM_VERBAL, with the currency taken from
 * the payer account number.
 */
package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.math.BigDecimal;
import java.util.Map;

/**
 * Параметры печатной формы банковского ордера
 */
public class BankOrderUserContentPreparer implements IUserDataContentPreparer {

	@Override
	public void prepareContent(IExportService service, InfExportDocument document, Map<String, Object> params) {
		// Characters 5 to 7 of the payer account are read as the currency code; for example, an
		// account beginning 40702810 gives 810. Codes 643 and 810 use AMOUNT and every other code
		// uses CURR_AMOUNT. The code is converted to an alphabetic one before the amount is
		// spelled out.
		final String currencyCode = document.getValueByName("PAYER_ACCOUNT").substring(5, 8);
		final boolean isRublesCurrencyCode = "643".equals(currencyCode) || "810".equals(currencyCode);

		final BigDecimal currAmount = isRublesCurrencyCode
				? new BigDecimal(document.getValueByName("AMOUNT"))
				: new BigDecimal(document.getValueByName("CURR_AMOUNT"));
		final String alphabeticCode = service.getAlphabeticCurrencyCode(currencyCode);
		String summVerbal = Util.currencySum2Verbal(service, currAmount, alphabeticCode, false);

		params.put("SUMM_VERBAL", summVerbal);
	}

}
