/*
 * Calls a named function on a page object from any thread. call runs invoke on the JavaFX thread,
 * either directly or through a FutureTask it waits on. invoke finds the target by walking the
 * slash path from window, calls the function and converts the result. A Promise result is handed
 * to THEN_SCRIPT together with a PendingResult listener. The calling thread then blocks on that
 * listener's future until the page resolves or rejects the Promise.
 */
package com.melrinia.pc_banking.engine.bridge;

import java.text.MessageFormat;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;

import javafx.application.Platform;
import javafx.scene.web.WebEngine;

import netscape.javascript.JSException;
import netscape.javascript.JSObject;

/**
 * Вызов функций объекта страницы из Java. Объект задается путем от window через "/", например
 * "offline/bridge/jsBridge" - это window.offline.bridge.jsBridge.
 * <p>
 * Функция выполняется в потоке JavaFX. Результат-объект возвращается текстом JSON, undefined и
 * null - как null. Если функция вернула Promise, вызывающий поток ждет его выполнения (из потока
 * JavaFX ждать нельзя).
 */
public class WebEngineJsCaller {

	/**
	 * Передает результат Promise в {@link PendingResult}: объекты - текстом JSON, ошибки - текстом.
	 */
	private static final String THEN_SCRIPT = "(function (promise, listener) {"
			+ " promise.then(function (value) {"
			+ "  listener.resolve(value === undefined || value === null ? null"
			+ "   : (typeof value === 'object' ? JSON.stringify(value) : value));"
			+ " }, function (error) {"
			+ "  listener.reject(String(error && error.message ? error.message : error));"
			+ " });"
			+ "})";

	/**
	 * Split on every call, so the target is looked up afresh each time and a replaced page object
	 * is picked up.
	 */
	private final String jsObjectPath;
	private final WebEngine webEngine;

	public WebEngineJsCaller(String jsObjectPath, WebEngine webEngine) {
		this.jsObjectPath = jsObjectPath;
		this.webEngine = webEngine;
	}

	/**
	 * Вызывает функцию объекта страницы.
	 *
	 * @param function имя функции
	 * @param args     аргументы (строки, числа, логические значения)
	 * @return результат функции; ошибка JavaScript выбрасывается как {@link JSException}
	 */
	public Object call(String function, Object... args) throws Exception {
		Object result;
		// On the JavaFX thread the function runs inline, because waiting there for a runLater task
		// would never end: the task could not run.
		if (Platform.isFxApplicationThread()) {
			result = invoke(function, args);
		} else {
			FutureTask<Object> task = new FutureTask<>(() -> invoke(function, args));
			Platform.runLater(task);
			try {
				result = task.get();
			} catch (ExecutionException e) {
				// Unwraps an Exception from invoke, such as JSException or IllegalStateException,
				// so callers see it instead of ExecutionException; an Error stays wrapped.
				throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
			}
		}
		if (result instanceof PendingResult) {
			// Blocking here would stall the thread that must run the Promise callbacks, so the
			// wait could never end.
			if (Platform.isFxApplicationThread()) {
				throw new IllegalStateException(MessageFormat.format(
						"Функция {0} вернула Promise: ожидать его в потоке JavaFX нельзя", function));
			}
			return ((PendingResult) result).await();
		}
		return result;
	}

	private Object invoke(String function, Object[] args) {
		Object result = getTarget().call(function, args);
		if (result instanceof JSObject) {
			JSObject object = (JSObject) result;
			// Any object whose then member is itself a JavaScript object is treated as a Promise.
			if (object.getMember("then") instanceof JSObject) {
				PendingResult pending = new PendingResult();
				((JSObject) webEngine.executeScript(THEN_SCRIPT)).call("call", null, object, pending);
				return pending;
			}
			// Other objects become JSON text through the page's own JSON.stringify; for example,
			// {a: 1} becomes {"a":1}.
			return ((JSObject) webEngine.executeScript("JSON")).call("stringify", object);
		}
		// A JavaScript undefined result can arrive as the string "undefined", so it is mapped to
		// null.
		return "undefined".equals(result) ? null : result;
	}

	private JSObject getTarget() {
		Object object = webEngine.executeScript("window");
		for (String name : jsObjectPath.split("/")) {
			// A missing segment makes every later step null: for "a/b/c" with no a, the walk ends
			// with null and fails below with the path in the message.
			object = object instanceof JSObject ? ((JSObject) object).getMember(name) : null;
		}
		if (!(object instanceof JSObject)) {
			throw new IllegalStateException(MessageFormat.format("Объект страницы {0} не найден", jsObjectPath));
		}
		return (JSObject) object;
	}

	/**
	 * Ожидание результата Promise; методы вызываются страницей.
	 */
	public static final class PendingResult {

		/**
		 * Completed once by the page; a second resolve or reject after the first is ignored by
		 * CompletableFuture.
		 */
		private final CompletableFuture<Object> future = new CompletableFuture<>();

		public void resolve(Object value) {
			future.complete(value);
		}

		public void reject(String message) {
			future.completeExceptionally(new JSException(message));
		}

		/**
		 * Blocks without a timeout until the page settles the Promise.
		 */
		Object await() throws Exception {
			try {
				return future.get();
			} catch (ExecutionException e) {
				// A rejection rethrows the JSException built from the page's message.
				throw (Exception) e.getCause();
			}
		}
	}
}
