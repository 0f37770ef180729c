/*
 * Holds the document content fields that findPaymentRequest wraps into a Content object for the
 * search, and marks them NotEmpty for request validation.
 */
package com.melrinia.sinker.services.impl.document.model;

import com.melrinia.sinker.services.rest.validation.NotEmpty;

import java.util.Map;

public class PaymentRequestFindRequest {
    @NotEmpty(message = "Отсутствует контент документа")
    private Map<String, String> content;

    public Map<String, String> getContent() {
        return content;
    }
}
