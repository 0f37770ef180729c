/*
 * Print container over persistent documents that turns each one into an InfExportDocumentImpl
 * built from the content meta for its type. Unlike DocumentContentHelper.prepareContent, convert
 * runs no preparers and does not use the export service argument.
 */
package com.melrinia.sinker.print.document;

import com.melrinia.ibank.print.PrintContainer;
import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.data.InfExportDocument;
import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.content.ContentMeta;
import com.melrinia.sinker.core.PersistentDocument;
import com.melrinia.sinker.export.data.InfExportDocumentImpl;

import java.util.List;

public class DocumentPrintContainer extends PrintContainer<PersistentDocument, InfExportDocument> {

    public DocumentPrintContainer(List<PersistentDocument> persistentDocuments){
        super(persistentDocuments);
    }

    @Override
    public InfExportDocument convert(IExportService exportService, PersistentDocument persistentDocument) {
        ContentMeta meta = ContentConverter.getDocDef(persistentDocument.getType());

        return new InfExportDocumentImpl(meta, persistentDocument);
    }
}
