/*
 * Prints a URL by loading it into its own offscreen WebView and sending the page to a printer job
 * once loading succeeds.
 */
package com.melrinia.pc_banking;

import javafx.application.Platform;
import javafx.concurrent.Worker;
import javafx.print.PageOrientation;
import javafx.print.Paper;
import javafx.print.Printer;
import javafx.print.PrinterJob;
import javafx.scene.web.WebView;
import javafx.stage.Window;

public class PrintDoc {

    /**
     * This WebView is created with the object, so construction needs the FX thread; PrintEngine
     * builds instances inside Platform.runLater.
     */
    private WebView webView = new WebView();
    private PrinterJob job;
    private PageOrientation orientation;
    private Window window;

    public PrintDoc(PageOrientation orientation, Printer printer, Window window) {
        this.orientation = orientation;
        this.window = window;
        this.job = PrinterJob.createPrinterJob(printer);
    }

    public void printDocument(String url) {
        // Nothing happens when no job could be created or when the user cancels the dialog.
        if (job != null && job.showPrintDialog(window)) {
            // A4 with 15-point left and right margins and no top or bottom margin.
            job.getJobSettings().setPageLayout(job.getPrinter().createPageLayout(Paper.A4, orientation, 15, 15, 0 , 0));
            webView.setVisible(true);
            // The listener is attached before load so the SUCCEEDED state is not missed; any other
            // state does nothing.
            webView.getEngine().getLoadWorker().stateProperty().addListener((observable, oldValue, newValue) -> {
                Platform.runLater(() -> {
                    if (newValue != Worker.State.SUCCEEDED) {
                        return;
                    }
                    webView.getEngine().print(job);
                    job.endJob();
                });
            });
            webView.getEngine().load(url);
        }
    }
}
