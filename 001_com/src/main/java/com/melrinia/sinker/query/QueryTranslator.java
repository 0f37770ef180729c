/*
 * Builds the filter string in one pass over the query text. getVelnovioQueryString escapes the
 * type into a quoted criterion and appends the translated query for any non-blank query. translate
 * walks the query by tokens: literals, ids and numbers are copied unchanged, and each
 * identifier-like word goes through field. The document definition is loaded on the first word
 * that is not a keyword and reused for the rest of the query.
 */
package com.melrinia.sinker.query;

import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.content.ContentField;
import com.melrinia.sinker.content.ContentMeta;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Turns a document query into a database filter over PersistentDocument: the documents of the
 * type, and, when the query is not empty, the query in parentheses. In the query a field of the
 * document definition may be named ("NUM_DOC=='15'") or given by its id ("[3]=='15'"); names
 * become ids. Quoted text, [n] and {n} are kept as they are.
 */
public class QueryTranslator {

	/**
	 * Matched case-insensitively and never looked up as field names.
	 */
	private static final Set<String> KEYWORDS = new HashSet<String>(
			Arrays.asList("null", "true", "false", "in", "has", "match"));

	private final String docType;
	private final String query;
	/**
	 * Null until the first non-keyword word is looked up.
	 */
	private ContentMeta meta;

	public QueryTranslator(String docType, String query) {
		this.docType = docType;
		this.query = query;
	}

	public String getVelnovioQueryString() {
		// Backslashes are escaped before quotes so that the backslashes added for quotes are not
		// doubled. Example: the type a"b gives type=="a\"b".
		String typeCriterion = "type==\"" + docType.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
		// A null or blank query filters on type alone.
		if (query == null || query.trim().isEmpty())
			return typeCriterion;
		return typeCriterion + " && (" + translate(query) + ")";
	}

	private String translate(String q) {
		StringBuilder sb = new StringBuilder(q.length() + 16);
		int i = 0, n = q.length();
		while (i < n) {
			char ch = q.charAt(i);
			int j = i + 1;
			if (ch == '\'' || ch == '"') {
				// A backslash skips the character after it, so 'it\'s' is copied whole. An
				// unterminated quote copies the rest of the query.
				while (j < n && q.charAt(j) != ch)
					j += q.charAt(j) == '\\' ? 2 : 1;
				j = Math.min(j + 1, n);
				sb.append(q, i, j);
			} else if (ch == '[' || ch == '{') {
				// Copies up to and including the matching closer; with no closer, the rest of the
				// query is copied.
				j = q.indexOf(ch == '[' ? ']' : '}', i);
				j = j < 0 ? n : j + 1;
				sb.append(q, i, j);
			} else if (Character.isJavaIdentifierStart(ch)) {
				// Dots stay inside the word, so "a.b" is looked up as one name.
				while (j < n && (Character.isJavaIdentifierPart(q.charAt(j)) || q.charAt(j) == '.'))
					j++;
				sb.append(field(q.substring(i, j)));
			} else if (Character.isDigit(ch)) {
				// Numbers, with their dots, are copied as they are and never looked up as fields.
				while (j < n && (Character.isDigit(q.charAt(j)) || q.charAt(j) == '.'))
					j++;
				sb.append(q, i, j);
			} else {
				// Operators, spaces and any other character pass through one at a time.
				sb.append(ch);
			}
			i = j;
		}
		return sb.toString();
	}

	/** A field name of the document definition as [id]; any other word as it is. */
	private String field(String word) {
		// "NULL" and "null" both stay keywords and are left unchanged.
		if (KEYWORDS.contains(word.toLowerCase(Locale.ROOT)))
			return word;
		if (meta == null)
			meta = ContentConverter.getDocDef(docType);
		ContentField f = meta.getField(word);
		// Unknown words and list fields keep their names; a field NUM_DOC with id 3 becomes [3].
		return f == null || f.isListField() ? word : "[" + f.getId() + "]";
	}
}
