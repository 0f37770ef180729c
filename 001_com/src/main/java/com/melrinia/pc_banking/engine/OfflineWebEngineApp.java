package com.melrinia.pc_banking.engine;

import javafx.application.Application;
import javafx.scene.Scene;
import javafx.stage.Stage;

/**
 * Запуск встроенного движка {@link OfflineWebEngine}: локальный сервер приложений, затем окно
 * с WebView движка, в котором открывается страница этого сервера.
 */
public class OfflineWebEngineApp extends Application {

	private OfflineWebEngine engine;

	public static void main(String[] args) throws Exception {
		PcBankingServer.main(args);
		launch(args);
	}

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
		engine.stop();
		PcBankingServer.stop();
	}
}
