package com.melrinia.ibank.print.document.data;

import java.util.Arrays;
import java.util.Date;
import java.util.List;

/**
 * Соответствующая информация для печати по одному проведенному действию документа
 */
public class InfHistoryRecord {

	/** код действия: подписание */
	public static final int AT_SIGN = 1;
	/** код действия: одноразовый код подтверждения ОТП */
	public static final int AT_OTP_CONFIRM = 14;
	/** код действия: одноразовый код подтверждения МТП */
	public static final int AT_MTP_CONFIRM = 17;
	/** код действия: подтверждение операции ТАН */
	public static final int AT_TAN_CONFIRM = 18;
	/** код действия: (иное) одноразовое подтверждение */
	public static final int AT_CONFIRM = 19;
	/** код действия: SMS подтверждение */
	public static final int AT_SMS_CONFIRM = 30;
	/** код действия: Одноразовый MAC-код */
	public static final int AT_MAC_CONFIRM = 31;
	/** код действия: ознакомление с документом */
	public static final int AT_READ_DOCUMENT = 33;
	/** код действия: экспорт с подписью */
	public static final int AT_EXPORT_AND_SIGN = 39;
	/** код действия: выполнено с подписью */
	public static final int AT_EXECUTE_AND_SIGN = 40;
	/** код действия: подтверждение через AGSES */
	public static final int AT_AGSES_CONFIRM = 41;
	/** код действия: передано с подписью */
	public static final int AT_DELIVERY_AND_SIGN = 42;
	/** код действия: принято с подписью (критерий или группа) */
	public static final int AT_ACCEPT_CRITERION_GROUP_AND_SIGN = 43;
	/** код действия: подтверждение VSK */
	public static final int AT_VSK_CONFIRM = 51;
	/** код действия: подписание с визуализацией */
	public static final int AT_SIGN_WITH_VISUALIZATION = 47;
	/** код действия: утилизация с подписью */
	public static final int AT_DISPOSE_AND_SIGN = 52;

	/** список кодов действий, для которых должно быть подписание */
	private static final List<Integer> ACTION_TYPES_WITH_SIGN = Arrays.asList(AT_SIGN,
			AT_EXECUTE_AND_SIGN, AT_EXPORT_AND_SIGN, AT_OTP_CONFIRM, AT_MTP_CONFIRM,
			AT_TAN_CONFIRM, AT_MAC_CONFIRM, AT_AGSES_CONFIRM, AT_CONFIRM, AT_SMS_CONFIRM,
			AT_DELIVERY_AND_SIGN, AT_ACCEPT_CRITERION_GROUP_AND_SIGN, AT_SIGN_WITH_VISUALIZATION,
			AT_VSK_CONFIRM, AT_DISPOSE_AND_SIGN);

	/**
	 * signLevel, subjectType and actionCode are plain ints with no range check, so any value is
	 * stored as given.
	 */
	private final int signLevel;
	private final int subjectType;
	private final String keyId;
	private final Date actionTime;
	private final InfStatus stateCode;
	private final String description;
	private final String subjectName;
	private final String subjectPosition;
	private final int actionCode;
	private final String subjectLogin;

	private final InfSimpleSignInfo simpleSignInfo;

	/**
	 * Stores every argument as given, with no null checks; actionTime keeps the caller's Date
	 * instance rather than a copy.
	 */
	public InfHistoryRecord(int signLevel, int subjectType, String keyId, Date actionTime, InfStatus stateCode,
							String description, String subjectName, String subjectPosition,
							int actionCode, String subjectLogin, InfSimpleSignInfo simpleSignInfo) {
		this.signLevel = signLevel;
		this.subjectType = subjectType;
		this.keyId = keyId;
		this.actionTime = actionTime;
		this.stateCode = stateCode;
		this.description = description;
		this.subjectName = subjectName;
		this.subjectPosition = subjectPosition;
		this.actionCode = actionCode;
		this.subjectLogin = subjectLogin;
		this.simpleSignInfo = simpleSignInfo;
	}

	public int getSignLevel() {
		return signLevel;
	}

	public int getSubjectType() {
		return subjectType;
	}

	public String getKeyId() {
		return keyId;
	}

	/**
	 * Returns the held Date itself, so changing it changes this record's action time.
	 */
	public Date getActionTime() {
		return actionTime;
	}

	public InfStatus getStateCode() {
		return stateCode;
	}

	public String getDescription() {
		return description;
	}

	public String getSubjectName() {
		return subjectName;
	}

	public String getSubjectPosition() {
		return subjectPosition;
	}

	public int getActionCode() {
		return actionCode;
	}

	public String getSubjectLogin() {
		return subjectLogin;
	}

	/**
	 * Проверка, означает ли действие, что подписание происходило
	 *
	 * @return true, если подписание было
	 */
	public boolean isActionTypeWithSign() {
		// actionCode is boxed and matched by value against the list. Codes outside the list, such
		// as AT_READ_DOCUMENT (33) or any unknown code, give false. A new signing action needs
		// both a constant and an entry in ACTION_TYPES_WITH_SIGN.
		return ACTION_TYPES_WITH_SIGN.contains(actionCode);
	}

	public InfSimpleSignInfo getSimpleSignInfo() {
		return simpleSignInfo;
	}
}
