/*
 * Measures how deep JavaScript recursion can go in a WebEngine page and compares the depth with a
 * fixed minimum.
 */
package com.melrinia.pc_banking;

import javafx.scene.web.WebEngine;

/**
 * Проверка среды Java, в которой работает страница: JavaScript встроенного браузера должен иметь
 * стек вызовов достаточной глубины (в некоторых сборках Java стек JavaScript слишком мал, и
 * страница падает при разборе и построении больших объектов).
 */
public class JavaVersionChecker {

	/**
	 * Наименьшая допустимая глубина рекурсии JavaScript.
	 */
	private static final int MIN_JS_STACK_DEPTH = 2000;

	/**
	 * Измеряет глубину рекурсии JavaScript до переполнения стека. Вызывается в потоке JavaFX.
	 *
	 * @param webEngine движок страницы
	 * @return true, если глубина не меньше допустимой
	 */
	public boolean checkAvailableJsStackSize(WebEngine webEngine) {
		// The script recurses until the engine throws, catches that error inside the script, and
		// returns the number of calls that were made.
		Object depth = webEngine.executeScript("(function () {"
				+ " var depth = 0;"
				+ " function dive() { depth++; dive(); }"
				+ " try { dive(); } catch (e) { }"
				+ " return depth;"
				+ " })()");
		// A result that is not a Number counts as failure; Number covers both integer and floating
		// results. A depth of 1999 fails and 2000 passes.
		return depth instanceof Number && ((Number) depth).intValue() >= MIN_JS_STACK_DEPTH;
	}
}
