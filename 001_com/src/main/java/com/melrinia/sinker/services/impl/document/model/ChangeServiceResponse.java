/*
 * One document's outcome from changeServices; errorMessage is set only for ERROR results.
 */
package com.melrinia.sinker.services.impl.document.model;

public class ChangeServiceResponse {
    private final long docId;
    private final Result result;
    private final String errorMessage;

    public ChangeServiceResponse(long docId, Result result, String errorMessage) {
        this.docId = docId;
        this.result = result;
        this.errorMessage = errorMessage;
    }

    public long getDocId() {
        return docId;
    }

    public Result getResult() {
        return result;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * SUCCESS means changed and saved, RETAIN means nothing differed, and ERROR means a wrong
     * status or a failed save.
     */
    public enum Result {SUCCESS, RETAIN, ERROR}
}
