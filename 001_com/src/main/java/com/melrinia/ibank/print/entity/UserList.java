/*
 * Carries a user type, a principal role and a list of per-user short info maps, printed under the
 * fixed user_list form.
 */
package com.melrinia.ibank.print.entity;

import com.melrinia.ibank.print.IPrintElement;

import java.util.List;
import java.util.Map;

public class UserList implements IPrintElement {
	private String userType;
	private int principalRoleId;
	/**
	 * Each map holds one user's short info; the list reference is stored as passed, so later
	 * changes to that list show up in the print.
	 */
	private List<Map<String, String>> userShortInfoList;

	public UserList(String userType, int principalRoleId, List<Map<String, String>> userShortInfoList) {
		this.userType = userType;
		this.principalRoleId = principalRoleId;
		this.userShortInfoList = userShortInfoList;
	}

	public String getUserType() {
		return userType;
	}

	public int getPrincipalRoleId() {
		return principalRoleId;
	}

	public List<Map<String, String>> getUserShortInfoList() {
		return userShortInfoList;
	}

	@Override
	public String getFormId() {
		return "user_list";
	}
}
