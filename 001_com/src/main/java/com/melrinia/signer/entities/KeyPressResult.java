/*
 * Immutable snapshot of keyboard entropy collection: the int code of the character to press next
 * and the count of presses accepted so far, both set once by the constructor.
 */
package com.melrinia.signer.entities;

/**
 * Ход сбора энтропии с клавиатуры: символ, который нужно нажать, и число принятых нажатий.
 * Создается библиотекой подписи.
 */
public class KeyPressResult {
    private final int requestedChar;
    private final int currentCharNum;

    public KeyPressResult(int requestedChar, int currentCharNum) {
        this.requestedChar = requestedChar;
        this.currentCharNum = currentCharNum;
    }

    public int getRequestedChar() {
        return requestedChar;
    }

    public int getCurrentCharNum() {
        return currentCharNum;
    }
}
