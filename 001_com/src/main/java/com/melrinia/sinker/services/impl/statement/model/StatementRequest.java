/*
 * Mutable holder for the parameters of a statement query: client and account identifiers, a
 * period, an output format, a sort state and optional filters by operation and payment document.
 * Each field starts as null or false and changes only through its setter, with no validation or
 * defaults, so callers must fill in whatever the consumer needs before passing the object on.
 */
package com.melrinia.sinker.services.impl.statement.model;

import java.util.Date;

public class StatementRequest {

	private String clientId;
	private String accountId;
	/**
	 * Both period bounds are stored as given; nothing here checks that beginDate precedes endDate
	 * or that either one is non-null.
	 */
	private Date beginDate;
	private Date endDate;
	private String format;
	private String columnSortState;
	/**
	 * Defaults to false when never set, as does selectedOpers below.
	 */
	private boolean externalAccount;
	private String currency;
	private String operationCode;
	/**
	 * The filter values from here down stay null unless their setter is called, so null means the
	 * filter was never supplied.
	 */
	private String operationHash;
	private String payDocCipher;
	private String payDocNumber;
	/**
	 * Kept as text rather than a Date, unlike the period bounds, so its format is whatever the
	 * caller passed in.
	 */
	private String payDocDate;
	/**
	 * Stored and returned by reference with no copy, so changes to the passed object remain
	 * visible through getExtendedFilter.
	 */
	private StatementRequestExtFields extendedFilter;
	private boolean selectedOpers;

	public String getClientId() {
		return clientId;
	}
	public void setClientId(String clientId) {
		this.clientId = clientId;
	}
	public String getAccountId() {
		return accountId;
	}
	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}
	public Date getBeginDate() {
		return beginDate;
	}
	/**
	 * java.util.Date is mutable and the reference is kept as is, so a caller changing its Date
	 * afterwards also changes this request.
	 */
	public void setBeginDate(Date beginDate) {
		this.beginDate = beginDate;
	}
	public Date getEndDate() {
		return endDate;
	}
	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}
	public String getFormat() {
		return format;
	}
	public void setFormat(String format) {
		this.format = format;
	}
	public String getColumnSortState() {
		return columnSortState;
	}
	public void setColumnSortState(String columnSortState) {
		this.columnSortState = columnSortState;
	}
	public boolean isExternalAccount() {
		return externalAccount;
	}
	public void setExternalAccount(boolean externalAccount) {
		this.externalAccount = externalAccount;
	}
	public String getCurrency() {
		return currency;
	}
	public void setCurrency(String currency) {
		this.currency = currency;
	}
	public String getOperationCode() {
		return operationCode;
	}
	public void setOperationCode(String operationCode) {
		this.operationCode = operationCode;
	}
	public String getOperationHash() {
		return operationHash;
	}
	public void setOperationHash(String operationHash) {
		this.operationHash = operationHash;
	}
	public String getPayDocCipher() {
		return payDocCipher;
	}
	public void setPayDocCipher(String payDocCipher) {
		this.payDocCipher = payDocCipher;
	}
	public String getPayDocNumber() {
		return payDocNumber;
	}
	public void setPayDocNumber(String payDocNumber) {
		this.payDocNumber = payDocNumber;
	}
	public String getPayDocDate() {
		return payDocDate;
	}
	public void setPayDocDate(String payDocDate) {
		this.payDocDate = payDocDate;
	}
	public StatementRequestExtFields getExtendedFilter() {
		return extendedFilter;
	}
	public void setExtendedFilter(StatementRequestExtFields extendedFilter) {
		this.extendedFilter = extendedFilter;
	}

    public void setSelectedOpers(boolean selectedOpers) {
        this.selectedOpers = selectedOpers;
    }

    public boolean isSelectedOpers() {
        return selectedOpers;
    }
}
