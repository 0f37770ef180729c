/*
 * Finds the postal index for an address given as REGION, DISTRICT, CITY, SETTLEMENT and STREET
 * parameters, optionally preferring the index closest to SELECTED_INDEX. findIndex walks the
 * levels in order and narrows each lookup by the code of the last object found at the previous
 * level. getEqualsCount scores a candidate index by how many leading characters match the selected
 * one.
 */
package com.melrinia.sinker;

import __.px;

import com.melrinia.sinker.claddr.CladdrObjectsIterator;
import com.melrinia.sinker.claddr.SinkerHandler;
import com.melrinia.sinker.core.CladdrObject;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.util.StringUtils;
import com.melrinia.sinker.web.protocol.Request;
import com.melrinia.sinker.web.protocol.RequestParam;
import com.melrinia.sinker.web.protocol.Response;

import java.util.ArrayList;
import java.util.List;

public class GetIndexesHandler implements RequestHandler {

	private static final int INDEX_LENGTH = 6;

	public Response invoke(Request r) throws SinkerException {
		RequestParam p = r.param;
		// The order must match CladdrObject.TYPES, because the position in this list selects the
		// object type.
		String[] attrNames = { "REGION", "DISTRICT", "CITY", "SETTLEMENT", "STREET" };

		// Despite the variable name, this holds the selected index that candidates are compared
		// with.
		String region = p.getProperty("SELECTED_INDEX");

		List args = new ArrayList();
		for (int i = 0; i < 5; i++) {
			args.add(p.getProperty(attrNames[i]));
		}
		String poIndex = null;
		try {
			poIndex = findIndex(args, region);
		} catch (px e) {
			String message = Messages.get("CanFindCladdrCode");
			throw new SinkerException(4, message, e);
		}

		return new Response(r.uid, poIndex, "object");
	}

	private String findIndex(List<String> args, String index) throws SinkerException, px {
		long code = 0L;
		int typeIdx = -1;
		SinkerHandler sh = null;
		String result = "";
		int maxCount = -1;

		boolean indexEmpty = StringUtils.isBlank(index);
		// The selected index is accepted if it is blank, or if it is six characters long either as
		// given or after trimming.
		if (!indexEmpty && (index.length() != INDEX_LENGTH) && (index.trim().length() != INDEX_LENGTH)) {
			throw new SinkerException(4, Messages.get("IncorrectSelectedIndex"));
		}

		for (String arg : args) {
			// Incremented before the empty check, so typeIdx stays aligned with the argument's
			// level even when a level is skipped.
			typeIdx++;
			if ((arg == null) || (arg.length() == 0)) {
				continue;
			}
			sh = new SinkerHandler(CladdrObject.TYPES[typeIdx]);

			// The argument is split at the delimiter into object type and name; without a
			// delimiter the level is skipped and the parent code is left unchanged.
			int typeDelimeterIndex = sh.getTypeIndex(arg);
			if (typeDelimeterIndex == -1) {
				continue;
			}
			String objectType = arg.substring(0, typeDelimeterIndex);
			String objectName = arg.substring(typeDelimeterIndex + 1);
			// code starts at 0 for the first level found; each object visited overwrites it, so
			// the last one becomes the parent for the next level.
			for (CladdrObjectsIterator os = sh.getExact(code, objectType, objectName); os.hasNext(); ) {
				CladdrObject co = os.next();
				code = co.getCode();
				if (co.getIndex() == null) {
					continue;
				}
				// With no selected index, the index of the last object that has one wins.
				if (indexEmpty) {
					result = co.getIndex();
					continue;
				}
				// The object's index text may hold several values separated by ";". Each is
				// scored, but result keeps the whole text. Only a strictly higher score replaces
				// it, so with "123456" selected, "123999" (3) beats a later "124000" (2).
				String[] poIndexes = co.getIndex().split(";");
				for (String poIndex : poIndexes) {
					int count = getEqualsCount(poIndex, index);
					if (count <= maxCount) {
						continue;
					}
					maxCount = count;
					result = co.getIndex();
				}
			}
		}
		// Returns an empty string when no object with an index was found.
		return result;
	}

	/**
	 * Counts matching leading characters and stops at the first mismatch, so "123400" against
	 * "123456" scores 4; an index that is not six characters long scores 0.
	 */
	private int getEqualsCount(String index, String selectedIndex) {
		int result = 0;
		if (index.length() != INDEX_LENGTH) {
			return result;
		}
		for (int i = 0; i < INDEX_LENGTH; i++) {
			if (index.charAt(i) == selectedIndex.charAt(i)) {
				result++;
				continue;
			}
			return result;
		}
		return result;
	}

	public boolean isReadOnly() {
		return true;
	}

}
