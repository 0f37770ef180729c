/*
 * Splits a dotted field name into a list name, an element index and a field name. make returns
 * null for any name that does not fit, and the parts cannot be changed after construction.
 */
package com.melrinia.imp.core.utils;

/**
 * Имя поля списка вида LIST.&lt;индекс&gt;.FIELD.
 */
public class CompositeName {

    private final String listFieldName;
    private final int index;
    private final String fieldName;

    private CompositeName(String listFieldName, int index, String fieldName) {
        this.listFieldName = listFieldName;
        this.index = index;
        this.fieldName = fieldName;
    }

    /**
     * Для простого имени возвращает null. Имя списка может содержать точки, индексом считается
     * последняя числовая часть перед именем поля.
     */
    public static CompositeName make(String name) {
        if (name == null) {
            return null;
        }
        int last = name.lastIndexOf('.');
        // A name with no dot, or with its last dot at the start or end, has no field part; "A" and
        // "A." both give null.
        if (last <= 0 || last == name.length() - 1) {
            return null;
        }
        int prev = name.lastIndexOf('.', last - 1);
        // A second dot with text before it is needed; "A.B" and ".1.B" both give null.
        if (prev <= 0) {
            return null;
        }
        try {
            // The part between the last two dots has to parse as an int. "A.B.2.C" gives list
            // "A.B", index 2 and field "C"; "A.X.C" and "A..C" give null. A sign is accepted, so
            // "A.-1.C" gives index -1.
            int index = Integer.parseInt(name.substring(prev + 1, last));
            return new CompositeName(name.substring(0, prev), index, name.substring(last + 1));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    public String getListFieldName() {
        return listFieldName;
    }

    public int getIndex() {
        return index;
    }

    public String getFieldName() {
        return fieldName;
    }
}
