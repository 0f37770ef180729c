/*
 * Each format carries an external name used for lookup and messages, the file extension and the
 * MIME type of the result. The machine formats all use text/plain, and _1C and IBANK2 share the
 * "txt" extension. valueOfName turns a requested string into a constant.
 */
package com.melrinia.ibank.print;

/**
 * Формат экспорта, запрошенный интерфейсом: печатные форматы JasperReports и машинные форматы
 * выгрузки операций.
 */
public enum ExporterType {
    HTML("HTML", "html", "text/html"),
    PDF("PDF", "pdf", "application/pdf"),
    XLSX("XLSX", "xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"),
    RTF("RTF", "rtf", "application/rtf"),
    DOCX("DOCX", "docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document"),
    CSV("CSV", "csv", "text/csv"),
    /**
     * The external name is "1C" because an identifier cannot start with a digit. Lookup accepts
     * both "1C" and "_1C".
     */
    _1C("1C", "txt", "text/plain"),
    IBANK2("IBANK2", "txt", "text/plain"),
    STF("STF", "stf", "text/plain"),
    MULTICASH("MULTICASH", "sta", "text/plain");

    /**
     * This field hides nothing from Enum.name(). The field holds the external name and name() the
     * constant name, and valueOfName compares with both.
     */
    private final String name;
    private final String fileExtension;
    private final String mimeType;

    ExporterType(String name, String fileExtension, String mimeType) {
        this.name = name;
        this.fileExtension = fileExtension;
        this.mimeType = mimeType;
    }

    public String getName() {
        return name;
    }

    public String getFileExtension() {
        return fileExtension;
    }

    public String getMimeType() {
        return mimeType;
    }

    /**
     * Ищет формат по его имени ("1C", "pdf") или по имени константы, без учета регистра.
     *
     * @throws IllegalArgumentException если формат неизвестен
     */
    public static ExporterType valueOfName(String name) {
        for (ExporterType type : values()) {
            // "pdf" matches PDF through the field, "1c" matches _1C through the field and "_1c"
            // through name(). A null name matches nothing and ends in the exception below.
            if (type.name.equalsIgnoreCase(name) || type.name().equalsIgnoreCase(name)) {
                return type;
            }
        }
        throw new IllegalArgumentException("Неизвестный формат экспорта: " + name);
    }
}
