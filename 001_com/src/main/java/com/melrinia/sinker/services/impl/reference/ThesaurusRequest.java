/*
 * Carries the parameters of a reference list query: fields to return, a search query, page number
 * and size, sort fields and an alias map. It can be built empty, where null members mean no
 * restriction, from explicit values, or from a RequestParam whose semicolon-separated strings are
 * split into arrays. The RequestParam form never sets the mapping. Consumers read it through the
 * getters and hasAliasMap.
 */
package com.melrinia.sinker.services.impl.reference;

import com.melrinia.sinker.web.protocol.RequestParam;

import java.util.Arrays;
import java.util.Map;
import java.util.Optional;

/**
 * Параметры запроса справочника
 */
public class ThesaurusRequest {
    /** поля, значение которых необходимо получить */
    private String[] fields;
    /** критерий поиска, по которому необходимо отобрать записи справочника */
    private String query;
    /** номер возвращаемой страницы */
    private Integer pageNumber;
    /** количество записей в одной странице */
    private Integer pageSize;
    /** поля, по которым отсортирован список записей */
    private String[] sortingFields;
    /** Карта замены "псевдонимов". */
    private Map<String, String> mapping;

    /**
     * Leaves every member null; ReferenceService's plain list endpoint relies on this to request
     * the whole reference.
     */
    public ThesaurusRequest() {
    }

    public ThesaurusRequest(String[] fields, String query, Integer pageNumber, Integer pageSize,
                            String[] sortingFields, Map<String, String> mapping) {
        this.fields = fields;
        this.query = query;
        this.pageNumber = pageNumber;
        this.pageSize = pageSize;
        this.sortingFields = sortingFields;
        this.mapping = mapping;
    }

    /**
     * Absent keys leave members null. For example FIELDS "a;b;" splits into [a, b], since split
     * drops trailing empty strings. A non-numeric page value makes Integer.valueOf throw
     * NumberFormatException.
     */
    public ThesaurusRequest(RequestParam requestParam) {
        if (requestParam.containsKey("FIELDS")) {
            fields = requestParam.getProperty("FIELDS").split(";");
        }
        query = requestParam.getProperty("QUERY");
        pageNumber = Optional.ofNullable(requestParam.getProperty("PAGE_NUMBER"))
                .map(Integer::valueOf).orElse(null);
        pageSize = Optional.ofNullable(requestParam.getProperty("PAGE_SIZE"))
                .map(Integer::valueOf).orElse(null);
        if (requestParam.containsKey("SORTING_FIELDS")) {
            sortingFields = requestParam.getProperty("SORTING_FIELDS").split(";");
        }
    }

    public String[] getFields() {
        return fields;
    }

    public String getQuery() {
        return query;
    }

    public Integer getPageNumber() {
        return pageNumber;
    }

    public Integer getPageSize() {
        return pageSize;
    }

    public String[] getSortingFields() {
        return sortingFields;
    }

    public Map<String, String> getMapping() {
        return mapping;
    }

    /**
     * A null map and an empty map both count as having no aliases.
     */
    public boolean hasAliasMap() {
        return (mapping != null && !mapping.isEmpty());
    }

    @Override
    public String toString() {
        // Arrays.toString prints null arrays as "null", so an empty request still formats without
        // error.
        return "ThesaurusRequest{" +
                "fields=" + Arrays.toString(fields) +
                ", query='" + query + '\'' +
                ", pageNumber=" + pageNumber +
                ", pageSize=" + pageSize +
                ", sortingFields=" + Arrays.toString(sortingFields)+ ", mapping=" + mapping +
                '}';
    }
}
