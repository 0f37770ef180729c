/*
 * Builds java.text.Format objects from a format name and a pattern string. getFormater matches the
 * name exactly, with case counting, and passes the pattern to one constructor per family, which
 * parses it into a GroupedNumberFormat, StringNumberFormat, StringDateFormat or StringFormat.
 */
package com.melrinia.text;

import java.text.Format;
import java.text.ParseException;
import java.util.StringTokenizer;

/**
 * Класс создающий объекты форматтеров по шаблонам
 */
public class FormaterFactory {
	/**
	 * Возвращает объект формата.
	 * @param name - имя формата
	 * @param pattern - шаблон формата
	 * @throws IllegalArgumentException если формат с таким именем не найден.
	 */
	public static Format getFormater(String name, String pattern)
			throws ParseException, IllegalArgumentException {
		if (name.equals("date")) {
			return constructDateFormat(pattern);
		} else if (name.equals("text")) {
			return constructTextFormat(pattern, false);
		}  else if (name.equals("fixed-text")) {
			return constructTextFormat(pattern, true);
		} else if (name.equals("number")) {
			return constructNumberFormat(pattern);
		}  else if (name.equals("amount")) {
			return constructAmountFormat(pattern);
		}  else {
			// Any other name ends here, including one that differs only in letter case; a null
			// name fails earlier with a NullPointerException on equals.
			throw new IllegalArgumentException("Formater with name " + name
					+ " not found.");
		}
	}

	private static Format constructAmountFormat(String pattern)
			throws ParseException {
		StringTokenizer tokenizer = new StringTokenizer(pattern, ";");
		String formatPattern = "";
		if (tokenizer.hasMoreTokens())
			formatPattern = tokenizer.nextToken();

		// The pattern has the form "format;fractionDigits", so "12d;4" becomes format "12f" with 4
		// fraction digits, and with no second part this amount family keeps 15. The first token
		// must not be empty, because the last-character check reads index length-1; a non-numeric
		// second token throws NumberFormatException.
		int fractDig = 15;

		// 'd' в конце шаблона заменяется на 'f'
		if (formatPattern.charAt(formatPattern.length() - 1) == 'd')
			formatPattern = formatPattern.substring(0,
					formatPattern.length() - 1)
					+ "f";
		// получим шаблон дробной части
		if (tokenizer.hasMoreTokens()) {
			fractDig = new Integer(tokenizer.nextToken());
		}
		return new GroupedNumberFormat(formatPattern, fractDig);
	}

	private static Format constructNumberFormat(String pattern)
			throws ParseException {
		StringTokenizer tokenizer = new StringTokenizer(pattern, ";");
		String formatPattern = "";
		if (tokenizer.hasMoreTokens())
			formatPattern = tokenizer.nextToken();

		// Parsing is the same as for amounts; only this default of 0 fraction digits and the
		// resulting StringNumberFormat differ.
		int fractDig = 0;

		// 'd' в конце шаблона заменяется на 'f'
		if (formatPattern.charAt(formatPattern.length() - 1) == 'd')
			formatPattern = formatPattern.substring(0,
					formatPattern.length() - 1)
					+ "f";
		// получим шаблон дробной части
		if (tokenizer.hasMoreTokens()) {
			fractDig = new Integer(tokenizer.nextToken());
		}
		return new StringNumberFormat(formatPattern, fractDig);
	}

	private static Format constructDateFormat(String pattern)
			throws ParseException {
		// The date rule is one character passed to StringDateFormat; a longer or empty pattern is
		// rejected with a ParseException at offset 0.
		if (pattern.length() != 1) {
			throw new ParseException("Данное правило не поддерживаетс date",
					0);
		}

		return new StringDateFormat(pattern.charAt(0));
	}

	private static Format constructTextFormat(String pattern, boolean fixed) {
		int toStrLength;
		String fillPattern = "";
		boolean inverseIt = false;
		int pos;
		// The pattern is "length" or "length;fill": "20;!_" gives length 20, fill "_" and inverted
		// filling, while "20" gives an empty fill. Any text after ';' must be non-empty, because
		// its first character is read.
		if ((pos = pattern.indexOf(';')) != -1) {
			toStrLength = Integer.parseInt(pattern.substring(0, pos));
			fillPattern = pattern.substring(pos + 1);
			if (fillPattern.charAt(0) == '!') {
				inverseIt = true;
				fillPattern = fillPattern.substring(1);
			}
		} else {
			toStrLength = Integer.parseInt(pattern);
		}

		StringFormat fmt = new StringFormat(fillPattern, toStrLength);
		fmt.inversePattern(inverseIt);
		fmt.setFixed(fixed);
		return fmt;
	}
}
