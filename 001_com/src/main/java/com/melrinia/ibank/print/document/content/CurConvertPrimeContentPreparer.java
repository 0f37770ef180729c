/*
 * Supplies the document name for the online conversion order; every other parameter comes from the
 * base class.
 */
package com.melrinia.ibank.print.document.content;

/**
 * Параметры отчёта поручения на онлайн-конвертацию
 */
public class CurConvertPrimeContentPreparer extends AbstractCurrencyConvertOnlineContentPreparer {

	@Override
	String getDocName() {
		return "Поручение на онлайн-конвертацию";
	}

}
