/*
 * Chooses the print form and module for a persisted document before the inherited loader loads it.
 * The Jasper document descriptions are fetched once in the constructor and reused for every
 * document. setLoadParameters sets the inherited formName and moduleName fields.
 */
package com.melrinia.sinker.print.document;

import com.melrinia.ibank.print.ExporterType;
import com.melrinia.ibank.print.util.JasperDocumentInfo;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.export.ExportHelper;
import com.melrinia.sinker.export.ExportUtils;
import com.melrinia.sinker.print.OfflinePrintFormLoader;

import java.util.Map;

public class DocumentPrintFormLoader extends OfflinePrintFormLoader<PersistentDocument> {

	private final Map jasperDocs;

	DocumentPrintFormLoader(IVelnovioDao clientDao, ExportHelper exportHelper, ExporterType type) throws SinkerException {
		super(clientDao, type);
		this.jasperDocs = ExportHelper.getJasperDocs();
	}

	@Override
	protected void setLoadParameters(PersistentDocument data) {
		final String type = data.getType();
		// For a recall document, whose type is "doc/recall" in any letter case, the description is
		// looked up by the recalled document's type from RECALL_DOC_TYPE. The recall form is then
		// used instead of the regular form.
		final boolean docRecall = "doc/recall".equalsIgnoreCase(type);
		final JasperDocumentInfo info = docRecall
				? ExportUtils.getJasperInfo(data.getStringValue("RECALL_DOC_TYPE"), jasperDocs)
				: ExportUtils.getJasperInfo(type, jasperDocs);
		this.formName = docRecall ? info.getRecallFormName()
				: info.getFormName();
		// In both cases the module name is the entity name from the same description.
		this.moduleName = info.getEntityName();
	}

}
