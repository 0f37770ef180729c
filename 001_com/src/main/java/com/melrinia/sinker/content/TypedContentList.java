/*
 * Wraps the records of a list field. The list passed in is kept as is, not copied, and getList
 * returns that same list, so changes made through either side show in both.
 */
package com.melrinia.sinker.content;

import java.util.ArrayList;
import java.util.List;

/**
 * Записи спискового поля документа.
 */
public class TypedContentList {

    private final List<TypedContent> list;

    public TypedContentList() {
        this(new ArrayList<TypedContent>());
    }

    public TypedContentList(List<TypedContent> list) {
        this.list = list;
    }

    public List<TypedContent> getList() {
        return list;
    }
}
