package com.melrinia.sinker.core.document;

/**
 * Тип операции над документом. Может быть использован для разграничения прав на
 * совершение операций над документом.
 * 
 * @class ActionType
 */
public enum ActionType {
	/** Сохранение документа */
	SAVE(0),
	/** Подпись документа */
	SIGN(1),
	/** Выгрузка документа */
	EXPORT(2),
	/** Исполнение документа */
	EXECUTE(3),
	/** Отклонение документа */
	REJECT(4),
	/** Удаление документа */
	DELETE(5),
	/** Сохранение приложенного файла */
	SAVE_ATTACH(6),
	/** Удаление приложенного файла */
	DELETE_ATTACH(7),
	/** Сохранение комментария */
	SAVE_COMMENT(8),
	/** Удаление комментария */
	DELETE_COMMENT(9),
	/**
	 * Сохранение электронных адресов получателей документа на выгрузку
	 */
	SAVE_RECIPIENTS(10),
	/** Подпись доставки документа электронной подписью представителя банка */
	SIGN_DELIVERY(11),
	/** Доставлен клиенту */
	DELIVERED_TO_CLIENT(12),
	/** Операция подачи документа на подпись */
	SUBMIT(13),
	/** Подтверждение документа одноразовым паролем */
	OTP_CONFIRM(14),
	/** Отправка документа на подтверждение */
	SEND_FOR_CONFIRMATION(15),
	/** Отправка документа на отклонение */
	SEND_FOR_REJECTION(16),
	/** Подтверждение документа мобильным токеном */
	MTP_CONFIRM(17),
	/**
	 * Подтверждение документа кодом TAN
	 */
	TAN_CONFIRM(18),
	/** Подтверждение документа */
	CONFIRM(19),
	/**
	 * Импорт документа на подтверждение
	 */
	IMPORT_ON_CONFIRMATION(20),
	/** Подтверждение документа сотрудником банка */
	CONFIRM_DOC(21),
	/**
	 * Отклонение подтверждаемого документа сотрудником банка
	 */
	NOT_CONFIRM_DOC(22),
	/**
	 * Выгрузка документа
	 */
	UNLOAD(23),
	/**
	 * Отправка документа на принятие
	 */
	TO_ACCEPT(24),
	/** Списать документ */
	DISPOSE(25),
	/**
	 * Поставить документ в очередь на исполнение
	 */
	DELIVERY(26),
	/**
	 * Исполнение документа со статусом ON_EXECUTE_SCHED
	 */
	EXECUTE_SCHEDULED(29),

	/** Подтверждение документа по SMS */
	SMS_CONFIRM(30),

	/** Подтверждение документа с помощью MAC-ключа */
	MAC_CONFIRM(31),
	/**
	 * Удаление документа после отклонения
	 */
	DELETE_AFTER_REJECT(32),
	/**
	 * Прочтение документа
	 */
	READ_DOCUMENT(33),
	/**
	 * Одобрение документа
	 */
	APPROVE_DOCUMENT(34),

	/**
	 * Создание критерия
	 */
	CREATE_CRITERION(35),

	/**
	 * Согласие с группой критериев
	 */
	ACCEPT_CRITERION_GROUP(36),

	/**
	 * Отказ по группе критериев
	 */
	DECLINE_CRITERION_GROUP(37),

	/**
	 * Перенос в справочник
	 */
	TRANSFER_TO_CATALOG(38),

	/**
	 * Выгрузка документа с подписью
	 */
	EXPORT_AND_SIGN(39),

	/**
	 * Исполнение документа с подписью
	 */
	EXECUTE_AND_SIGN(40),

	/**
	 * Подтверждение документа AGSES
	 */
	AGSES_CONFIRM(41),

	/**
	 * <p>
	 * Постановка на доставку c подписанием
	 * </p>
	 * */
	DELIVERY_AND_SIGN(42),

	/**
	 * Согласие с группой критериев с подписанием
	 */
	ACCEPT_CRITERION_GROUP_AND_SIGN(43),

	/**
	 * Перенос в архив
	 */
	TRANSFER_TO_ARCHIVE(44),

	MARK_FOR_SEND_TO_EDO(45),

	SEND_TO_EDO(46),

	/**
	 * Подпись документа с визуализацией
	 */
	SIGN_WITH_VISUALIZATION(47),

	/***
	 * Операция — сделать документ черновиком
	 */
	SAVE_AS_DRAFT(50),

	/**
	 * Подтверждение документа ВСК
	 */
	VSK_CONFIRM(51),

	/**
	 * UNKNOWN uses -1, outside the stored codes. Codes skip 27, 28, 48 and 49, so ordinal() equals
	 * getType() only up to DELIVERY. Stored codes must go through getType() and valueOf(int).
	 */
	UNKNOWN(-1);

	private ActionType(int type) {
		this.type = type;
	}

	private int type;

	public final int getType() {
		return type;
	}

	/**
	 * Overloads the name-based Enum.valueOf(String). Codes are unique, so the first match is the
	 * only one. An unknown code throws instead of giving UNKNOWN, so UNKNOWN comes back only for
	 * -1.
	 */
	public static ActionType valueOf(int type) {
		for (ActionType aType : ActionType.values()) {
			if (aType.getType() == type)
				return aType;
		}
		throw new IllegalArgumentException(
				"Неизвестный код типа операции над документом: " + type);
	}

	/**
	 * Gives the numeric code, e.g. SIGN prints "1", so concatenation and logging show the number.
	 * name() still returns the constant name.
	 */
	@Override
	public final String toString() {
		return Integer.toString(type);
	}
}
