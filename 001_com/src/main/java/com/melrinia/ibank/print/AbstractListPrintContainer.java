/*
 * Base for print containers that expand one element into a list. The default convertListElement
 * casts its input unchecked to OutputType, so a type mismatch surfaces only where the result is
 * used.
 */
package com.melrinia.ibank.print;

import com.melrinia.ibank.print.document.IExportService;

import java.util.List;

public abstract class AbstractListPrintContainer <InputType, OutputType, T extends IPrintListElement> extends PrintContainer<T, T> {

    public AbstractListPrintContainer(T element) {
        super(element);
    }

    protected abstract List<InputType> getListElements(IExportService exportService, T data);

    public OutputType convertListElement(InputType inputType) {
        return (OutputType) inputType;
    }
}
