/*
 * Forwards print and save requests from the page to a PrintBridgeService. The constructor passes
 * the application window to PrintEngine.newInstance and keeps neither the window nor anything
 * newInstance returns.
 */
package com.melrinia.pc_banking.engine.bridge;

import com.melrinia.pc_banking.PrintEngine;
import com.melrinia.sinker.services.impl.bridge.PrintBridgeService;

import javafx.stage.Window;

/**
 * Печать и сохранение документов; передает вызовы REST-сервису {@link PrintBridgeService}.
 * Диалоги печати принадлежат окну приложения.
 */
@Bridge(threadsCount = 1)
public class PrintBridge {

	private final PrintBridgeService service = new PrintBridgeService();

	public PrintBridge(Window window) {
		PrintEngine.newInstance(window);
	}

	@BridgeMethod
	public void print(String data) throws Exception {
		service.print(data);
	}

	@BridgeMethod
	public boolean hasPrinter() {
		return service.hasPrinter();
	}

	@BridgeMethod
	public void saveAsRtf(String data) throws Exception {
		service.saveAsRtf(data);
	}

	@BridgeMethod
	public void saveAsPdf(String data) throws Exception {
		service.saveAsPdf(data);
	}

	@BridgeMethod
	public void saveAsZip(String data) throws Exception {
		service.saveAsZip(data);
	}
}
