/*
 * Builds print-template parameters for currency purchase and sale orders from a document's
 * business data. prepareContent picks the bank-detail text by transfer kind: the client's own bank
 * for an inside transfer, or the outside bank's fields formatted through getBic. It then adds
 * currency codes and amounts in words. prepareRecallContent reads sums and currencies from params,
 * not bufData, so those keys must already be in params when it runs.
 */
package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportDocument;

import java.math.BigDecimal;
import java.util.Map;

/**
 * Подготовщик данных из порции бизнес-данных для шаблонов печатных форм
 * "Поручение на покупку/продажу" и "Поручение на покупку и зачисление средств по обратной продаже".
 */
public class CurrencyConvertContentPreparer implements IUserDataContentPreparer {

	@Override
	public void prepareContent(IExportService docExportService, InfExportDocument bufData, Map<String, Object> params) {
		StringBuilder bankDetail = new StringBuilder();
		// Only the exact value "INSIDE" selects the inside branch; a null or any other transfer
		// kind takes the outside branch.
		boolean isInside = "INSIDE".equals(bufData.get("TRANSFER_KIND"));

		if (isInside) {
			String clnBnkName = bufData.getValueByName("CLN_BNK_NAME");
			String insidePurchaseAccount = bufData.getValueByName("INSIDE_PURCHASE_ACCOUNT");
			// A null account drops the "account в" prefix, so the text is then just the bank name;
			// account "A1" and bank "B" give "A1 в B".
			bankDetail.append(insidePurchaseAccount == null ? "" : insidePurchaseAccount + " в ").append(clnBnkName);

		} else {
			String outsideBnkCountryCode = bufData.getValueByName("OUTSIDE_BNK_COUNTRY_CODE");
			String outsideBnkBIC = bufData.getValueByName("OUTSIDE_BNK_BIC");
			String outsideBnkBICType = bufData.getValueByName("OUTSIDE_BNK_BIC_TYPE");
			String outsideBnkName = bufData.getValueByName("OUTSIDE_BNK_NAME");
			String outsideBnkAddr = bufData.getValueByName("OUTSIDE_BNK_ADDR");
			String outsidePurchaseAccount = bufData.getValueByName("OUTSIDE_PURCHASE_ACCOUNT");
			// getBic throws for an unknown BIC type, which aborts the whole preparation before any
			// parameter is put.
			String outsideBIC = getBic(outsideBnkBIC, outsideBnkBICType);

			// The length check runs after the account and BIC are appended, so "; " appears only
			// if one of them produced text. With neither, and country code "DE", the text starts
			// "Country Code DE\n".
			bankDetail.append(outsidePurchaseAccount == null ? "" : outsidePurchaseAccount + " в ").append(outsideBIC)
			          .append(bankDetail.length() == 0 ? "" : "; ")
			          .append(outsideBnkCountryCode == null
					                  ? ""
					                  : ("Country Code " + outsideBnkCountryCode))
			          .append("\n").append(outsideBnkName == null ? "" : outsideBnkName + "\n")
			          .append(Util.defaultString(outsideBnkAddr));
		}
		params.put("IS_INSIDE", isInside);
		params.put("BANK_DETAIL", bankDetail.toString());

		params.put("PURCHASE_CURRENCY_CODE", Util.getCurrencyCode(docExportService, (String) bufData.get("PURCHASE_CURRENCY")));
		params.put("SALE_CURRENCY_CODE", Util.getCurrencyCode(docExportService, (String) bufData.get("SALE_CURRENCY")));
		// суммы прописью;
		params.put("VERBAL_SALE_AMOUNT_WITH_CURRENCY", Util.sumToVerbalByCurrency(docExportService, (BigDecimal) bufData.get("SALE_SUM"),
		                                                                          (String) bufData.get("SALE_CURRENCY"), false));
		params.put("VERBAL_PURCHASE_AMOUNT_WITH_CURRENCY", Util.sumToVerbalByCurrency(docExportService, (BigDecimal) bufData.get("PURCHASE_SUM"),
		                                                                              (String) bufData.get("PURCHASE_CURRENCY"), false));
	}

	/**
	 * Fills only the amounts in words; it sets no bank detail and no currency codes.
	 */
	@Override
	public void prepareRecallContent(IExportService docExportService, InfExportDocument bufData, Map<String, Object> params) {
		params.put("VERBAL_SALE_AMOUNT_WITH_CURRENCY", Util.sumToVerbalByCurrency(docExportService, (BigDecimal) params.get("SALE_SUM"),
		                                                                          (String) params.get("SALE_CURRENCY"), false));
		params.put("VERBAL_PURCHASE_AMOUNT_WITH_CURRENCY", Util.sumToVerbalByCurrency(docExportService, (BigDecimal) params.get("PURCHASE_SUM"),
		                                                                              (String) params.get("PURCHASE_CURRENCY"), false));
	}

	/**
	 * A null BIC gives an empty string, a null type gives the "BIC " prefix, and only "SWIFT" is
	 * accepted as an explicit type.
	 */
	protected String getBic(String bic, String bicType) {
		if (bic == null)
			return "";
		if (bicType == null)
			return "BIC " + bic;
		if ("SWIFT".equals(bicType))
			return "SWIFT " + bic;
		throw new IllegalArgumentException("Неподдерживаемый тип БИКа: " + bicType);
	}
}
