/*
 * Receives the page's console calls and forwards them to StandartConsole with a "JS LEVEL: "
 * prefix. warn and error also send the message to Handler.writeLog.
 */
package com.melrinia.pc_banking.engine;

import com.melrinia.sinker.Handler;

/**
 * Объект console страницы во встроенном движке: сообщения JavaScript выводятся в консоль
 * приложения, предупреждения и ошибки также пишутся в журнал.
 * <p>
 * JavaScript вызывает метод с тем же числом аргументов, поэтому методы принимают одно сообщение.
 */
public class Console {

	private final StandartConsole console = new StandartConsole();

	public void log(Object message) {
		write("LOG", message);
	}

	public void info(Object message) {
		write("INFO", message);
	}

	public void debug(Object message) {
		write("DEBUG", message);
	}

	public void warn(Object message) {
		write("WARN", message);
		Handler.writeLog("JS WARN: " + message);
	}

	public void error(Object message) {
		write("ERROR", message);
		Handler.writeLog("JS ERROR: " + message);
	}

	private void write(String level, Object message) {
		// The message becomes text by string concatenation, so null prints as "null" and other
		// objects use their toString.
		console.echo("JS " + level + ": " + message);
	}
}
