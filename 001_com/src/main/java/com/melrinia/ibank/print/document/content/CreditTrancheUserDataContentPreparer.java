/*
 * Adds the tranche amount in words with its currency, and a period text built from the term unit
 * and term.
 */
package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Map;

public class CreditTrancheUserDataContentPreparer implements IUserDataContentPreparer {
	
	@Override
	public void prepareContent(IExportService service, InfExportDocument document, Map<String, Object> map) {
		String verbalAmountWithCurrency = Util.sumToVerbalByCurrency(service, (BigDecimal) document.get("AMOUNT"),
				(String) document.get("CURRENCY"), true);
		map.put("VERBAL_AMOUNT_WITH_CURRENCY", verbalAmountWithCurrency);
		
		// TERM_UNIT and TERM are read from the params map, not the document, so earlier
		// preparation must have put them there as BigInteger values.
		String period = Util.periodString((BigInteger) map.get("TERM_UNIT"), (BigInteger) map.get("TERM"));
		map.put("PERIOD", period);
	}
	
}
