/*
 * Result of a found payment request: its ID, its INCOMING_PAYMENT_REQUEST_ABS_DOC_ID value and the
 * id of a linked acceptance application, which is null when none is linked. findPaymentRequest
 * returns null instead of this object when no payment request is found.
 */
package com.melrinia.sinker.services.impl.document.model;

public class PaymentRequestFindResponse {
    private final String incomingPaymentRequestId;
    private final String incomingPaymentRequestAbsDocId;
    private final String linkId;

    public PaymentRequestFindResponse(String incomingPaymentRequestId, String incomingPaymentRequestAbsDocId, String linkId) {
        this.incomingPaymentRequestId = incomingPaymentRequestId;
        this.incomingPaymentRequestAbsDocId = incomingPaymentRequestAbsDocId;
        this.linkId = linkId;
    }

    public String getIncomingPaymentRequestId() {
        return incomingPaymentRequestId;
    }

    public String getIncomingPaymentRequestAbsDocId() {
        return incomingPaymentRequestAbsDocId;
    }

    public String getLinkId() {
        return linkId;
    }
}
