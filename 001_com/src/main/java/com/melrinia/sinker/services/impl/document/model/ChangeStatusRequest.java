/*
 * Carries a requested status code and a motive. The status is a primitive int, so it reads 0 when
 * not provided.
 */
package com.melrinia.sinker.services.impl.document.model;

/**
 * Запрос смены состояния документа: код нового состояния и причина.
 */
public class ChangeStatusRequest {
    private int status;
    private String motive;

    public int getStatus() {
        return status;
    }

    public String getMotive() {
        return motive;
    }
}
