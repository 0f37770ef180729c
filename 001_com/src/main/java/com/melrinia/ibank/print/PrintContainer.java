/*
 * Supplies the inputs of one print run and the per-container policy used while filling. Printer
 * pulls inputs from the iterator and converts each one. By default conversion is an unchecked
 * cast, so unless a subclass overrides convert, the inputs must already be OutputType instances.
 * JasperFormBuilder asks the container for the copy count, the element index, whether a
 * virtualizer is needed and the file name getter. The defaults are one copy, no virtualizer and a
 * LinkedList for the collected prints.
 */
package com.melrinia.ibank.print;

import com.melrinia.ibank.print.document.IExportService;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.function.BiFunction;

import net.sf.jasperreports.engine.JasperPrint;

public class PrintContainer<InputType, OutputType extends IPrintElement> {

    private final Iterator<InputType> inputTypeIterator;
    private final BiFunction<OutputType, Locale, String> customFileNameGetter;
    private int currentIndex;
    /**
     * Set only by the list constructors; it stays 0 for an iterator, so checkBeforePrint then
     * checks a count of 0.
     */
    private int inputTypesCount;

    public PrintContainer(InputType inputType) {
        this(Collections.singletonList(inputType));
    }

    public PrintContainer(List<InputType> inputTypes) {
        this(inputTypes, null);
    }

    public PrintContainer(Iterator<InputType> inputTypeIterator) {
        this(inputTypeIterator, null);
    }

    public PrintContainer(
            List<InputType> inputTypes,
            BiFunction<OutputType, Locale, String> customFileNameGetter
    ) {
        this(inputTypes.iterator(), customFileNameGetter);
        // The count is captured now, while the iterator reads the list lazily as Printer advances
        // it.
        this.inputTypesCount = inputTypes.size();
    }

    public PrintContainer(
            Iterator<InputType> inputTypeIterator,
            BiFunction<OutputType, Locale, String> customFileNameGetter
    ) {
        this.inputTypeIterator = inputTypeIterator;
        this.customFileNameGetter = customFileNameGetter;
    }

    protected Iterator<InputType> getPrintIterator() {
        return inputTypeIterator;
    }

    @SuppressWarnings("unchecked")
    protected OutputType convert(IExportService exportService, InputType inputType) {
        return (OutputType) inputType;
    }

    protected int getCopyNum(IExportService printService) {
        return 1;
    }

    /**
     * Если вдруг ожидается, что размер будет не малым, то лучше использовать виртуазлайзер,
     * чтобы не порушить системе память.
     *
     * @see net.sf.jasperreports.engine.JRVirtualizer
     */
    protected boolean needVirtualizer() {
        return false;
    }

    /**
     * Printer uses only the first container's list, since the builder is created once.
     */
    protected List<JasperPrint> getPrintListImpl() {
        return new LinkedList<>();
    }

    public int getCurrentIndex(OutputType printElement) {
        // Ignores its argument and returns 0, 1, 2 and so on, one per call.
        return currentIndex++;
    }

    public BiFunction<OutputType, Locale, String> getCustomFileNameGetter() {
        return customFileNameGetter;
    }

    public void checkBeforePrint(IExportService printService) {
        // Defaults to 2000 when the property is unset. Example: 3 copies of 800 inputs checks 2400
        // against the limit.
        int countFromProperties = printService.getIntSystemProperty("documents.max_export_documents_count", 2000);
        Util.checkMaxExportDocumentsCount(getCopyNum(printService) * inputTypesCount, countFromProperties, printService.getLocale());
    }
}
