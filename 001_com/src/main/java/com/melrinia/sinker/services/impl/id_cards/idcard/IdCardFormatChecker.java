/*
 * Validates the raw strings of an identity document against the rules of one IdCardType and
 * reports each outcome as a Result instead of throwing. Every check follows the same order. A
 * blank value is judged by whether the field is required, a present value for a NOT_USED field is
 * rejected, and only then is the value matched against a pattern. Number, serial and subdivision
 * code are also refused when all zeros. Number and issuer report IS_EMPTY_FOR_ALL when blank
 * because their requirement does not come from the type, while type-specific requirements report
 * IS_EMPTY.
 */
package com.melrinia.sinker.services.impl.id_cards.idcard;

public class IdCardFormatChecker {

    private final IdCardType idCardType;

    public IdCardFormatChecker(IdCardType idCardType) {
        this.idCardType = idCardType;
    }

    /**
     * Treats whitespace-only input as blank, so "  " counts as missing rather than INVALID.
     */
    private static boolean isBlank(String string) {
        return (string == null) || (string.trim().isEmpty());
    }

    public Result checkNumber(String number) {
        if (isBlank(number)) {
            return Result.IS_EMPTY_FOR_ALL;
        }
        // The all-zero test rejects values the pattern would accept: for PASSPORT_RF, "000000"
        // matches \d{6} but returns INVALID. matches needs the whole string to fit, so "1234567"
        // fails \d{6}.
        if (areAllCharsZero(number) || !number.matches(idCardType.getNumberRegularExpression())) {
            return Result.INVALID;
        }
        return Result.OK;
    }

    public Result checkSerial(String serial) {
        IdCardRequiredStatus status = idCardType.getSerialRequiredStatus();
        if (isBlank(serial)) {
            if (status == IdCardRequiredStatus.REQUIRED) {
                return Result.IS_EMPTY;
            } else {
                return Result.OK;
            }
        }
        // This test must stay before the pattern lookup: types whose serial is NOT_USED throw from
        // getSerialRegularExpression, so a non-blank serial for them returns here instead.
        if (status == IdCardRequiredStatus.NOT_USED) {
            return Result.IS_NOT_EMPTY;
        }
        if (areAllCharsZero(serial) || !serial.matches(idCardType.getSerialRegularExpression())) {
            return Result.INVALID;
        }
        return Result.OK;
    }

    /**
     * isRussianCitizen only relaxes the blank case: a non-citizen may leave a required code empty,
     * but a code that is given is still validated.
     */
    public Result checkSubdivisionCode(String subdivisionCode, boolean isRussianCitizen) {
        IdCardRequiredStatus status = idCardType.getSubdivisionCodeRequiredStatus();
        if (isBlank(subdivisionCode)) {
            if (status == IdCardRequiredStatus.REQUIRED && isRussianCitizen) {
                return Result.IS_EMPTY;
            } else {
                return Result.OK;
            }
        }
        // Only PASSPORT_RF reports a status other than NOT_USED, and only it overrides
        // drySubdivisionCode and getSubdivisionCodeRegularExpression; every other type returns
        // here before reaching those throwing defaults.
        if (status == IdCardRequiredStatus.NOT_USED) {
            return Result.IS_NOT_EMPTY;
        }
        // The zero test runs on the code with dashes removed: "000-000" becomes "000000" and is
        // INVALID, while "123-456" passes both tests.
        if (areAllCharsZero(idCardType.drySubdivisionCode(subdivisionCode))
            || !subdivisionCode.matches(idCardType.getSubdivisionCodeRegularExpression())) {
            return Result.INVALID;
        }
        return Result.OK;
    }

    public Result checkOtherIdCardType(String other) {
        IdCardRequiredStatus status = idCardType.getOtherRequiredStatus();
        if (isBlank(other)) {
            if (status == IdCardRequiredStatus.REQUIRED) {
                return Result.IS_EMPTY;
            } else {
                return Result.OK;
            }
        }
        if (status == IdCardRequiredStatus.NOT_USED) {
            return Result.IS_NOT_EMPTY;
        }
        // No zero test here; the pattern is the same for every type, allows spaces and spans 1 to
        // 100 characters.
        if (!other.matches(IdCardType.getOtherRegularExpression())) {
            return Result.INVALID;
        }
        return Result.OK;
    }

    /**
     * required comes from the caller, not from the type.
     */
    public Result checkIssuer(String issuer, boolean required) {
        if (isBlank(issuer)) {
            if (required) {
                return Result.IS_EMPTY_FOR_ALL;
            } else {
                return Result.OK;
            }
        }
        if (!issuer.matches(IdCardType.getIssuerRegularExpression())) {
            return Result.INVALID;
        }
        return Result.OK;
    }

    /**
     * True only for one or more '0' characters; an empty string gives false, though every caller
     * rejects blanks first.
     */
    private boolean areAllCharsZero(String number) {
        return number.matches("^0+$");
    }

    /**
     * IS_EMPTY marks a blank field the type requires, IS_EMPTY_FOR_ALL a blank number or required
     * issuer whatever the type, and IS_NOT_EMPTY a value given for a field the type does not use.
     */
    public static enum Result {
        OK,
        IS_EMPTY,
        IS_EMPTY_FOR_ALL,
        INVALID, IS_NOT_EMPTY
    }
}
