package com.melrinia.ibank.print.document;

import com.melrinia.ibank.print.document.data.InfStatus;

/**
 * Интерфейс для дополнительных методов класса {@link IExportService} для печати - работа с системными свойствами
 */
public interface ISystemPropertiesService {

	/**
	 * Returns a boxed Boolean, unlike the overload with a default, so callers must allow for null
	 * before unboxing.
	 */
	Boolean getBooleanSystemProperty(String code);

	boolean getBooleanSystemProperty(String code, boolean def);

	String getSystemProperty(String code);

	String getSystemProperty(String code, String def);

	int getIntSystemProperty(String code, int def);

	/**
	 * Returns a status named by a property, with def as the fallback.
	 */
	InfStatus getStatusByProperty(String code, InfStatus def);

	/**
	 * Возвращает значение настройки в зависимости от типа клиента и описанных в блоке условий организаций, использующих
	 * настройку.
	 * @param code код настройки
	 * @param def значение по-умолчанию, если настройка не определена
	 * @return значение настройки
	 */
	boolean getBooleanClientOrSystemProperty(long accountId, String code, boolean def);

}
