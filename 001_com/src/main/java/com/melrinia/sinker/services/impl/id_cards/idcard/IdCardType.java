/*
 * Catalogue of identity document types, each carrying display names and the per-field rules that
 * IdCardFormatChecker applies. The enum body supplies defaults: generic character-class patterns,
 * serial OPTIONAL, subdivision code and other-type text NOT_USED, no validity, age or start date,
 * and not deprecated. Each constant overrides only what differs. Some getters for fields a type
 * does not use throw instead of returning, so callers must check the matching required status
 * first and skip the getter when it is NOT_USED. Types are found by their Russian display name
 * through valueByName.
 */
package com.melrinia.sinker.services.impl.id_cards.idcard;

import java.util.Optional;

public enum IdCardType {

    /**
     * The only type that uses a subdivision code, so the only one whose subdivision pattern and
     * drySubdivisionCode calls succeed; the code has the form ddd-ddd, and its dry form drops the
     * dash.
     */
    PASSPORT_RF("Паспорт гражданина РФ", "Russian Passport") {
        @Override
        public final String getNumberRegularExpression() {
            return "\\d{6}";
        }

        @Override
        public final IdCardRequiredStatus getSerialRequiredStatus() {
            return IdCardRequiredStatus.REQUIRED;
        }

        @Override
        public final String getSerialRegularExpression() {
            return "\\d{4}";
        }

        @Override
        public final String getSubdivisionCodeRegularExpression() {
            return "\\d{3}-\\d{3}";
        }

        @Override
        public final Optional<IdCardStartUseDate> getStartUseDate() {
            return Optional.of(new IdCardStartUseDate(1997, 9));
        }

        @Override
        public final Optional<Integer> getMinAge() {
            return Optional.of(14);
        }

        @Override
        public final String drySubdivisionCode(String subdivisionCode) {
            return subdivisionCode.replaceAll("-", "");
        }

        @Override
        public final IdCardRequiredStatus getSubdivisionCodeRequiredStatus() {
            return IdCardRequiredStatus.REQUIRED;
        }
    },
    /**
     * Seven-digit number and two-digit serial, both required, plus a fixed validity period.
     */
    FOREIGN_PASSPORT_RF("Загранпаспорт гражданина РФ", "Russian international passport") {
        @Override
        public final String getNumberRegularExpression() {
            return "\\d{7}";
        }

        @Override
        public final IdCardRequiredStatus getSerialRequiredStatus() {
            return IdCardRequiredStatus.REQUIRED;
        }

        @Override
        public final String getSerialRegularExpression() {
            return "\\d{2}";
        }

        @Override
        public final Optional<IdCardValidityPeriod> getValidity() {
            // Arguments are timeUnit, amount and description code; across the constants here,
            // codes ending in YEARS pair with timeUnit 1 and codes ending in MONTHS with timeUnit
            // 2.
            return Optional.of(new IdCardValidityPeriod(1, 10, "10YEARS"));
        }
    },
    /**
     * Keeps every default rule and is only marked deprecated, so the generic patterns still
     * validate it.
     */
    SEAMAN_PASSPORT("Паспорт моряка", "Seaman passport") {
        @Override
        public final boolean isDeprecated() {
            return true;
        }
    },
    /**
     * Serial is exactly two Cyrillic letters in either case, with ё and Ё listed separately
     * because they fall outside the а-я and А-Я ranges.
     */
    OFFICER("Удостоверение личности военнослужащего РФ", "Russian military identity card") {
        @Override
        public final String getNumberRegularExpression() {
            return "\\d{7}";
        }

        @Override
        public final IdCardRequiredStatus getSerialRequiredStatus() {
            return IdCardRequiredStatus.REQUIRED;
        }

        @Override
        public final String getSerialRegularExpression() {
            return "[а-яА-ЯёЁ]{2}";
        }

        @Override
        public final Optional<IdCardStartUseDate> getStartUseDate() {
            return Optional.of(new IdCardStartUseDate(1920, 0));
        }

        @Override
        public final Optional<Integer> getMinAge() {
            return Optional.of(18);
        }
    },
    /**
     * Same rules as OFFICER, repeated rather than shared.
     */
    MILITARY("Военный билет", "Russian military record book") {
        @Override
        public final String getNumberRegularExpression() {
            return "\\d{7}";
        }

        @Override
        public final IdCardRequiredStatus getSerialRequiredStatus() {
            return IdCardRequiredStatus.REQUIRED;
        }

        @Override
        public final String getSerialRegularExpression() {
            return "[а-яА-ЯёЁ]{2}";
        }

        @Override
        public final Optional<IdCardStartUseDate> getStartUseDate() {
            return Optional.of(new IdCardStartUseDate(1920, 0));
        }

        @Override
        public final Optional<Integer> getMinAge() {
            return Optional.of(18);
        }
    },
    /**
     * Serial is NOT_USED and its pattern getter throws IllegalArgumentException; the number falls
     * back to the generic 1 to 20 character pattern.
     */
    TEMPORARY_IDENTITY_CARD_OF_RUSSIAN_FEDERATION("Временное удостоверение личности гражданина РФ", "Russian temporary identity card") {
        @Override
        public final String getSerialRegularExpression() {
            throw new IllegalArgumentException("Для временного удостоверения личности гражданина РФ серия не используется");
        }

        @Override
        public final IdCardRequiredStatus getSerialRequiredStatus() {
            return IdCardRequiredStatus.NOT_USED;
        }

        @Override
        public final Optional<IdCardValidityPeriod> getValidity() {
            return Optional.of(new IdCardValidityPeriod(2, 2, "2MONTHS"));
        }

        @Override
        public final Optional<Integer> getMinAge() {
            return Optional.of(14);
        }
    },
    /**
     * The only type whose free-text other field is REQUIRED; every other type leaves it NOT_USED,
     * so text given there for them yields IS_NOT_EMPTY.
     */
    OTHER("Другой", "Other type") {
        @Override
        public final IdCardRequiredStatus getOtherRequiredStatus() {
            return IdCardRequiredStatus.REQUIRED;
        }
    },
    /**
     * No body: every rule is the enum default, so the serial is optional and both number and
     * serial use the generic patterns.
     */
    FOREIGN_PASSPORT("Паспорт иностранного гражданина", "Passport excluding Russian"),
    /**
     * Serial becomes REQUIRED but keeps the generic 1 to 15 character pattern.
     */
    BIRTH_CERTIFICATE("Свидетельство о рождении", "Birth certificate") {
        @Override
        public final IdCardRequiredStatus getSerialRequiredStatus() {
            return IdCardRequiredStatus.REQUIRED;
        }
    },
    /**
     * Minimum age here is 1, unlike the 14 or 18 of the other types that set one.
     */
    RESIDENCE("Вид на жительство в РФ", "Residence permit in Russia") {
        @Override
        public final String getNumberRegularExpression() {
            return "\\d{7}";
        }

        @Override
        public final IdCardRequiredStatus getSerialRequiredStatus() {
            return IdCardRequiredStatus.REQUIRED;
        }

        @Override
        public final String getSerialRegularExpression() {
            return "\\d{2}";
        }

        @Override
        public final Optional<IdCardStartUseDate> getStartUseDate() {
            return Optional.of(new IdCardStartUseDate(1991, 0));
        }

        @Override
        public final Optional<Integer> getMinAge() {
            return Optional.of(1);
        }
    },
    /**
     * As with the temporary identity card, the serial is NOT_USED and its pattern getter throws.
     */
    TEMPORARY_RESIDENCE("Разрешение на временное проживание в РФ", "Temporary residence permit in Russia") {
        @Override
        public final String getSerialRegularExpression() {
            throw new IllegalArgumentException("Для разрешения на временное проживание в РФ серия не используется");
        }

        @Override
        public final IdCardRequiredStatus getSerialRequiredStatus() {
            return IdCardRequiredStatus.NOT_USED;
        }

        @Override
        public final Optional<IdCardValidityPeriod> getValidity() {
            return Optional.of(new IdCardValidityPeriod(1, 3, "3YEARS"));
        }
    },
    /**
     * REFUGEE and REFUGEE_STATEMENT share number, serial and age rules and differ only in
     * validity.
     */
    REFUGEE("Удостоверение беженца", "Refugee identity card in Russia") {
        @Override
        public final String getNumberRegularExpression() {
            return "\\d{7}";
        }

        @Override
        public final IdCardRequiredStatus getSerialRequiredStatus() {
            return IdCardRequiredStatus.REQUIRED;
        }

        @Override
        public final String getSerialRegularExpression() {
            return "\\d{2}";
        }

        @Override
        public final Optional<IdCardValidityPeriod> getValidity() {
            return Optional.of(new IdCardValidityPeriod(1, 4, "4YEARS"));
        }

        @Override
        public final Optional<Integer> getMinAge() {
            return Optional.of(18);
        }
    },
    REFUGEE_STATEMENT("Свидетельство о рассмотрении ходатайства о признании беженцем на территории РФ по существу", "Temporary refugee identity card in Russia") {
        @Override
        public final String getNumberRegularExpression() {
            return "\\d{7}";
        }

        @Override
        public final IdCardRequiredStatus getSerialRequiredStatus() {
            return IdCardRequiredStatus.REQUIRED;
        }

        @Override
        public final String getSerialRegularExpression() {
            return "\\d{2}";
        }

        @Override
        public final Optional<IdCardValidityPeriod> getValidity() {
            return Optional.of(new IdCardValidityPeriod(2, 6, "6MONTHS"));
        }

        @Override
        public final Optional<Integer> getMinAge() {
            return Optional.of(18);
        }
    },
    /**
     * Deprecated with default rules, like SEAMAN_PASSPORT.
     */
    FOREIGN_RESIDENCE("Вид на жительство в другой стране", "Temporary residence permit in other country") {
        @Override
        public final boolean isDeprecated() {
            return true;
        }
    };

    /**
     * Body of a character class, not a full pattern: it is wrapped in brackets with a length bound
     * below. It admits brackets, №, ASCII punctuation, Cyrillic letters and \w, which in Java's
     * default mode means ASCII letters, digits and underscore. ",-." is parsed as a range that
     * covers exactly those three characters, so reordering it can change the class.
     */
    private static final String BASE_REGULAR_EXPRESSION = "\\[\\]№!\"#$%&'()*+,-./:<=>?@^_`{|}\\\\~;а-яёА-ЯЁ\\w";
    /**
     * Same set plus \s, so only other-type text and issuer may contain whitespace.
     */
    private static final String BASE_REGULAR_EXPRESSION_WITH_SPACE = "\\[\\]№!\"#$%&'()*+,-./:<=>?@^_`{|}\\\\~;а-яёА-ЯЁ\\w\\s";
    /**
     * Each pattern bounds length: number 1 to 20, serial 1 to 15, other 1 to 100, issuer 1 to 255
     * characters; matches needs the whole value to fit, so a 21-character number fails.
     */
    private static final String NUMBER_REGULAR_EXPRESSION = "[" + BASE_REGULAR_EXPRESSION + "]{1,20}";
    private static final String SERIAL_REGULAR_EXPRESSION = "[" + BASE_REGULAR_EXPRESSION + "]{1,15}";
    private static final String OTHER_REGULAR_EXPRESSION = "[" + BASE_REGULAR_EXPRESSION_WITH_SPACE + "]{1,100}";
    private static final String ISSUER_REGULAR_EXPRESSION = "[" + BASE_REGULAR_EXPRESSION_WITH_SPACE + "]{1,255}";

    private final String name;
    private final String enName;

    IdCardType(String name, String enName) {
        this.name = name;
        this.enName = enName;
    }

    public String getNumberRegularExpression() {
        return NUMBER_REGULAR_EXPRESSION;
    }

    /**
     * Serial is OPTIONAL unless overridden: a blank serial passes, and a serial that is given is
     * still pattern-checked.
     */
    public IdCardRequiredStatus getSerialRequiredStatus() {
        return IdCardRequiredStatus.OPTIONAL;
    }

    public String getSerialRegularExpression() {
        return SERIAL_REGULAR_EXPRESSION;
    }

    /**
     * Default throws IllegalArgumentException and only PASSPORT_RF overrides it, so callers must
     * check getSubdivisionCodeRequiredStatus first.
     */
    public String getSubdivisionCodeRegularExpression() {
        throw new IllegalArgumentException("Код подразделения не используется");
    }

    public Optional<IdCardValidityPeriod> getValidity() {
        return Optional.empty();
    }

    public Optional<Integer> getMinAge() {
        return Optional.empty();
    }

    public Optional<IdCardStartUseDate> getStartUseDate() {
        return Optional.empty();
    }

    public boolean isDeprecated() {
        return false;
    }

    /**
     * Default throws UnsupportedOperationException; only PASSPORT_RF overrides it, stripping
     * dashes.
     */
    public String drySubdivisionCode(String subdivisionCode) {
        throw new UnsupportedOperationException("Метод не поддерживатеся");
    }

    public IdCardRequiredStatus getOtherRequiredStatus() {
        return IdCardRequiredStatus.NOT_USED;
    }

    public IdCardRequiredStatus getSubdivisionCodeRequiredStatus() {
        return IdCardRequiredStatus.NOT_USED;
    }

    /**
     * Static because the other-type and issuer patterns are the same for every type.
     */
    public static String getOtherRegularExpression() {
        return OTHER_REGULAR_EXPRESSION;
    }

    public static String getIssuerRegularExpression() {
        return ISSUER_REGULAR_EXPRESSION;
    }

    /**
     * Linear scan comparing against the Russian display name, exact and case-sensitive, so neither
     * constant names nor enName match. Unknown or null input returns null rather than throwing, so
     * callers must handle null.
     */
    public static IdCardType valueByName(String name) {
        for (IdCardType type : IdCardType.values()) {
            if (type.getName().equals(name)) {
                return type;
            }
        }
        return null;
    }

    public String getName() {
        return name;
    }

    public String getEnName() {
        return enName;
    }
}
