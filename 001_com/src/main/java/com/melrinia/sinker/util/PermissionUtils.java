package com.melrinia.sinker.util;

import __.ClientInfoException;

import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.dao.IVelnovioDao;

/**
 * Специальный класс для проверки доступа пользователей к функциям
 */
public class PermissionUtils {

	private PermissionUtils() {

	}

	/**
	 * Throws SinkerException with code 4 both when the LOAD right is missing and when the client
	 * permissions cannot be read.
	 */
	public static void checkLoadingAccess(IVelnovioDao velnovioDao, String schemeCode) throws SinkerException {
		try {
			String permissions = velnovioDao.getClientPermission(schemeCode);
			// Проверим возможность загрузки документа по его коду
			if (!PermissionUtils.hasRight(permissions, PermissionMaskLiteral.LOAD)) {
				throw new SinkerException(4, Messages.get("NoRightsToDoc", ContentConverter
						.getDocDef(schemeCode).getDescription()));
			}
		} catch (ClientInfoException e) {
			throw new SinkerException(4, Messages.get("ClientInfoNotFound"), e);
		}
	}

	/**
	 * Возвращает true, если символ {@code literal} найден на своей позиции
	 * в строке {@code str}, иначе - false
	 * 
	 * @param str
	 *            строка прав для проверки
	 * @param literal
	 *            искомый символ вместе с его позицией
	 * @return true, если символ {@code literal} был найден, иначе - false
	 */
	public static boolean hasRight(String str, PermissionMaskLiteral literal) {
		// A null mask, or one too short to reach the literal's position, denies the right instead
		// of failing.
		if (str == null || literal.position >= str.length()) {
			return false;
		}
		if (literal.literal == str.charAt(literal.position)) {
			return true;
		}
		return false;
	}

	public static enum PermissionMaskLiteral {
		/**
		 * SAVE, REMOVE and SAVE_AND_REMOVE share position 1, so one mask grants only one of them.
		 * For example, "rw" grants SAVE_AND_REMOVE but not SAVE.
		 */
		LOAD('r', 0), SAVE('s', 1), REMOVE('d', 1), SAVE_AND_REMOVE('w', 1), CHANGE_STATE('x', 2), SHARED_WORK('a', 3), ACC_SIGN(
				'e', 4);

		private final char literal;
		private final int position;

		PermissionMaskLiteral(char literal, int position) {
			this.literal = literal;
			this.position = position;
		}
	}

}
