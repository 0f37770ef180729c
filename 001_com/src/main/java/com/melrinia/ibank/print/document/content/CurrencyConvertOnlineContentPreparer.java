package com.melrinia.ibank.print.document.content;

/**
 * Подготовщик данных из экпорта данных для шаблона печатной формы "Конверсионная операция по on-line курсу".
 */
public class CurrencyConvertOnlineContentPreparer extends AbstractCurrencyConvertOnlineContentPreparer {

	/**
	 * This subclass only supplies the fixed document title; everything else comes from the
	 * abstract base.
	 */
	@Override
	String getDocName() {
		return "Конверсионная операция по on-line курсу";
	}
}
