/*
 * Carries the date range for a printout of tokens taken out of service under the fixed
 * tokens_out_of_service form; both dates are stored as given, without checks.
 */
package com.melrinia.ibank.print.entity;

import com.melrinia.ibank.print.IPrintElement;

import java.util.Date;

/**
 * Токены, выведенные из действия
 */
public class TokensOutOfService implements IPrintElement {
	private Date dateFrom;
	private Date dateUntil;

	public TokensOutOfService(Date dateFrom, Date dateUntil){
		this.dateFrom = dateFrom;
		this.dateUntil = dateUntil;
	}

	public Date getDateFrom() {
		return dateFrom;
	}

	public Date getDateUntil() {
		return dateUntil;
	}

	@Override
	public String getFormId() {
		return "tokens_out_of_service";
	}
}
