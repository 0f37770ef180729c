/*
 * Holds the single print engine tied to the main window and turns print requests into PrintDoc
 * jobs on the FX thread. getPrintEngine returns null until newInstance has run.
 */
package com.melrinia.pc_banking;

import javafx.application.Platform;
import javafx.collections.ObservableSet;
import javafx.print.PageOrientation;
import javafx.print.Printer;
import javafx.stage.Window;

public class PrintEngine {

    private static PrintEngine printEngine;

    private Window window;

    private PrintEngine(Window window) { this.window = window; }

    public static void newInstance(Window window) {
        printEngine = new PrintEngine(window);
    }

    public static PrintEngine getPrintEngine() {
        return printEngine;
    }

    public void print(String url, boolean landscape) throws Exception {
        // Uses the default printer, otherwise the first installed one; with no printer at all it
        // throws on the caller's thread.
        Printer printer = Printer.getDefaultPrinter();
        if (printer == null) {
            ObservableSet<Printer> printers = Printer.getAllPrinters();
            if (printers.iterator().hasNext()) {
                printer = printers.iterator().next();
            }
        }

        if (printer == null) {
            throw new RuntimeException("Установленных принтеров не обнаружено");
        }

        final Printer currentPrinter = printer;
        // The dialog and the printing are queued, so print returns before the user picks options
        // or the page prints.
        Platform.runLater(() -> {
            PageOrientation orientation = landscape ? PageOrientation.LANDSCAPE : PageOrientation.PORTRAIT;
            PrintDoc printDoc = new PrintDoc(orientation, currentPrinter, window);
            printDoc.printDocument(url);
        });
    }
}
