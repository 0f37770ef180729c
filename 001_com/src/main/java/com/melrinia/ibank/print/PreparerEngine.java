/*
 * Runs the configured preparers over one print element to fill a PreparerData. List elements go
 * only through the list preparers, which build one data map per list item plus report parameters.
 * All other elements go through every user preparer and through those bank preparers that accept
 * the element. Preparers run in list order, and a later preparer can overwrite keys that an
 * earlier one put into the same map.
 */
package com.melrinia.ibank.print;

import com.melrinia.ibank.print.document.IExportService;
import com.melrinia.ibank.print.document.PreparerData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class PreparerEngine {

    protected final List<? extends IUserInfoPreparer> userPreparers;
    private final List<? extends IBankInfoPreparer> bankPreparers;
    private final List<? extends IListPreparer> listPreparers;

    public PreparerEngine(List<? extends IUserInfoPreparer> userPreparers, List<? extends IBankInfoPreparer> bankPreparers, List<? extends IListPreparer> listPreparers) {
        this.userPreparers = userPreparers;
        this.bankPreparers = bankPreparers;
        this.listPreparers = listPreparers;
    }

    @SuppressWarnings("unchecked")
    public <InputType, OutputType extends IPrintElement> void preparePrintElement(IExportService printService,
                                                   OutputType printElement, PreparerData preparerData,
                                                   PrintContainer<InputType, OutputType> printContainer) throws Exception {
        if (printElement instanceof IPrintListElement) {
            IPrintListElement listPrintElement = (IPrintListElement) printElement;
            // A list element must arrive with an AbstractListPrintContainer, otherwise this cast
            // throws ClassCastException.
            AbstractListPrintContainer listPrintContainer = (AbstractListPrintContainer) printContainer;
            List<Map<String, Object>> elementDataList = new ArrayList<>();
            for (IListPreparer listPreparer : listPreparers) {
                // Fetched again for each preparer, so the container must return the same items in
                // the same order each time for maps to line up with items.
                List elements = listPrintContainer.getListElements(printService, listPrintElement);
                // A fresh map per preparer lets one preparer carry state across the items of this
                // list but not into the next preparer.
                Map<String, Object> sharedData = new HashMap<>();
                int index = 0;
                for (Object element : elements) {
                    // One map per element, shared by all list preparers, so the list grows by
                    // elements only.
                    if (index == elementDataList.size()) {
                        elementDataList.add(new HashMap<>());
                        // Each map is appended to preparerData once, when it is created. With 3
                        // items and 2 preparers, the first preparer creates 3 maps and the second
                        // reuses them.
                        preparerData.getListPrintElements().add(elementDataList.get(index));
                    }
                    Map<String, Object> elementData = elementDataList.get(index++);
                    listPreparer.prepareListElement(printService, listPrintContainer.convertListElement(element), elementData, sharedData);
                }
                // Runs after this preparer has handled every item, so it can use what it gathered
                // in sharedData.
                listPreparer.prepareReportParam(printService, listPrintElement, preparerData.getReportParameters());
            }
        } else {
            for (IUserInfoPreparer preparer : userPreparers) {
                preparer.prepareContent(printService, printElement, preparerData.getUserData());
            }

            for (IBankInfoPreparer preparer : bankPreparers) {
                if (preparer.isNeededToPrepare(printService, printElement)) {
                    preparer.prepareContent(printService, printElement, preparerData.getBankData());
                }
            }
        }
    }
}
