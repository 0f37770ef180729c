/*
 * Holds one bank signature for a day's statement. The key id is fixed by the constructor; the
 * signature, the time and the key owner are filled in later through setters that return the same
 * object, so the calls can be chained.
 */
package com.melrinia.sinker.services.impl.statement.model;

/**
 * Электронная подпись банка под выпиской за один день: ключ, подпись, время и владелец ключа.
 */
public class StatementSignInfo {
	private final String keyId;
	private String sign;
	private String signTime;
	private String ownerKeyInfo;

	public StatementSignInfo(String keyId) {
		this.keyId = keyId;
	}

	public StatementSignInfo setSign(String sign) {
		this.sign = sign;
		return this;
	}

	public StatementSignInfo setSignTime(String signTime) {
		this.signTime = signTime;
		return this;
	}

	public StatementSignInfo setOwnerKeyInfo(String ownerKeyInfo) {
		this.ownerKeyInfo = ownerKeyInfo;
		return this;
	}

	public String getKeyId() {
		return keyId;
	}

	public String getSign() {
		return sign;
	}

	public String getSignTime() {
		return signTime;
	}

	public String getOwnerKeyInfo() {
		return ownerKeyInfo;
	}
}
