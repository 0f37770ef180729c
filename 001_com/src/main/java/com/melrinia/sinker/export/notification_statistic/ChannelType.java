/*
 * Lists the channels used to send notifications, each with a string value, an integer code and a
 * display description. getValueOf turns a stored code back into its constant. VESTOCHKA has no
 * fixed description and reads it from system properties instead.
 */
package com.melrinia.sinker.export.notification_statistic;

import __.px;

import com.melrinia.sinker.dao.SystemProperties;

/**
 * @description Типы каналов для отправки информирования/оповещения
 */
public enum ChannelType {
	SMS("sms", 0, "SMS"),
	EMAIL("email", 1, "E-mail"),
    @Deprecated
	ICQ("icq", 2, "ICQ"),
	MOBILE("mobile", 3, "Мобильный Банк"),
    /**
     * The null description passed here is never returned, because the override loads the UI name
     * from system properties on every call. A load failure is rethrown wrapped in a
     * RuntimeException.
     */
    VESTOCHKA("vestochka", 4, null){
        @Override
        public final String getDescription(){
            try{
                return SystemProperties.load("online.vestochka.ui_name.ru", "Весточка");
            }catch (px ex){
                throw new RuntimeException(ex);
            }
        }
    };
	
	private String value;
	private int code;
	private String description;

	ChannelType(String value, int code, String description) {
		this.value = value;
		this.code = code;
		this.description = description;
	}

	/**
	 * 
	 * @param code Код типа канала
	 * @return Тип канала
	 * @throws IllegalArgumentException Если не удается распознать тип
	 */
	public static ChannelType getValueOf(int code) {
		// Scans values() in declaration order. Codes 0 to 4 are all different, so at most one
		// constant matches, and an unknown code such as 7 throws IllegalArgumentException.
		for (ChannelType channelType : values())
			if (channelType.code == code)
				return channelType;
		throw new IllegalArgumentException("Неизвестный код типа канала: '" + code + "'");
	}

	public int getCode() {
		return code;
	}

	public String getValue() {
		return value;
	}

	public String getDescription() {
		return description;
	}
}
