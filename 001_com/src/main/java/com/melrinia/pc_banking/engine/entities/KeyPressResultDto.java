/*
 * Copies the two int values of a signer KeyPressResult into an immutable object; the constructor
 * reads them once from a result that must be non-null.
 */
package com.melrinia.pc_banking.engine.entities;

import com.melrinia.signer.entities.KeyPressResult;

public class KeyPressResultDto {
    private final int requestedChar;
    private final int currentCharNum;

    public KeyPressResultDto(KeyPressResult keyPressResult) {
        this.requestedChar = keyPressResult.getRequestedChar();
        this.currentCharNum = keyPressResult.getCurrentCharNum();
    }

    public int getRequestedChar() {
        return requestedChar;
    }

    public int getCurrentCharNum() {
        return currentCharNum;
    }
}
