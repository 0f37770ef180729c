/*
 * Stored sign combination whose employee array getEmployeeIds exposes as a collection. A null
 * array gives an empty list; otherwise Arrays.asList wraps the array itself, so a set through the
 * list changes employeeIds.
 */
package com.melrinia.sinker.core.sign;

import com.melrinia.sinker.core.VelnovioOrm;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;

/**
 * Комбинация подписей: по счету (account, branchId) или по типу документа (docType) - набор
 * сотрудников, чьих подписей достаточно.
 */
public class SignCombination extends VelnovioOrm {
	public String account;
	public String branchId;
	public String docType;
	public Long[] employeeIds;

	public Collection<Long> getEmployeeIds() {
		return employeeIds == null ? Collections.<Long>emptyList() : Arrays.asList(employeeIds);
	}
}
