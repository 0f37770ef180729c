package com.melrinia.sinker.services.impl.reference;

import com.melrinia.sinker.web.protocol.RequestParam;

import java.util.Arrays;
import java.util.Optional;

/**
 * Запрос к справочнику.
 */
public class ThesaurusRequest {

    /**
     * Массив кодов полей, которые необходимо вывести в результат.
     */
    private String[] fields;

    /**
     * Набор фильтров.
     */
    private String query;

    /**
     * Номер страницы.
     * Страница выводится обязательно с условием, что пагинация определена.
     */
    private Integer pageNumber;

    /**
     * Размер страницы.
     * Определяет кол-во записей на странице.
     * Если размер страницы не определен, то выводится все записи справочника.
     * Пагинация в этом случае не работает.
     */
    private Integer pageSize;

    /**
     * Массив полей для сортировки.
     */
    private String[] sortingFields;

    public ThesaurusRequest() {
    }

    public ThesaurusRequest(String[] fields, String query,
                          Integer pageNumber, Integer pageSize, String[] sortFields) {
        this.fields = fields;
        this.query = query;
        this.pageNumber = pageNumber;
        this.pageSize = pageSize;
        this.sortingFields = sortFields;
    }

    /**
     * Парсит параметры http запроса
     * @param requestParams параметры http запроса
     */
    public ThesaurusRequest(RequestParam requestParams) {
        // FIELDS and SORTING_FIELDS are ';'-separated lists. An absent key leaves the array null,
        // and split drops trailing empty items, so "a;b;" gives [a, b].
        if (requestParams.containsKey("FIELDS")) {
            this.fields = requestParams.getProperty("FIELDS").split(";");
        }

        this.query = requestParams.getProperty("QUERY");
        // An absent page number or size stays null. A non-numeric value makes Integer.valueOf
        // throw NumberFormatException out of this constructor.
        this.pageNumber = Optional.ofNullable(requestParams.getProperty("PAGE_NUMBER")).map(Integer::valueOf).orElse(null);
        this.pageSize = Optional.ofNullable(requestParams.getProperty("PAGE_SIZE")).map(Integer::valueOf).orElse(null);

        if (requestParams.containsKey("SORTING_FIELDS")) {
            this.sortingFields = requestParams.getProperty("SORTING_FIELDS").split(";");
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

    @Override
    public String toString() {
        return "ThesaurusRequest{" +
                "fields=" + Arrays.toString(fields) +
                ", query='" + query + '\'' +
                ", pageNumber=" + pageNumber +
                ", pageSize=" + pageSize +
                ", sortingFields=" + Arrays.toString(sortingFields) +
                '}';
    }
}
