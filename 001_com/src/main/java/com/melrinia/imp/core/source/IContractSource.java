/*
 * Checks the contract licence and finds the contract ids that match a filter.
 */
package com.melrinia.imp.core.source;

import com.melrinia.imp.core.content.InfContractFilter;

import java.util.List;

public interface IContractSource {

    boolean hasContractLicense();

    List<Long> findContractIdList(InfContractFilter filter);
}
