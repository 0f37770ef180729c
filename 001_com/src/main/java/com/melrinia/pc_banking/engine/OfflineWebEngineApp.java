/*
 * Starts the local application server, then launches JavaFX with the nested Window class, which
 * shows the engine's WebView and opens the server's address. On exit, the engine is stopped before
 * the server.
 */
package com.melrinia.pc_banking.engine;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * Запуск встроенного движка {@link OfflineWebEngine}: локальный сервер приложений, затем окно
 * с WebView движка, в котором открывается страница этого сервера.
 */
public class OfflineWebEngineApp {

	// The main class itself must not extend Application: the java launcher then demands JavaFX as
	// modules, while the program has it on the class path.
	public static void main(String[] args) throws Exception {
		// The server must be started first: the page address is built from its host and port, and
		// launch blocks until the JavaFX application exits.
		PcBankingServer.main(args);
		Application.launch(Window.class, args);
	}

	public static class Window extends Application {

		private OfflineWebEngine engine;

		@Override
		public void start(Stage stage) {
			engine = new OfflineWebEngine(stage);
			stage.setTitle("Офлайн-Банк");
			// The view must be in a scene before the page loads: the engine needs its window.
			stage.setScene(new Scene(engine.getWebView(), 1024, 768));
			stage.show();
			engine.openUrl(PcBankingServer.getHost() + ":" + PcBankingServer.getPort());
		}

		@Override
		public void stop() {
			// Shutdown reverses startup order, so the engine goes down before the server it loads
			// from.
			engine.stop();
			PcBankingServer.stop();
		}
	}
}
