/*
 * Prints messages to standard output and applies MessageFormat only when arguments are given, so
 * text without arguments prints braces and quotes literally.
 */
package com.melrinia.pc_banking.engine;

import java.text.MessageFormat;

public class StandartConsole {

	void echo(String text, Object...args) {
		if(args == null || args.length == 0) {
			System.out.println(text);
		} else {
			System.out.println(MessageFormat.format(text, args));
		}
	}
	
	void error(String text, Throwable e) {
		echo(text);
		e.printStackTrace();
	}
}
