/*
 * Read-only view of a statement header, built once from a map of string values keyed by short
 * codes. The constructor reads each key directly and keeps the raw string, so a missing key makes
 * the matching getter return null. Only two entries are interpreted: the flag F becomes a boolean,
 * and the signature keys become a StatementSignInfo. The literal keys are the same strings as the
 * HN_ constants in OperationsReportFields, so a change to a key on either side has to be repeated
 * on the other.
 */
package com.melrinia.sinker.services.impl.statement.model;

import java.util.Map;

public class StatementResponseHeader {
	private final String bic;
	private final String account;
	private final String beginDate;
	private final String endDate;
	private final String accountCategory;
	private final String currency;
	/**
	 * Balances and turnovers stay unparsed strings; no number formatting or conversion happens
	 * here.
	 */
	private final String inBalance;
	private final String outBalance;
	private final String inBalanceNational;
	private final String outBalanceNational;
	private final String creditValue;
	private final String debetValue;
	private final String creditValueNational;
	private final String debetValueNational;
	private final String lastOperationDate;
	private final String freeBalance;
	private final String freeBalanceDate;
	private final boolean preliminary;
	private final StatementSignInfo statementSignInfo;

	/**
	 * headerMap must not be null, because the first get would throw NullPointerException. The map
	 * itself is not kept, so later changes to it do not affect this header.
	 */
	public StatementResponseHeader (Map<String, String> headerMap) {
		bic = headerMap.get("BIC");
        account = headerMap.get("AC");
        accountCategory = headerMap.get("CAT");
        currency = headerMap.get("CURRENCY");
        beginDate = headerMap.get("BD");
        endDate = headerMap.get("ED");
        inBalance = headerMap.get("IB");
        outBalance = headerMap.get("OB");
        inBalanceNational = headerMap.get("IBN");
        outBalanceNational = headerMap.get("OBN");
        creditValue = headerMap.get("CV");
        debetValue = headerMap.get("DV");
        creditValueNational = headerMap.get("CVN");
        debetValueNational = headerMap.get("DVN");
        lastOperationDate = headerMap.get("LOD");
		freeBalance = headerMap.get("FREE_BALANCE");
		freeBalanceDate = headerMap.get("FREE_BALANCE_DATE");
		// True only when F maps exactly to "1"; for example "0", "true", " 1" or a missing key all
		// give false.
		preliminary = "1".equals(headerMap.get("F"));
		statementSignInfo = makeSignInfo(headerMap);
	}

	/**
	 * Returns null when KEY_ID is absent or mapped to null, even if SIGN or SIGN_TS are present.
	 * Otherwise it builds the info from the key id and chains in the sign, sign time and owner key
	 * entries, and any of these may be null.
	 */
	private StatementSignInfo makeSignInfo(Map<String, String> headerMap){
		String keyId;
		if((keyId = headerMap.get("KEY_ID")) == null){
			return  null;
		} else {
			return new StatementSignInfo(keyId)
					.setSign(headerMap.get("SIGN"))
					.setSignTime(headerMap.get("SIGN_TS"))
					.setOwnerKeyInfo(headerMap.get("OWNER_KEY_INF"));
		}
	}


	public String getBic() {
		return bic;
	}

	public String getAccount() {
		return account;
	}

	public String getBeginDate() {
		return beginDate;
	}

	public String getEndDate() {
		return endDate;
	}

	public String getAccountCategory() {
		return accountCategory;
	}

	public String getCurrency() {
		return currency;
	}

	public String getInBalance() {
		return inBalance;
	}

	public String getOutBalance() {
		return outBalance;
	}

	public String getInBalanceNational() {
		return inBalanceNational;
	}

	public String getOutBalanceNational() {
		return outBalanceNational;
	}

	public String getCreditValue() {
		return creditValue;
	}

	public String getDebetValue() {
		return debetValue;
	}

	public String getCreditValueNational() {
		return creditValueNational;
	}

	public String getDebetValueNational() {
		return debetValueNational;
	}

	public String getLastOperationDate() {
		return lastOperationDate;
	}

    public String getFreeBalance() {
		return freeBalance;
	}
    public String getFreeBalanceDate() {
		return freeBalanceDate;
	}

    public boolean isPreliminary() {
        return preliminary;
    }

	/**
	 * Null for a header without KEY_ID, so callers have to check for null before reading signature
	 * details.
	 */
	public StatementSignInfo getStatementSignInfo() {
		return statementSignInfo;
	}
}
