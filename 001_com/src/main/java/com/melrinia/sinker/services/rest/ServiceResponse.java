/*
 * Immutable wrapper for a single result object, fixed at construction; the data may be null.
 */
package com.melrinia.sinker.services.rest;

/**
 * Обертка результата метода сервиса или бриджа, передается странице в виде JSON.
 */
public class ServiceResponse {

    private final Object data;

    public ServiceResponse(Object data) {
        this.data = data;
    }

    public Object getData() {
        return data;
    }
}
