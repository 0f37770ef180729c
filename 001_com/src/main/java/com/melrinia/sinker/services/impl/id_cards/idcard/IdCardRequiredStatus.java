/*
 * How a document type treats a field: it must be filled, may be filled, or must stay empty.
 */
package com.melrinia.sinker.services.impl.id_cards.idcard;

public enum IdCardRequiredStatus {
    REQUIRED,
    OPTIONAL,
    NOT_USED
}
