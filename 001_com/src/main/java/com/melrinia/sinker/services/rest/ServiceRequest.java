/*
 * Mutable holder for one HTTP call to a service: target URL, body, method name and query
 * parameters, filled through setters and read back through getters.
 */
package com.melrinia.sinker.services.rest;

import java.util.Collections;
import java.util.Map;

/**
 * HTTP-запрос к сервису.
 */
public class ServiceRequest {

    private String url;
    private String body;
    /**
     * Starts as an immutable empty map, and the setter swaps null for that same empty map, so
     * getQueryParams never returns null.
     */
    private Map<String, String> queryParams = Collections.emptyMap();
    private String httpMethod;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public Map<String, String> getQueryParams() {
        return queryParams;
    }

    public void setQueryParams(Map<String, String> queryParams) {
        this.queryParams = queryParams == null ? Collections.<String, String>emptyMap() : queryParams;
    }

    public String getHttpMethod() {
        return httpMethod;
    }

    public void setHttpMethod(String httpMethod) {
        this.httpMethod = httpMethod;
    }
}
