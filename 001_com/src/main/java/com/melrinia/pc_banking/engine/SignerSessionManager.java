/*
 * Keeps open signer sessions in a static map under string ids taken from a counter: the first
 * opened session gets "0", the next "1", and so on. Callers mark one id as the transport session
 * and one as the sign session, and the getters resolve those ids against the map, throwing if that
 * session was closed. A single 32-byte random password is shared by all sessions and is cleared
 * whenever the transport session id changes.
 */
package com.melrinia.pc_banking.engine;

import com.melrinia.signer.MelriniaSigner;
import com.melrinia.signer.MelriniaSignerSession;

import java.security.SecureRandom;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Хранит открытые сессии подписи и идентификаторы транспортной сессии и сессии подписи.
 */
public class SignerSessionManager {
	
	private static final AtomicInteger ID = new AtomicInteger();
	private static Map<String, MelriniaSignerSession> SESSIONS = new ConcurrentHashMap<>();
	private static String transportSessionId;
	private static String signSessionId;
	//один пароль для всех сессий:
	private static byte[] sessionPassword;
	
	private SignerSessionManager() {
	}

	public static synchronized MelriniaSignerSession getTransportSession() {
		return getSession(transportSessionId);
	}

	public static synchronized MelriniaSignerSession getSignSession() {
		return getSession(signSessionId);
	}
	
	public static MelriniaSignerSession getSession(String sessId) {
		MelriniaSignerSession s = SESSIONS.get(sessId);
		if(s == null) {
			throw new RuntimeException("Сессия с " + sessId + " не существует или уже закрыта");
		}
		return s;
	}

	public static synchronized void setTransportSessionId(String sessId) {
		transportSessionId = sessId;
		resetSessionPassword();
	}

	public static synchronized void setSignSessionId(String sessId) {
		signSessionId = sessId;
	}

	public static String openSession() {
		String id = String.valueOf(ID.getAndIncrement());
		MelriniaSignerSession session = MelriniaSigner.getInstance().openSession();
		SESSIONS.put(id, session);
		return id;
	}
	
	public static boolean closeSession(String sessId) {
		boolean result = false;
		// Removing first means a second close of the same id finds nothing and returns false
		// without closing the session again.
		MelriniaSignerSession s = SESSIONS.remove(sessId);
		if(s != null) {
			s.close();
			result = true;
		}
		return result;
	}

	public static synchronized byte[] getSessionPassword() {
		return sessionPassword;
	}

	public static synchronized void nextSessionPassword() {
		// Replaces any previous password with 32 new bytes from SecureRandom.
		SecureRandom rnd = new SecureRandom();
		sessionPassword = new byte[32];
		rnd.nextBytes(sessionPassword);
	}

	public static synchronized void resetSessionPassword() {
		sessionPassword = null;
	}
}
