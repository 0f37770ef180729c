// Stand-in for the outside object-database library (obfuscated package "__"): not the vendor's code.
package __;

import java.util.Arrays;

/** A query over the objects of one schema (a class name) with an optional filter; null or "" selects all. */
public class ObjectQuery {

	final String schema;
	final String filterText;
	final QueryFilter filter;
	Object[] params = new Object[0];

	public ObjectQuery(String schemaClassName, String filter) throws px {
		if (schemaClassName == null)
			throw new px("Не задана схема запроса");
		this.schema = schemaClassName;
		this.filterText = filter;
		this.filter = filter == null || filter.trim().isEmpty() ? null : new QueryFilter(filter);
	}

	/** Sets the value of the placeholder {index} of the filter. */
	public void bind(int index, Object value) throws px {
		if (index < 0)
			throw new px("Неверный номер параметра запроса: " + index);
		if (index >= params.length) {
			int old = params.length;
			params = Arrays.copyOf(params, index + 1);
			Arrays.fill(params, old, params.length, QueryFilter.UNBOUND);
		}
		params[index] = value;
	}

	boolean detached() {
		return true;
	}

	@Override
	public String toString() {
		return schema + (filterText == null ? "" : " where " + filterText);
	}
}
