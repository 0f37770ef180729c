/*
 * Wraps a report's header fields and an iterator of topic rows as a printable element. Its form id
 * is the report name without a leading doc/, and createJrDataSource passes header, topics and the
 * prepared map to a ReportDataSource.
 */
package com.melrinia.ibank.print.entity;

import com.melrinia.ibank.print.IPrintElement;
import com.melrinia.ibank.print.datasource.ReportDataSource;
import com.melrinia.ibank.print.document.PreparerData;

import java.util.Iterator;
import java.util.Map;

import net.sf.jasperreports.engine.JRDataSource;

public class ReportPrint implements IPrintElement {
	protected final String reportType;
	protected final Map<String, String> header;
	/**
	 * Every call to createJrDataSource gets this same iterator object, so rows it has already
	 * returned are not returned again.
	 */
	private final Iterator<? extends Map<String, ?>> topics;

	public ReportPrint(String reportName, Map<String,String> header,
					   Iterator<? extends Map<String, ?>> topics) {
		// For example, doc/statement becomes statement; a name without the prefix is kept
		// unchanged.
		this.reportType = reportName.startsWith("doc/") ? reportName.substring(4) : reportName;
		this.header = header;
		this.topics = topics;
	}

	@Override
	public JRDataSource createJrDataSource(PreparerData params) {
		return new ReportDataSource(header, topics, params.getPreparedMap());
	}

	@Override
	public String getFormId() {
		return reportType;
	}

	public Map<String, String> getHeader() {
		return header;
	}

	public Iterator<? extends Map<String, ?>> getTopics() {
		return topics;
	}
}
