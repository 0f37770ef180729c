package com.melrinia.imp.core.converter.format1c;

import com.melrinia.imp.core.document.ImportDocument;

/**
 * Переводит поля секции 1С в поля документа.
 */
interface IFieldsConverter {

    ImportDocument toBNF(ImportDocument document);
}
