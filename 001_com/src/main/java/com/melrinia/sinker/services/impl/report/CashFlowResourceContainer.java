/*
 * Immutable pair holding one budget report's header and its item rows, as returned by a cash-flow
 * loader.
 */
package com.melrinia.sinker.services.impl.report;

import com.melrinia.sinker.web.protocol.Content;

import java.util.List;

/**
 * Заголовок и строки (статьи бюджета) отчета ДДС, платежного календаря или исполнения бюджета.
 */
public class CashFlowResourceContainer {
    private final Content header;
    private final List<Content> details;

    /**
     * Both references are stored as given; details is not copied.
     */
    public CashFlowResourceContainer(Content header, List<Content> details) {
        this.header = header;
        this.details = details;
    }

    public Content getHeader() {
        return header;
    }

    public List<Content> getDetails() {
        return details;
    }
}
