/*
 * Describes one import field by id, name, internal name, formatter kind, formatter rule, and
 * required and deprecated flags, and derives the field's length from the formatter and its rule.
 */
package com.melrinia.imp.core.content;

/**
 * Поля, связанные с форматированием.
 */
public class InfField {

    /**
     * Правило форматирования даты.
     */
    private static final String DATE_FORMATTER_RULE = ".";
    /**
     * Правило форматирования даты.
     */
    private static final String DATETIME_FORMATTER_RULE = ".ts";
    /**
     * Правило форматирования даты.
     */
    private static final String FULL_DATETIME_FORMATTER_RULE = ".fts";
    /**
     * Текстовый форматировщик.
     */
    private static final String TEXT_FORMATTER = "text";
    /**
     * Текстовый фиксированной длины форматировщик.
     */
    private static final String FIXED_TEXT_FORMATTER = "fixed-text";
    /**
     * Форматировщик номера.
     */
    private static final String NUMBER_FORMATTER = "number";
    /**
     * Форматировщик даты.
     */
    private static final String DATE_FORMATTER = "date";
    /**
     * Длина поля даты.
     */
    private static final int DATE_FIELD_LENGTH = 10;
    /**
     * Длина поля даты.
     */
    private static final int DATETIME_FIELD_LENGTH = 16;
    /**
     * Длина поля даты.
     */
    private static final int DATETIME_WITH_SECONDS_FIELD_LENGTH = 19;

    /**
     * Set once in the constructor; it is the only member without a setter.
     */
    private final int id;
    /**
     * Наименование поля.
     */
    private String name;
    /**
     * Тип форматирования.
     */
    private String formatter;
    /**
     * Правила форматирования.
     */
    private String formatterRule;
    /**
     * Обязательное поле?
     */
    private boolean required;
    /**
     * Внутреннее имя поля.
     */
    private String nativeName;
    /**
     * Устаревшее поле?
     */
    private boolean deprecated;
    
    /**
     * Конструктор с параметрами.
     *
     * @param id уникальный идентификатор поля
     */
    public InfField(int id) {
        this.id = id;
    }

    /**
     * @return длина поля
     */
    public int getFieldLength() {
        // For number fields the length is the text after the first ';', e.g. rule "2;15" gives 15.
        // With no ';', indexOf returns -1, so the whole rule is parsed. A non-numeric part throws
        // NumberFormatException, and a null rule throws NullPointerException.
        if (NUMBER_FORMATTER.equals(formatter)) {
            return Integer.parseInt(formatterRule.substring(formatterRule.indexOf(';') + 1));
        }
        if (DATE_FORMATTER.equals(formatter)) {
            // Only the three date rules are accepted, giving lengths 10, 16 and 19. Any other rule
            // throws IllegalArgumentException, and a null rule throws NullPointerException in the
            // switch.
            switch (formatterRule) {
                case DATE_FORMATTER_RULE:
                    return DATE_FIELD_LENGTH;
                case DATETIME_FORMATTER_RULE:
                    return DATETIME_FIELD_LENGTH;
                case FULL_DATETIME_FORMATTER_RULE:
                    return DATETIME_WITH_SECONDS_FIELD_LENGTH;
                default:
                    throw new IllegalArgumentException("Некорректный тип даты: " + formatterRule);
            }
        }
        if (TEXT_FORMATTER.equals(formatter) || FIXED_TEXT_FORMATTER.equals(formatter)) {
            // For both text formatters the length is the part before the first ';', or the whole
            // rule when there is none, e.g. "40;x" and "40" both give 40.
            int semicolonIndex;
            String lengthStr = (semicolonIndex = formatterRule.indexOf(';')) != -1 ?
                    formatterRule.substring(0, semicolonIndex) :
                    formatterRule;
            return Integer.parseInt(lengthStr);
        }
        // Any other formatter, including null, has length 0, and its rule is never read.
        return 0;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getFormatter() {
        return formatter;
    }

    public void setFormatter(String formatter) {
        this.formatter = formatter;
    }

    public String getFormatterRule() {
        return formatterRule;
    }

    public void setFormatterRule(String formatterRule) {
        this.formatterRule = formatterRule;
    }

    public boolean isRequired() {
        return required;
    }

    public void setRequired(boolean required) {
        this.required = required;
    }

    public String getNativeName() {
        return nativeName;
    }

    public void setNativeName(String nativeName) {
        this.nativeName = nativeName;
    }

    public boolean isDeprecated() {
        return deprecated;
    }

    public void setDeprecated(boolean deprecated) {
        this.deprecated = deprecated;
    }
}
