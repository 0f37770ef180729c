/*
 * Reads client properties through clientDao and converts them for print code. Every typed getter
 * goes through getSystemProperty(String), which wraps a px in a RuntimeException, and then falls
 * back to a default when the value is null. Parsing differs between getters, so the same stored
 * text can give different results depending on which one is called.
 */
package com.melrinia.sinker.export;

import __.px;

import com.melrinia.ibank.print.document.ISystemPropertiesService;
import com.melrinia.ibank.print.document.data.InfStatus;
import com.melrinia.sinker.core.document.Status;
import com.melrinia.sinker.dao.IVelnovioDao;

class SystemPropertiesService implements ISystemPropertiesService {

    /**
     * Соединение к БД
     */
    private IVelnovioDao clientDao;

    /**
     * @param clientDao Соединение к БД
     */
    public SystemPropertiesService(IVelnovioDao clientDao) {
        this.clientDao = clientDao;
    }

    /**
     * @param property Код свойства, уникальный в рамках PVS
     * @return Логическое значение свойства, либо false, если такое свойство не найдено в PVS
     */
    @Override
    public Boolean getBooleanSystemProperty(String property) {
        String propertyValue = getSystemProperty(property);

        // Boolean.valueOf treats only "true", in any case, as true, so "yes", "1" and a missing
        // property all give false.
        return propertyValue == null ? false : Boolean.valueOf(propertyValue);
    }

    /**
     * @param property Код свойства, уникальный в рамках PVS
     * @return Логическое значение свойства, либо <code>defaultValue</code>, если такое свойство не найдено в PVS
     */
    @Override
    public boolean getBooleanSystemProperty(String property, boolean defaultValue) {
        String propertyValue = getSystemProperty(property);
        // Only "true" or "false", in any case, are recognised here, so "1" returns defaultValue
        // rather than false.
        if ("true".equalsIgnoreCase(propertyValue))
            return true;
        else if ("false".equalsIgnoreCase(propertyValue))
            return false;
        else
            return defaultValue;
    }

    /**
     * @param property Код свойства, уникальный в рамках PVS
     * @return Значение свойства, либо null, если такое свойство не найдено в PVS
     */
    @Override
    public String getSystemProperty(String property) {
        try {
            return clientDao.getClientProperty(property);
        }
        catch (px pe) {
            throw new RuntimeException("Ошибка при загрузке свойства "+ property, pe);
        }
    }

    /**
     * @param property Код свойства, уникальный в рамках PVS
     * @return Значение свойства, либо <code>defaultValue</code>, если такое свойство не найдено в PVS
     */
    @Override
    public String getSystemProperty(String property, String defaultValue) {
        String propertyValue = getSystemProperty(property);

        // An empty string is returned as is, and only null selects defaultValue.
        return propertyValue == null ? defaultValue : propertyValue;
    }

    /**
     * @param property Код свойства, уникальный в рамках PVS
     * @return Целочисленное значение свойства, либо <code>defaultValue</code>, если такое свойство
     * не найдено в PVS
     */
    @Override
    public int getIntSystemProperty(String property, int defaultValue) {
        String propertyValue = getSystemProperty(property);

        // A present but non-numeric value throws NumberFormatException instead of returning
        // defaultValue, so "15" gives 15 while "abc" fails.
        return propertyValue == null ? defaultValue : Integer.parseInt(propertyValue);
    }

    /**
     * Возвращает системный статус документа по указанному системному свойству, в котором хранится 
     * целочисленный код статуса документа.
     * @param property	Код системного свойства, содержащего число.
     * @param defaultValue	Возвращаемое значение, по умолчанию. 
     * 						Возвращается при отсутствии свойства.
     * @return	Системный статус документа, соответствующий значению свойства, либо переданный
     * 			по умолчанию, если свойство отсутствует.
     */
	@Override
	public InfStatus getStatusByProperty(String property, InfStatus defaultValue) {
        String propertyValue = getSystemProperty(property);
		if (propertyValue == null)
			return defaultValue;
		
		// The stored number maps first to Status and then to InfStatus. The default applies only
		// when the property is absent, and a non-numeric value throws NumberFormatException.
		return InfStatus.get(Status.valueOf(Integer.parseInt(propertyValue)));
	}

	/**
	 * Delegates to the string-matching boolean getter, so only "true" or "false" override
	 * defaultValue.
	 */
	@Override
	public boolean getBooleanClientOrSystemProperty(long clientId, String globalPropertyName, boolean defaultValue) {
		// Настройка для отдельного клиента не учитывается
		return getBooleanSystemProperty(globalPropertyName, defaultValue);
	}
}
