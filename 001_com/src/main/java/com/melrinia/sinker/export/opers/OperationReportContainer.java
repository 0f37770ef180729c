/*
 * Wraps a list response of operation content as a report of type "doc/extract" and keeps the
 * output format and client id. convert uses these to build an OperationReportPrint from the
 * response header and an iterator over its content.
 */
package com.melrinia.sinker.export.opers;

import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.entity.ReportPrint;
import com.melrinia.ibank.print.operation.OperationReportPrint;
import com.melrinia.sinker.export.ReportContainer;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.sinker.web.protocol.ListResponse;

public class OperationReportContainer extends ReportContainer {
    private final String format;
    private final long clientId;

    public OperationReportContainer(ListResponse<Content> data, String format, long clientId) {
        super("doc/extract", data);
        this.format = format;
        this.clientId = clientId;
    }

    @Override
    public ReportPrint convert(IExportService exportService, ListResponse<Content> dataResponse) {
        return new OperationReportPrint(reportType, dataResponse.getHeader(), dataResponse.getContent().iterator(),
            format, clientId);
    }
}
