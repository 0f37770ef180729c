/*
 * Identifies one user by id and principal role, printed under the fixed user_info form.
 */
package com.melrinia.ibank.print.entity;

import com.melrinia.ibank.print.IPrintElement;

public class UserInfo implements IPrintElement {
	private long userId;
	private int principalRoleId;

	public UserInfo(long userId, int principalRoleId){
		this.userId = userId;
		this.principalRoleId = principalRoleId;
	}

	public long getUserId() {
		return userId;
	}

	public int getPrincipalRoleId() {
		return principalRoleId;
	}

	@Override
	public String getFormId() {
		return "user_info";
	}
}
