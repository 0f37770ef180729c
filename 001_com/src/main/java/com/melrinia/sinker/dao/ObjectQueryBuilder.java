/*
 * Collects filter criteria for one query, joins them into a single expression with " && " and
 * hands that text and the stored values to pU in build. addCriterion stores a text fragment plus a
 * placeholder index for each value, while criterion adds fixed text with nothing to bind. build
 * emits the value fragments in insertion order, then the fixed ones, then binds every stored value
 * by its index. The lists are never cleared, so a second build repeats all earlier criteria.
 */
package com.melrinia.sinker.dao;

import __.pU;
import __.px;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

class ObjectQueryBuilder {
	
	/**
	 * One stored value. index is the placeholder number passed to bind, and filter is the text
	 * fragment; filter is null when the filter supplies an index directly, so nothing is added to
	 * the expression.
	 */
	static class Criterion {
		final int index;
		final String filter;
		final Object value;
		
		Criterion(int index, String filter, Object value) {
			this.index = index;
			this.filter = filter;
			this.value = value;
		}
	}
	
	private List<Criterion> valuesCriteria = new ArrayList<Criterion>(5);
	private List<String> simpleCriteria = new ArrayList<String>(3);
	
	/**
	 * Empty input (null, or an empty array or collection) adds nothing, and it throws only when
	 * notNull is set and the filter is not optional. Example: filter "status" with operation "=="
	 * and the list [1, 2] becomes "status IN {0}" when it is the first value criterion, while the
	 * list [5] becomes "status == {0}" bound to 5.
	 */
	ObjectQueryBuilder addCriterion(Filter filter, Object val, boolean notNull) {
		Object adapted = adaptValue(val);
		if (adapted == null) {
			if (notNull && !filter.optional())
				throw new IllegalArgumentException("Пустое значение для фильтра " + filter.value() + " не допускается");
			return this;
		}
		if (filter.index() != -1) {
			valuesCriteria.add(new Criterion(filter.index(), null, val));
			return this;
		}
		String crit = filter.value();
		// A filter text that already ends in a placeholder such as "amount > {2}" keeps its text
		// and index 2, and the raw value is stored.
		int criterionIndex = extractIndex(crit);
		if (criterionIndex == -1) {
			// the adapted value is bound only for criteria built here
			val = adapted;
			String operation = filter.operation();
			if ("==".equals(operation) && adapted.getClass().isArray())
				operation = "IN";
			// The new placeholder number is the list position this criterion is about to take.
			criterionIndex = valuesCriteria.size();
			crit += " " + operation + " {" + criterionIndex + "}";
		}
		valuesCriteria.add(new Criterion(criterionIndex, crit, val));
		return this;
	}
	
	/**
	 * Collections are turned into arrays. A length-0 array yields null so the caller treats it as
	 * missing, and a length-1 array is unwrapped to its element so it binds as a scalar with the
	 * plain operation.
	 */
	private Object adaptValue(Object val) {
		if (val == null) return null;
		if (val instanceof Collection<?>) {
			val = ((Collection<?>)val).toArray();
		}
		Class<?> type = val.getClass();
		if (type.isArray()) {
			int len = Array.getLength(val);
			if (len == 0) return null;
			if (len == 1) return Array.get(val, 0);
		}
		return val;
	}
	
	/**
	 * Reads the text between the last '{' and the last '}', which must parse as an int or
	 * Integer.valueOf throws NumberFormatException. Returns -1 when the text has no '{'.
	 */
	private int extractIndex(String crit) {
		int ind0 = crit.lastIndexOf('{');
		if (ind0 != -1) {
			int ind1 = crit.lastIndexOf('}');
			if (ind1 == -1)
				throw new IllegalStateException("Некорректное выражение фильтра: '" + crit + "'");
			return Integer.valueOf(crit.substring(ind0+1, ind1));
		}
		return -1;
	}
	
	ObjectQueryBuilder criterion(String crit) {
		if (!isEmpty(crit))
			simpleCriteria.add(crit);
		return this;
	}
	
	pU build(boolean detached, Class<?> orm) throws px {
		// With no criteria at all, a null expression is passed.
		if (valuesCriteria.isEmpty() && simpleCriteria.isEmpty()) {
			return new pU(orm, null, detached);
		}
		String query = buildQuery();
		pU rs = new pU(orm, query, detached);
		bindParams(rs);
		return rs;
	}
	
	private String buildQuery() {
		StringBuilder sb = new StringBuilder();
		for (Criterion c : valuesCriteria) {
			if (!isEmpty(c.filter)) {
				if (sb.length() != 0) sb.append(" && ");
				sb.append(c.filter);
			}
		}
		for (String c : simpleCriteria) {
			if (!isEmpty(c)) {
				if (sb.length() != 0) sb.append(" && ");
				sb.append(c);
			}
		}
		// The result is null when only index-based criteria exist, since they add no text while
		// their values are still bound.
		String qf = sb.toString();
		return qf.isEmpty() ? null : qf;
	}
	
	private void bindParams(pU rs) throws px {
		for (int i = 0; i < valuesCriteria.size(); i++) {
			Criterion c = valuesCriteria.get(i);
			rs.bind(c.index, c.value);
		}
	}
	
	private boolean isEmpty(String crit) {
		return (crit == null) || crit.isEmpty();
	}
}
