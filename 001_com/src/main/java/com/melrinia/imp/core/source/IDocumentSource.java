/*
 * Creates document templates from a type and parameters, loads documents that match a filter,
 * gives link ids, and exposes value transliteration.
 */
package com.melrinia.imp.core.source;

import com.melrinia.imp.core.document.DocumentFilter;
import com.melrinia.imp.core.document.ImportDocument;

import java.util.HashMap;
import java.util.List;

public interface IDocumentSource {

    ImportDocument createTemplate(String type, HashMap<String, String> params);

    List<ImportDocument> loadDocuments(DocumentFilter filter);

    String getDocLinkId(String type, long oid, String name);

    String transliterateByIcao9303(String value);
}
