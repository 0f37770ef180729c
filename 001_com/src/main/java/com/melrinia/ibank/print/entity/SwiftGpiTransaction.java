/*
 * Identifies a Swift GPI transaction by its UETR and document id, printed under the fixed
 * swift_gpi_transaction form.
 */
package com.melrinia.ibank.print.entity;

import com.melrinia.ibank.print.IPrintElement;

/**
 * Транзакция Swift GPI
 */
public class SwiftGpiTransaction implements IPrintElement {
	private final String uetr;
	private final Long docId;

	public SwiftGpiTransaction(String uetr, Long docId) {
		this.uetr = uetr;
		this.docId = docId;
	}

	@Override
	public String getFormId() {
		return "swift_gpi_transaction";
	}

	public Long getDocId() {
		return docId;
	}

	public String getUetr() {
		return uetr;
	}
}
