/*
 * Carries a certificate's key id, principal role, key search criteria and organization for
 * printing, and chooses the print form from the principal role alone.
 */
package com.melrinia.ibank.print.entity;

import com.melrinia.ibank.print.IPrintElement;
import com.melrinia.ibank.print.document.data.InfOrganization;

public class Certificate implements IPrintElement {
	private final String keyId;
	private final int principalRole;
	private final String searchKeyCriteriaKeyType;
	private final Long searchKeyCriteriaKeyId;
	private final InfOrganization organizationInfo;

	public Certificate(String keyId, int principalRole, String searchKeyCriteriaKeyType,
					   Long searchKeyCriteriaKeyId, InfOrganization organizationInfo) {
		this.keyId = keyId;
		this.principalRole = principalRole;
		this.searchKeyCriteriaKeyType = searchKeyCriteriaKeyType;
		this.searchKeyCriteriaKeyId = searchKeyCriteriaKeyId;
		this.organizationInfo = organizationInfo;
	}

	public String getKeyId() {
		return keyId;
	}

	public int getPrincipalRole() {
		return principalRole;
	}

	public String getSearchKeyCriteriaKeyType() {
		return searchKeyCriteriaKeyType;
	}

	public Long getSearchKeyCriteriaKeyId() {
		return searchKeyCriteriaKeyId;
	}

	public InfOrganization getOrganizationInfo() {
		return organizationInfo;
	}

	@Override
	public String getFormId() {
		// Roles 0 and 5 print with the certificate form and roles 2 and 4 with the employee form.
		// Any other role, such as 1 or 3, throws IllegalArgumentException, so a new role needs a
		// case here before it can be printed.
		switch (principalRole) {
			case 0 :
			case 5 :
				return "certificate";
			case 2 :
			case 4 :
				return "employee_certificate";
			default :
				throw new IllegalArgumentException("Неизвестная роль принципала " + principalRole);
		}
	}
}
