/*
 * Prints any thesaurus as a list. The constructor captures the thesaurus type, filter values and
 * sort fields. convert fetches the matching rows and stores them in the element, and
 * getListElements returns those stored rows without querying again.
 */
package com.melrinia.ibank.print.thesaurus;

import com.melrinia.ibank.print.AbstractListPrintContainer;
import com.melrinia.ibank.print.document.IExportService;

import java.util.List;
import java.util.Map;

/**
 * Контейнер печатной формы тезауруса
 *
 */
public class ThesaurusPrintContainer extends AbstractListPrintContainer<Map<String, String>, Map<String, String>, ThesaurusPrintElement> {

    public ThesaurusPrintContainer(String thesaurusType, Map<String, String> fieldValues, String[] sortFields) {
        super(new ThesaurusPrintElement(thesaurusType, fieldValues, sortFields));
    }

    @Override
    protected ThesaurusPrintElement convert(IExportService exportService, ThesaurusPrintElement printElement) {
        printElement.setContent(exportService.getThesaurusContent(printElement.getFormId(), printElement.getFieldValues(), printElement.getSortFields()));
        return printElement;
    }

    @Override
    public List<Map<String, String>> getListElements(IExportService exportService, ThesaurusPrintElement printElement) {
        // Returns null if convert has not yet run on this element, because content starts unset.
        return printElement.getContent();
    }
}
