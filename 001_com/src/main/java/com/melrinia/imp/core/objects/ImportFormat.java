package com.melrinia.imp.core.objects;

/**
 * Форматы файлов импорта (ключи профиля 1C_*, IBANK2_*, CSV_*, DBF_*).
 */
public enum ImportFormat {
    _1C("1C"),
    IBANK2("IBANK2"),
    CSV("CSV"),
    DBF("DBF");

    private final String code;

    ImportFormat(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * Регистр не учитывается, "1C" и "_1C" равнозначны.
     */
    public static ImportFormat getByString(String value) {
        if (value != null) {
            String trimmed = value.trim();
            for (ImportFormat format : values()) {
                if (format.code.equalsIgnoreCase(trimmed) || format.name().equalsIgnoreCase(trimmed)) {
                    return format;
                }
            }
        }
        throw new IllegalArgumentException("Неизвестный формат импорта: " + value);
    }
}
