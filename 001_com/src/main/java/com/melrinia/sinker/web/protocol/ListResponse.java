/*
 * Holds a table-style reply made of a header map and a list of rows. The type is preset to list,
 * so a plain new instance is already a list answer.
 */
package com.melrinia.sinker.web.protocol;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Табличный ответ: заголовок и строки.
 */
public class ListResponse<T> {

    private ResponseType responseType = ResponseType.list;
    private Map<String, String> header = new HashMap<>();
    private List<T> content = new ArrayList<>();

    public ListResponse() {
    }

    public ResponseType getResponseType() {
        return responseType;
    }

    public void setResponseType(ResponseType responseType) {
        this.responseType = responseType;
    }

    public Map<String, String> getHeader() {
        return header;
    }

    /**
     * Accepts a raw Map and keeps that same map, not a copy; its entry types are not checked here.
     */
    @SuppressWarnings("unchecked")
    public void setHeader(Map header) {
        this.header = header;
    }

    public List<T> getContent() {
        return content;
    }

    public void setContent(List<T> content) {
        this.content = content;
    }
}
