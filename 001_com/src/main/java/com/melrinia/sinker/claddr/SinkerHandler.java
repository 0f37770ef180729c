/*
 * Searches address objects of the class given at construction in the address DAO taken from
 * Handler, matching type and name exactly and optionally limiting the search to one parent code.
 */
package com.melrinia.sinker.claddr;

import __.px;

import com.melrinia.sinker.Handler;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.core.CladdrObject;
import com.melrinia.sinker.dao.IVelnovioCladdrDao;

/**
 * Поиск адресных объектов одного уровня ФИАС в claddr.odb.
 */
public class SinkerHandler {

	private final Class<? extends CladdrObject> type;

	@SuppressWarnings("unchecked")
	public SinkerHandler(Class<?> type) {
		// The cast is unchecked, so a class that is not a CladdrObject is not rejected here.
		this.type = (Class<? extends CladdrObject>) type;
	}

	/**
	 * Позиция пробела между типом и наименованием ("ул Ленина"), -1 если его нет.
	 */
	public int getTypeIndex(String arg) {
		// For "ул Ленина" this returns 2; only the first space is found.
		return arg.indexOf(' ');
	}

	/**
	 * Объекты с точно совпадающими типом и наименованием; при ненулевом parentCode - только
	 * дочерние объекты этого родителя.
	 */
	public CladdrObjectsIterator getExact(long parentCode, String objectType, String objectName) throws px, SinkerException {
		IVelnovioCladdrDao dao = Handler.getCladdrDao();
		if (dao == null)
			throw new px("Не найдена БД адресов claddr.odb");
		// A parentCode of 0 is passed as null, and both type and name are trimmed before the
		// search.
		return new CladdrObjectsIterator(dao.listCladdrObjects(parentCode == 0 ? null : parentCode,
				objectType.trim(), objectName.trim(), type));
	}
}
