/*
 * Printing constants: a read-only set of document type strings that is checked with contains.
 * Trying to change it at runtime throws UnsupportedOperationException.
 */
package com.melrinia.ibank.print;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;

/**
 * Константы печати документов.
 */
public final class ExportConstants {

    /**
     * Типы документов, печатные формы которых имеют место для третьей подписи.
     */
    public static final Collection<String> THIRD_SIGN_DOC_TYPES = Collections.unmodifiableSet(new HashSet<>(
            Arrays.asList("doc/payment", "doc/currency_payment", "doc/interbank_currency_payment")));

    private ExportConstants() {
    }
}
