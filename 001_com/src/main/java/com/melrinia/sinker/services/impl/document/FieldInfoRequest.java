/*
 * One requested column: id or name picks the field, and alias names the column. The id is a boxed
 * Integer, so it can stay null when only a name is given.
 */
package com.melrinia.sinker.services.impl.document;

/**
 * Запрошенная колонка списка: поле по номеру или по имени и имя колонки в ответе.
 */
public class FieldInfoRequest {
    private Integer id;
    private String name;
    private String alias;

    public Integer getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getAlias() {
        return alias;
    }
}
