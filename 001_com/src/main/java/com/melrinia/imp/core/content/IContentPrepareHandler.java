/*
 * Contract for preparing an import document's content, with the ImportResult of the run passed
 * alongside.
 */
package com.melrinia.imp.core.content;

import com.melrinia.imp.core.document.ImportDocument;
import com.melrinia.imp.core.objects.ImportResult;

public interface IContentPrepareHandler {

    void prepareContent(ImportDocument document, ImportResult result);
}
