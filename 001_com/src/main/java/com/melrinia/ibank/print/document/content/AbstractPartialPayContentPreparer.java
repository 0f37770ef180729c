/*
 * Adds partial-payment details to a document's print parameters once the document has been placed
 * in the catalog (ST_IN_CATALOG). prepareContent first looks in the history for the in-catalog
 * record and for a later move into the subclass's status. It then writes the placement date and,
 * if the subclass hook allows, loads payment operations from the export service. Those operations
 * are sorted, given running remainders, and the latest signed one is turned into a signature
 * block. A single SimpleDateFormat instance serves every parse and format this class does.
 */
package com.melrinia.ibank.print.document.content;

import com.melrinia.ibank.print.DateExportUtils;
import com.melrinia.ibank.print.KeyInfo;
import com.melrinia.ibank.print.TimeFormater;
import com.melrinia.ibank.print.Util;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportDocument;
import com.melrinia.ibank.print.document.data.InfHistory;
import com.melrinia.ibank.print.document.data.InfHistoryRecord;
import com.melrinia.ibank.print.document.data.InfStatus;
import com.melrinia.ibank.print.entity.PartialPayFilterValues;
import com.melrinia.ibank.print.entity.PartialPayOpersComparator;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Базовый класс для работы со сведениями о частичной оплате документа
 */
public abstract class AbstractPartialPayContentPreparer implements IBankDataContentPreparer {

	/**
	 * Only documents whose current state is in this list are processed; for any other state
	 * isNeededToPrepare returns false.
	 */
	private static final List<InfStatus> ACTUAL_STATES_FOR_PARTIAL_PAYMENTS = Arrays.asList(InfStatus.ST_IN_CATALOG, InfStatus.ST_EXECUTED, InfStatus.ST_REJECTED, InfStatus.ST_DELETED_AFTER_REJECT);
	/**
	 * A description is used as the placement date only when it is exactly this prefix followed by
	 * a ten-character dd.MM.yyyy date.
	 */
	private static final String IN_CATALOG_DESC_PREFIX = "Дата помещения в картотеку ";
	/**
	 * Checks the date cut from the description and formats both the fallback placement date and
	 * LAST_DATE_PAY.
	 */
	private final SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");

	// Статус, при переходе в который после помещения в картотеку сведения не формируются
	private InfStatus status;
	// Признак - нужна ли информация о подписчике
	private boolean needOperatorSignInfo;

	/**
	 * counterSignatureInfo becomes needOperatorSignInfo. It adds KEY_ID, SIGN_TS and OWNER_KEY_INF
	 * to each operation and turns on the OPERS_SIGN_INFO block.
	 */
	AbstractPartialPayContentPreparer(InfStatus status, boolean counterSignatureInfo) {
		this.status = status;
		this.needOperatorSignInfo = counterSignatureInfo;
	}

	@Override
	public boolean isNeededToPrepare(IExportService exportService, InfExportDocument document) {
		return ACTUAL_STATES_FOR_PARTIAL_PAYMENTS.contains(document.getStateCode());
	}

	@Override
	public void prepareContent(IExportService service, InfExportDocument document, Map<String, Object> params) throws Exception {
		final InfHistory hisroty = document.getHistory();
		// Without an in-catalog record the document was never placed in the catalog, so no
		// parameters are added.
		final InfHistoryRecord historyRecord = service.getStateChangeRecordByStateCode(hisroty, InfStatus.ST_IN_CATALOG);
		if (historyRecord == null) {
			return;
		}
		final InfHistoryRecord cptRecord = service.getStateChangeRecordByStateCode(hisroty, status);
		// If the document moved into the subclass's status after it entered the catalog, the whole
		// section is skipped. A move at or before that time does not block it.
		if (cptRecord != null && cptRecord.getActionTime().after(historyRecord.getActionTime())) {
			return;
		}

		params.put("IN_ACC9092_DATE", getInCatalogRecordDate(historyRecord));

		// The subclass decides whether the operation list is loaded; IN_ACC9092_DATE is already
		// set either way.
		if (needFillPartialPayInfo(service, document)) {
			fillPartialPayInfo(service, document, params);
		}
	}

	abstract boolean needFillPartialPayInfo(IExportService service, InfExportDocument document);

	/**
	 * When the description is the prefix plus a dd.MM.yyyy date that parses, that text is returned
	 * unchanged. Any other length or prefix, or a date that fails to parse, falls back to
	 * formatting the record's action time.
	 */
	private String getInCatalogRecordDate(InfHistoryRecord historyRecord) {
		final String description = historyRecord.getDescription();
		if (description != null && description.length() == IN_CATALOG_DESC_PREFIX.length() + "dd.MM.yyyy".length() && description.startsWith(IN_CATALOG_DESC_PREFIX)) {
			final String date = description.substring(IN_CATALOG_DESC_PREFIX.length());
			try {
				sdf.parse(date);
				return date;
			} catch (ParseException e) {
				// некорректная дата в описании - используется время записи
			}
		}
		return sdf.format(historyRecord.getActionTime());
	}

	/**
	 * Заполняет все поля справки о частичной оплате
	 */
	private void fillPartialPayInfo(IExportService service, InfExportDocument document, Map<String, Object> params) throws Exception {

		final List<Map<String, Object>> payOpers = new ArrayList<>();
		Date lastOperDate = null;
		boolean hasEmptyOers = false;
		// Each row becomes an operation map. The DD date is preferred and OD is used when DD is
		// empty, and lastOperDate keeps the latest of these dates.
		for (final Map<String, String> row : loadPartialPayInfo(service, document)) {
			final Map<String, Object> oper = new HashMap<>();
			final String npp = row.get("NPP");
			// One empty NPP is enough to switch the comparator into its mode for unnumbered
			// operations.
			if (!hasEmptyOers && Util.isEmpty(npp)) {
				hasEmptyOers = true;
			}
			oper.put("NUM_PAY", npp);
			final String operationDate = Util.isEmpty(row.get("DD")) ? row.get("OD") : row.get("DD");
			oper.put("DATE_PAY", operationDate);
			final Date date = DateExportUtils.parseDate(operationDate);
			lastOperDate = lastOperDate != null && date.compareTo(lastOperDate) <= 0 ? lastOperDate : date;
			oper.put("NUM_DOC", row.get("ND"));
			oper.put("AMOUNT", row.get("D"));
			oper.put("REMAINS", row.get("RS"));

			if (needOperatorSignInfo) {
				oper.put("KEY_ID", row.get("KEY_ID"));
				oper.put("SIGN_TS", row.get("SIGN_TS"));
				oper.put("OWNER_KEY_INF", row.get("OWNER_KEY_INF"));
			}

			payOpers.add(oper);
		}
		// With no rows, none of the partial-payment keys are put into params.
		if (payOpers.isEmpty()) {
			return;
		}
		Collections.sort(payOpers, new PartialPayOpersComparator(hasEmptyOers));

		// Running remainder: it starts from the document AMOUNT and subtracts each sorted
		// operation's amount. A REMAINS value from the source row is kept; only a missing one gets
		// the computed value. Example: AMOUNT 1000 with operations 300 then 200 gives 700 and 500,
		// so the result depends on the sort above.
		BigDecimal to = (BigDecimal) document.get("AMOUNT");
		for (final Map<String, Object> oper : payOpers) {
			to = to.subtract(new BigDecimal((String) oper.get("AMOUNT")));
			if (oper.get("REMAINS") == null) {
				oper.put("REMAINS", to.toString());
			}
		}

		params.put("PAID_AMOUNT_ITEMS", payOpers);

		// PAID_AMOUNT is copied from the document only when present.
		final BigDecimal paidSum = (BigDecimal) document.get("PAID_AMOUNT");
		if (paidSum != null) {
			params.put("PAID_AMOUNT", paidSum);
		}

		if (lastOperDate != null) {
			params.put("LAST_DATE_PAY", sdf.format(lastOperDate));
		}

		if (needOperatorSignInfo) {
			// Walks back from the end of the sorted list, so the signature block describes the
			// last operation that has both a key id and a signing time; earlier signed operations
			// are ignored.
			for (int i = payOpers.size() - 1; i >= 0; --i) {
				final Map<String, Object> oper = payOpers.get(i);
				final String keyId = (String) oper.get("KEY_ID");
				final String signTs = (String) oper.get("SIGN_TS");
				if (Util.isNotEmpty(keyId) && Util.isNotEmpty(signTs)) {
					final Map<String, String> params2 = new HashMap<>();
					params2.put("SIGNER_KEY", keyId);
					params2.put("SIGNER_NAME", (String) oper.get("OWNER_KEY_INF"));
					params2.put("SIGN_TS", signTs);

					// CURRENT_TIME is read from params, so earlier preparation must already have
					// put it there; otherwise null is stored.
					params2.put("CURRENT_TIME", (String) params.get("CURRENT_TIME"));

					// KEY_ID must be numeric text or parseLong throws. Key validity dates are
					// added only when the service finds the key.
					KeyInfo keyInfo = service.getKeyInfo(Long.parseLong(keyId), 2);
					if (keyInfo != null) {
						params2.put("VALIDITY_FROM_1", TimeFormater.format(keyInfo.getBeginDate()));
						params2.put("VALIDITY_TO_1", TimeFormater.format(keyInfo.getEndDate()));
					}

					params.put("OPERS_SIGN_INFO", params2);
					break;
				}
			}
		}
	}

	/**
	 * Загружает сведения о частичной оплате по правилу поиска из системной настройки
	 */
	private List<Map<String, String>> loadPartialPayInfo(IExportService service, InfExportDocument document) throws Exception {
		final String docType = document.getType();

		// Payment orders are looked up by the attribute filter, and so is any document when the
		// search-rule setting is not abs_doc_id. Otherwise the search goes by the document's ABS
		// id.
		if ("doc/payment".equals(docType) || !"abs_doc_id".equals(service.getSystemProperty("documents.incoming_request.pmnt_order_search_rule"))) {
			return service.loadPartialPayInfo(createFilter(service, document));
		}

		final PartialPayFilterValues filterValue = PartialPayFilterValues.getDocTypeFilter(docType);

		// поиск по идентификатору документа в АБС
		String absDocId = document.getValueByName(document.getMeta().getFieldNameByMeta("ABS_DOC_ID"));
		// The ABS_DOC_ID field is located through the document meta. When it has no value, an
		// empty list is returned and fillPartialPayInfo adds nothing.
		if (absDocId == null) {
			return Collections.emptyList();
		}

		return service.loadPartialPayInfo(filterValue, absDocId, document.getRecipientId());
	}

	/**
	 * Builds an extract search matching this document. It uses the payer account, bank BIC,
	 * recipient bank and account, document number and date, plus the operation type, code and
	 * ciphers defined for the document type.
	 */
	private Map<String, String> createFilter(IExportService service, InfExportDocument document) {
		final String docType = document.getType();
		final PartialPayFilterValues values = PartialPayFilterValues.getDocTypeFilter(docType);

		final Map<String, String> filterParams = new HashMap<>();
		addFilterCondition(filterParams, "ACCOUNT", document.getValueByName("PAYER_ACCOUNT"));
		addFilterCondition(filterParams, "BRANCH", service.getBankInfoFromRef(document).getBic());
		addFilterCondition(filterParams, "CORR_BANK_BIC", document.getValueByName("RCPT_BANK_BIC"));

		final String rcptAccount = document.getValueByName("RCPT_ACCOUNT");
		// A recipient account equal to this constant adds no CORR_ACC condition, so matching
		// ignores the recipient account.
		if (!"00000000000000000000".equals(rcptAccount) ) {
			addFilterCondition(filterParams, "CORR_ACC", rcptAccount);
		}

		addFilterCondition(filterParams, "PAY_DOC_NUM", document.getValueByName("NUM_DOC"));
		addFilterCondition(filterParams, "PAY_DOC_DATE", document.getValueByName("DATE_DOC"));
		addFilterCondition(filterParams, "OPER_TYPE", String.valueOf(values.getOperTypeValue()));
		addFilterCondition(filterParams, "OPER_CODE", values.getOperCodeValue());
		// The ciphers are joined with commas into one value.
		addFilterCondition(filterParams, "PAY_DOC_CIPHER", String.join(",",values.getPayDocCiphers()));
		addFilterCondition(filterParams, "IGNORE_CHECK_REPORT_PERMISSION", "true");
		// TYPE is put directly, so it is present even when every other condition is skipped.
		filterParams.put("TYPE", "doc/extract");

		return filterParams;
	}

	/**
	 * Empty or missing values add no condition, so the filter narrows only on attributes the
	 * document actually has.
	 */
	private void addFilterCondition(Map<String, String> filterParams, String attribute, String value) {
		if (Util.isNotEmpty(value)) {
			filterParams.put(attribute, value);
		}
	}

}
