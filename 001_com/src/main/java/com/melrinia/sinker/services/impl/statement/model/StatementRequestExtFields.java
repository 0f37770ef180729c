/*
 * Mutable bean that carries the extended statement filter from the request to the query code. It
 * only stores strings through plain getters and setters, with no parsing or validation. The reader
 * of the filter turns the amounts, the operation type and the free-field triple into conditions.
 */
package com.melrinia.sinker.services.impl.statement.model;

/**
 * Расширенный фильтр выписки: суммы, корреспондент, тип операции (-1 - дебет, иначе кредит),
 * документ, КБК, назначение платежа и произвольное поле (EF_NAME/EF_VALUE/EF_OPERAND).
 */
public class StatementRequestExtFields {
	/**
	 * Amount bounds are kept as strings, so the number format and whether a bound counts as set
	 * are decided by the code that reads the filter.
	 */
	private String minAmount;
	private String maxAmount;
	private String correspondentName;
	private String correspondentBankBic;
	private String correspondentAccount;
	private String correspondentInn;
	/**
	 * Any string is stored as given, null included; nothing here checks the value against the
	 * debit and credit convention.
	 */
	private String operationType;
	private String numDoc;
	private String chargeKbk;
	private String operationDetails;
	/**
	 * The three ef fields have independent setters, and nothing in this class ties them together,
	 * so a caller can set one without the others.
	 */
	private String efName;
	private String efValue;
	private String efOperand;

	public String getMinAmount() {
		return minAmount;
	}
	public void setMinAmount(String minAmount) {
		this.minAmount = minAmount;
	}
	public String getMaxAmount() {
		return maxAmount;
	}
	public void setMaxAmount(String maxAmount) {
		this.maxAmount = maxAmount;
	}
	public String getCorrespondentName() {
		return correspondentName;
	}
	public void setCorrespondentName(String correspondentName) {
		this.correspondentName = correspondentName;
	}
	public String getCorrespondentBankBic() {
		return correspondentBankBic;
	}
	public void setCorrespondentBankBic(String correspondentBankBic) {
		this.correspondentBankBic = correspondentBankBic;
	}
	public String getCorrespondentAccount() {
		return correspondentAccount;
	}
	public void setCorrespondentAccount(String correspondentAccount) {
		this.correspondentAccount = correspondentAccount;
	}
	public String getCorrespondentInn() {
		return correspondentInn;
	}
	public void setCorrespondentInn(String correspondentInn) {
		this.correspondentInn = correspondentInn;
	}
	public String getOperationType() {
		return operationType;
	}
	public void setOperationType(String operationType) {
		this.operationType = operationType;
	}
	public String getNumDoc() {
		return numDoc;
	}
	public void setNumDoc(String numDoc) {
		this.numDoc = numDoc;
	}
	public String getChargeKbk() {
		return chargeKbk;
	}
	public void setChargeKbk(String chargeKbk) {
		this.chargeKbk = chargeKbk;
	}
	public String getOperationDetails() {
		return operationDetails;
	}
	public void setOperationDetails(String operationDetails) {
		this.operationDetails = operationDetails;
	}
	public String getEfName() {
		return efName;
	}
	public void setEfName(String efName) {
		this.efName = efName;
	}
	public String getEfValue() {
		return efValue;
	}
	public void setEfValue(String efValue) {
		this.efValue = efValue;
	}
	public String getEfOperand() {
		return efOperand;
	}
	public void setEfOperand(String efOperand) {
		this.efOperand = efOperand;
	}
}
