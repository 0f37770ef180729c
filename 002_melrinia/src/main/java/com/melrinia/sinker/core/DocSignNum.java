/*
 * Carries one sign-count setting (an account, branch id and document type) with signNum read
 * through getSignNum; toString prints all of these except z0ByAccount.
 */
package com.melrinia.sinker.core;

public class DocSignNum extends VelnovioOrm {

	public String account;
	public String branchId;
	public int signNum;
	public String docType;
	public String z0ByAccount;

	public DocSignNum() {
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append("DocSignNum[");
		sb.append("account=").append(account).append(", ");
		sb.append("branchId=").append(branchId).append(", ");
		sb.append("docType=").append(docType).append(", ");
		sb.append("signNum=").append(getSignNum()).append("]");

		return sb.toString();
	}

	public int getSignNum() {
		return signNum;
	}
}
