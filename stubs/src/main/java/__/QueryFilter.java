// Stand-in for the outside object-database library (obfuscated package "__"): not the vendor's code.
package __;

import com.velnovio.IMatcher;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * A parsed query filter: field paths, [n] (element n of the object's content array), {n}
 * (a bound value), literals ('..', "..", numbers, NULL, true, false); == != < <= > >=,
 * IN {n}, IN (..), has, match{n}; && || and parentheses.
 */
final class QueryFilter {

	static final Object UNBOUND = new Object();

	interface Cond {
		boolean test(Object obj, Object[] params) throws px;
	}

	interface Operand {
		Object value(Object obj, Object[] params) throws px;
	}

	final Cond root;
	/** "field == value" terms joined by && at the top level, usable for an index lookup. */
	final List<Object[]> equalities = new ArrayList<>();
	boolean hasMatch;

	private final String text;
	private final List<String> tokens = new ArrayList<>();
	private int pos;

	QueryFilter(String text) throws px {
		this.text = text;
		tokenize();
		root = or(true);
		if (pos < tokens.size())
			throw error("лишний текст '" + tokens.get(pos) + "'");
	}

	// ---------------------------------------------------------------- tokens

	private void tokenize() throws px {
		int i = 0, n = text.length();
		while (i < n) {
			char ch = text.charAt(i);
			if (Character.isWhitespace(ch)) {
				i++;
			} else if (ch == '\'' || ch == '"') {
				StringBuilder sb = new StringBuilder().append(ch);
				int j = i + 1;
				for (; j < n && text.charAt(j) != ch; j++) {
					if (text.charAt(j) == '\\' && j + 1 < n)
						j++;
					sb.append(text.charAt(j));
				}
				if (j >= n)
					throw error("незакрытая строка");
				tokens.add(sb.toString());
				i = j + 1;
			} else if (ch == '[' || ch == '{') {
				int j = text.indexOf(ch == '[' ? ']' : '}', i);
				if (j < 0)
					throw error("нет закрывающей скобки");
				tokens.add(ch + text.substring(i + 1, j).trim());
				i = j + 1;
			} else if (Character.isDigit(ch) || (ch == '-' && i + 1 < n && Character.isDigit(text.charAt(i + 1)))) {
				int j = i + 1;
				while (j < n && (Character.isDigit(text.charAt(j)) || text.charAt(j) == '.'))
					j++;
				tokens.add(text.substring(i, j));
				i = j;
			} else if (Character.isJavaIdentifierStart(ch)) {
				int j = i + 1;
				while (j < n && (Character.isJavaIdentifierPart(text.charAt(j)) || text.charAt(j) == '.'))
					j++;
				tokens.add(text.substring(i, j));
				i = j;
			} else {
				String two = i + 1 < n ? text.substring(i, i + 2) : "";
				if (two.equals("&&") || two.equals("||") || two.equals("==") || two.equals("!=")
						|| two.equals("<=") || two.equals(">=")) {
					tokens.add(two);
					i += 2;
				} else if ("()<>,=".indexOf(ch) >= 0) {
					tokens.add(String.valueOf(ch));
					i++;
				} else
					throw error("недопустимый символ '" + ch + "'");
			}
		}
	}

	private px error(String what) {
		return new px("Ошибка в запросе \"" + text + "\": " + what);
	}

	private String peek() {
		return pos < tokens.size() ? tokens.get(pos) : null;
	}

	private String next() throws px {
		if (pos >= tokens.size())
			throw error("неожиданный конец");
		return tokens.get(pos++);
	}

	private int placeholder(String tok, char open) throws px {
		if (tok.isEmpty() || tok.charAt(0) != open)
			throw error("ожидалось " + open + "n" + (open == '{' ? '}' : ']'));
		try {
			return Integer.parseInt(tok.substring(1));
		} catch (NumberFormatException e) {
			throw error("неверный номер '" + tok + "'");
		}
	}

	// ---------------------------------------------------------------- grammar

	private Cond or(boolean top) throws px {
		Cond left = and(top);
		while ("||".equals(peek())) {
			pos++;
			if (top)
				equalities.clear();
			top = false;
			Cond a = left, b = and(false);
			left = (o, p) -> a.test(o, p) || b.test(o, p);
		}
		return left;
	}

	private Cond and(boolean top) throws px {
		Cond left = primary(top);
		while ("&&".equals(peek())) {
			pos++;
			Cond a = left, b = primary(top);
			left = (o, p) -> a.test(o, p) && b.test(o, p);
		}
		return left;
	}

	private Cond primary(boolean top) throws px {
		if ("(".equals(peek())) {
			pos++;
			Cond c = or(false);
			if (!")".equals(next()))
				throw error("ожидалась ')'");
			return c;
		}
		Operand left = operand();
		String op = next();
		switch (op.toLowerCase(Locale.ROOT)) {
			case "==": case "=": case "!=": case "<": case "<=": case ">": case ">=": {
				boolean value = peek() != null && !peek().startsWith("[");
				Operand right = operand();
				if (top && value && !(right instanceof Path) && (op.equals("==") || op.equals("="))
						&& left instanceof Path && ((Path) left).names.length == 1)
					equalities.add(new Object[] {((Path) left).names[0], right});
				return (o, p) -> compare(left.value(o, p), op, right.value(o, p));
			}
			case "in": {
				if ("(".equals(peek())) {
					pos++;
					List<Operand> items = new ArrayList<>();
					do {
						items.add(operand());
					} while (",".equals(next()));
					if (!")".equals(tokens.get(pos - 1)))
						throw error("ожидалась ')'");
					return (o, p) -> {
						Object v = left.value(o, p);
						for (Operand item : items)
							if (equal(v, item.value(o, p)))
								return true;
						return false;
					};
				}
				int n = placeholder(next(), '{');
				return (o, p) -> in(left.value(o, p), param(p, n));
			}
			case "has": {
				Operand right = operand();
				return (o, p) -> has(left.value(o, p), right.value(o, p));
			}
			case "match": {
				int n = placeholder(next(), '{');
				hasMatch = true;
				return (o, p) -> {
					Object m = param(p, n);
					if (!(m instanceof IMatcher))
						throw new px("Параметр {" + n + "} запроса не IMatcher");
					return ((IMatcher) m).match(left.value(o, p));
				};
			}
			default:
				throw error("неизвестная операция '" + op + "'");
		}
	}

	private Operand operand() throws px {
		String tok = next();
		char ch = tok.charAt(0);
		if (ch == '\'' || ch == '"') {
			String s = tok.substring(1);
			return (o, p) -> s;
		}
		if (ch == '[') {
			int n = placeholder(tok, '[');
			return (o, p) -> content(o, n);
		}
		if (ch == '{') {
			int n = placeholder(tok, '{');
			return (o, p) -> param(p, n);
		}
		if (Character.isDigit(ch) || ch == '-') {
			BigDecimal d;
			try {
				d = new BigDecimal(tok);
			} catch (NumberFormatException e) {
				throw error("неверное число '" + tok + "'");
			}
			return (o, p) -> d;
		}
		if (Character.isJavaIdentifierStart(ch)) {
			switch (tok.toLowerCase(Locale.ROOT)) {
				case "null": return (o, p) -> null;
				case "true": return (o, p) -> Boolean.TRUE;
				case "false": return (o, p) -> Boolean.FALSE;
				default: return new Path(tok.split("\\."));
			}
		}
		throw error("ожидалось значение, а не '" + tok + "'");
	}

	// ---------------------------------------------------------------- values

	static final class Path implements Operand {
		final String[] names;

		Path(String[] names) {
			this.names = names;
		}

		@Override
		public Object value(Object obj, Object[] params) throws px {
			Object cur = obj;
			for (String name : names) {
				if (cur == null)
					return null;
				if (cur instanceof Map) {
					cur = ((Map<?, ?>) cur).get(name);
					continue;
				}
				cur = fieldValue(cur, name);
			}
			return cur;
		}
	}

	static Object fieldValue(Object obj, String name) throws px {
		Field f = Codec.field(obj.getClass(), name);
		if (f == null)
			throw new px("Поле " + name + " не найдено в классе " + obj.getClass().getName());
		try {
			return f.get(obj);
		} catch (IllegalAccessException e) {
			throw new px("Поле " + name + " недоступно", e);
		}
	}

	private static Object content(Object obj, int n) throws px {
		Object c = fieldValue(obj, "content");
		if (c instanceof List)
			return n < ((List<?>) c).size() ? ((List<?>) c).get(n) : null;
		if (c != null && c.getClass().isArray())
			return n < Array.getLength(c) ? Array.get(c, n) : null;
		return null;
	}

	private static Object param(Object[] params, int n) throws px {
		if (n < 0 || n >= params.length || params[n] == UNBOUND)
			throw new px("Параметр {" + n + "} запроса не задан");
		return params[n];
	}

	private static boolean compare(Object a, String op, Object b) {
		switch (op) {
			case "==": case "=": return equal(a, b);
			case "!=": return !equal(a, b);
			default:
		}
		if (a == null || b == null)
			return false;
		Integer c = order(a, b);
		if (c == null)
			return false;
		switch (op) {
			case "<": return c < 0;
			case "<=": return c <= 0;
			case ">": return c > 0;
			default: return c >= 0;
		}
	}

	static boolean equal(Object a, Object b) {
		if (a == null || b == null)
			return a == b;
		Integer c = order(a, b);
		return c != null ? c == 0 : a.equals(b);
	}

	private static boolean in(Object v, Object set) {
		if (set instanceof Collection) {
			for (Object e : (Collection<?>) set)
				if (equal(v, e))
					return true;
			return false;
		}
		if (set != null && set.getClass().isArray()) {
			for (int i = 0, n = Array.getLength(set); i < n; i++)
				if (equal(v, Array.get(set, i)))
					return true;
			return false;
		}
		return equal(v, set);
	}

	private static boolean has(Object v, Object part) {
		if (v == null || part == null)
			return false;
		if (v instanceof Collection || v.getClass().isArray())
			return in(part, v);
		return text(v).toLowerCase().contains(text(part).toLowerCase());
	}

	private static String text(Object v) {
		return v instanceof Enum ? ((Enum<?>) v).name() : v.toString();
	}

	/** Typed ordering of two non-null values, or null when they cannot be compared. */
	@SuppressWarnings({"unchecked", "rawtypes"})
	static Integer order(Object a, Object b) {
		if (a instanceof Date || b instanceof Date) {
			Long x = millis(a), y = millis(b);
			return x == null || y == null ? null : x.compareTo(y);
		}
		BigDecimal x = decimal(a), y = decimal(b);
		if ((a instanceof Number || b instanceof Number) && x != null && y != null)
			return x.compareTo(y);
		if (a instanceof Number || b instanceof Number)
			return null;
		if (a instanceof String && b instanceof String) {
			Long dx = shortDate((String) a), dy = shortDate((String) b);
			if (dx != null && dy != null)
				return dx.compareTo(dy);
			return ((String) a).compareTo((String) b);
		}
		if (a.getClass() == b.getClass() && a instanceof Comparable)
			return ((Comparable) a).compareTo(b);
		return text(a).compareTo(text(b));
	}

	private static BigDecimal decimal(Object v) {
		if (v instanceof BigDecimal)
			return (BigDecimal) v;
		if (v instanceof Number || v instanceof String) {
			try {
				return new BigDecimal(v.toString().trim());
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}

	private static final String[] DATE_FORMATS = {"dd.MM.yyyy HH:mm:ss", "dd.MM.yyyy HH:mm", "dd.MM.yyyy", "yyyy-MM-dd"};

	private static Long millis(Object v) {
		if (v instanceof Date)
			return ((Date) v).getTime();
		if (v instanceof String) {
			for (String f : DATE_FORMATS) {
				SimpleDateFormat sdf = new SimpleDateFormat(f);
				sdf.setLenient(false);
				try {
					return sdf.parse(((String) v).trim()).getTime();
				} catch (ParseException e) {
					// next format
				}
			}
		}
		return null;
	}

	/** A string that is a whole dd.MM.yyyy date, as content values and date literals are written. */
	private static Long shortDate(String s) {
		return s.length() == 10 && s.charAt(2) == '.' && s.charAt(5) == '.' ? millis(s) : null;
	}

	/** The key an index files a value under; equal keys for values equal() finds equal of the same kind. */
	static Object key(Object v) {
		if (v instanceof Number) {
			BigDecimal d = decimal(v);
			return d == null ? v : d.stripTrailingZeros();
		}
		if (v instanceof Date)
			return ((Date) v).getTime();
		if (v instanceof Enum)
			return ((Enum<?>) v).name();
		if (v instanceof Character)
			return v.toString();
		return v;
	}
}
