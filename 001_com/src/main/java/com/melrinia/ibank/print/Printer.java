/*
 * Drives a print run. Each container passed to addPrintContainer is checked against the export
 * limit, and each of its inputs is converted, prepared by the engines from getPreparersEngines and
 * filled into a shared builder. print then exports everything collected and clears it. The builder
 * is created on the first addPrintContainer, takes that container's list implementation and serves
 * every later container. The order is one or more addPrintContainer calls, then print; calling
 * print first fails because the builder is still null.
 */
package com.melrinia.ibank.print;

import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.PreparerData;
import com.melrinia.ibank.print.document.PreparerEngines;
import com.melrinia.ibank.print.util.AbstractJasperFormContainer;

import java.util.Iterator;

public abstract class Printer {

    private final IExportService printService;
    private final AbstractJasperFormContainer jasperFormContainer;
    private final OutputFormat outputFormat;
    private JasperFormBuilder jasperFormBuilder;

    public Printer(IExportService printService, AbstractJasperFormContainer jasperFormContainer, OutputFormat outputFormat) {
        this.printService = printService;
        this.jasperFormContainer = jasperFormContainer;
        this.outputFormat = outputFormat;
    }

    @SuppressWarnings("unchecked")
    public <InputType, OutputType extends IPrintElement> void addPrintContainer(PrintContainer<InputType, OutputType> printContainer) {
        try {
            printContainer.checkBeforePrint(printService);
            if (jasperFormBuilder == null)
                jasperFormBuilder = new JasperFormBuilder(printService, jasperFormContainer, printContainer.getPrintListImpl(), outputFormat);

            Iterator<InputType> inputTypeIterator = printContainer.getPrintIterator();
            while (inputTypeIterator.hasNext()) {
                InputType inputType = inputTypeIterator.next();
                OutputType printElement = printContainer.convert(printService, inputType);

                // Fetched anew for each element, so an implementation may return a fresh engine
                // set every time.
                PreparerEngines preparerEngines = getPreparersEngines();
                PreparerData preparerData = preparerEngines.fillDocument(printService, printElement, printContainer);

                jasperFormBuilder.buildJasperForm(printElement, preparerData, printContainer);
            }

            // Reached only when every element succeeds; after an exception the builder's offset is
            // not advanced.
            jasperFormBuilder.finishContainer();
        } catch (PrintException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException("Ошибка при печати", e);
        }
    }

    public abstract PreparerEngines getPreparersEngines();

    public void print() {
        outputFormat.export(jasperFormBuilder.getItems());
        // The builder's list is emptied after export, but the builder itself stays set for later
        // containers.
        jasperFormBuilder.cleanup();
    }

}
