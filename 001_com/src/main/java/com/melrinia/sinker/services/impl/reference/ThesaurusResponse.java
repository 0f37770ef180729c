/*
 * Immutable page of reference-book data: field headers, the rows of the requested page and the
 * total count of matching rows.
 */
package com.melrinia.sinker.services.impl.reference;

import java.util.List;
import java.util.Map;

/**
 * Ответ на запрос справочника: заголовки полей, записи запрошенной страницы и общее число
 * отобранных записей.
 */
public class ThesaurusResponse {
    /** имя поля - его описание, в порядке полей справочника */
    private final Map<String, String> header;
    /** записи: имя поля - значение */
    private final List<Map<String, String>> content;
    /** число записей, удовлетворяющих критерию, без учета страниц */
    private final int totalCount;

    /**
     * totalCount is independent of the page. For example, with 250 matching records and a page
     * size of 50, content holds 50 maps while totalCount is 250, which lets the page work out that
     * there are 5 pages.
     */
    public ThesaurusResponse(Map<String, String> header, List<Map<String, String>> content, int totalCount) {
        this.header = header;
        this.content = content;
        this.totalCount = totalCount;
    }

    public Map<String, String> getHeader() {
        return header;
    }

    public List<Map<String, String>> getContent() {
        return content;
    }

    public int getTotalCount() {
        return totalCount;
    }
}
