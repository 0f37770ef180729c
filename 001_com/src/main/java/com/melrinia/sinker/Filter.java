package com.melrinia.sinker;

/**
 * Условия выборки списка документов.
 */
public class Filter {
	/** Фильтр списка на странице. */
	public String filterId;
	/** Коды состояний; null - любые. */
	public Integer[] status;
	/** Условие на поля документа (запрос БД); null - без условия. */
	public String query;
	/** Документы по id; null - все, отобранные по состоянию и условию. */
	public Long[] doc_id;
}
