/*
 * Lets the page show either splash variant and hide it; hiding also shows the application stage
 * and brings it to the front.
 */
package com.melrinia.pc_banking.engine.bridge;

import com.melrinia.pc_banking.engine.PreloadScreen;

import javafx.stage.Stage;

/**
 * Окно заставки (PreloadScreen) для страницы.
 */
@Bridge(threadsCount = 1)
public class PreloadScreenBridge {

	private final Stage stage;

	public PreloadScreenBridge(Stage stage) {
		this.stage = stage;
	}

	@BridgeMethod
	public void showScreen() {
		PreloadScreen.showScreen();
	}

	@BridgeMethod
	public void showTransparentScreen() {
		PreloadScreen.showTransparentScreen();
	}

	/**
	 * Скрывает заставку и выводит окно приложения на передний план.
	 */
	@BridgeMethod(platformThread = true)
	public void hideScreen() {
		PreloadScreen.hideScreen();
		// show comes before toFront so that a hidden stage is visible before it is raised.
		stage.show();
		stage.toFront();
	}
}
