/*
 * Holds a list response of content rows for report printing. On conversion it builds a ReportPrint
 * from the stored report type and from the header and content iterator of the response it is
 * given.
 */
package com.melrinia.sinker.export;

import com.melrinia.ibank.print.PrintContainer;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.entity.ReportPrint;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.sinker.web.protocol.ListResponse;

/**
 * Контейнер для печати отчета клиент-банк различных типов
 * 
 */

public class ReportContainer extends PrintContainer<ListResponse<Content>, ReportPrint> {
	
	protected final String reportType;

	public ReportContainer(String reportType, ListResponse<Content> src) {
		super(src);
		this.reportType = reportType;
	}

	@Override
	public ReportPrint convert(IExportService export, ListResponse<Content> src) {
		return new ReportPrint(reportType, src.getHeader(), src.getContent().iterator());
	}
}
