/*
 * Immutable validity span of a document type: a time unit code, an amount, and a message code
 * resolved to text on each getDescription call.
 */
package com.melrinia.sinker.services.impl.id_cards.idcard;

import com.melrinia.sinker.util.Messages;

public class IdCardValidityPeriod {

    private final int timeUnit;
    private final int amount;
    private final String descriptionCode;

    /**
     * Package-private, so only code in this package, such as IdCardType's constants, can create
     * periods.
     */
    IdCardValidityPeriod(int timeUnit, int amount, String descriptionCode) {
        this.timeUnit = timeUnit;
        this.amount = amount;
        this.descriptionCode = descriptionCode;
    }

    public String getDescription() {
        return Messages.get(descriptionCode);
    }

    public int getTimeUnit() {
        return timeUnit;
    }

    public int getAmount() {
        return amount;
    }
}
