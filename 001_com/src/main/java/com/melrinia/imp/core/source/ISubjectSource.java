/*
 * Builds short text descriptions of an imported document or reference record, given its document
 * type, for import results.
 */
package com.melrinia.imp.core.source;

import com.melrinia.imp.core.document.ImportDocument;

/**
 * Краткие описания документов и записей справочников для результатов импорта.
 */
public interface ISubjectSource {

    String makeShortDocInfo(String docType, ImportDocument document);

    String makeShortRefInfo(String docType, ImportDocument document);
}
