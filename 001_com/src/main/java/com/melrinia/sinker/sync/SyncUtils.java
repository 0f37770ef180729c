/*
 * Static helpers that read one field per line, each call consuming exactly one line. readInt
 * builds on readString, so a blank line or end of input becomes 0.
 */
package com.melrinia.sinker.sync;

import java.io.BufferedReader;
import java.io.IOException;

/**
 * Чтение построчных записей синхронизации (одно поле в строке).
 */
public final class SyncUtils {

	private SyncUtils() {
	}

	/**
	 * Строка поля; пустая строка и конец текста - null.
	 */
	public static String readString(BufferedReader reader) throws IOException {
		String line = reader.readLine();
		return line == null || line.isEmpty() ? null : line;
	}

	/**
	 * Целое поле; пустое значение - 0.
	 */
	public static int readInt(BufferedReader reader) throws IOException {
		String line = readString(reader);
		// A whitespace-only line is not null here, trims to empty and makes parseInt throw
		// NumberFormatException, as does any non-numeric text.
		return line == null ? 0 : Integer.parseInt(line.trim());
	}
}
