// Stand-in for the OS dial-up (RAS) wrapper: the real one drives the operating system's dial-up
// service, a host this machine lacks. This stand-in has an empty phone book and no connection.
package com.melrinia.harver.core;

import java.util.Collections;
import java.util.List;

/** Dial-up connections of the operating system's phone book. */
public class DialUP {

	private static final DialUP INSTANCE = new DialUP();

	private DialUP() {
	}

	public static DialUP getInstance() {
		return INSTANCE;
	}

	/** Names of the phone-book entries: none here. */
	public List<String> getEntries() {
		return Collections.emptyList();
	}

	/** Dials an entry of the phone book; the phone book here is empty, so every entry is refused. */
	public void dialConnection(String entry, String userName, String password) {
		throw new IllegalStateException("Запись '" + entry + "' не найдена в телефонной книге: коммутируемые соединения на этом компьютере недоступны");
	}

	/** Drops the current connection: there is none, so nothing happens. */
	public void hangUpConnection() {
	}
}
