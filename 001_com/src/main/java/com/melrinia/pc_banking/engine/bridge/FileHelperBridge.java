/*
 * Page-facing file operations that forward to a FileHelperBridgeService, passing multi-argument
 * calls as string maps keyed by parameter name. Methods that open a file or folder dialog pass
 * their result through afterDialog. afterDialog schedules the application stage to be raised and
 * returns the result unchanged. Operations without a dialog, such as unZip, findFiles or moveFile,
 * return straight from the service.
 */
package com.melrinia.pc_banking.engine.bridge;

import com.melrinia.sinker.services.impl.bridge.FileHelperBridgeService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.stage.Stage;

/**
 * Файловые операции страницы; передает вызовы REST-сервису {@link FileHelperBridgeService}.
 * Диалоги выбора файлов сервис показывает поверх окна заставки, поэтому после диалога окно
 * приложения снова выводится на передний план.
 */
@Bridge(threadsCount = 1)
public class FileHelperBridge {

	private final FileHelperBridgeService service = new FileHelperBridgeService();
	/**
	 * The window raised after each dialog, as given to the constructor.
	 */
	private final Stage stage;

	public FileHelperBridge(Stage stage) {
		this.stage = stage;
	}

	@BridgeMethod
	public List<Map<String, String>> chooseFiles(String title) throws Exception {
		// If the service throws, afterDialog is skipped, so the window is raised only when a
		// dialog call returns normally.
		return afterDialog(service.chooseFiles(title));
	}

	@BridgeMethod
	public Map<String, String> chooseFile(String title) throws Exception {
		return afterDialog(service.chooseFile(title));
	}

	@BridgeMethod
	public Map<String, String> saveFile(String title, String filename) throws Exception {
		Map<String, String> params = new HashMap<>();
		params.put("title", title);
		params.put("filename", filename);
		return afterDialog(service.saveFile(params));
	}

	@BridgeMethod
	public String chooseDirectory(String title, String rootFolder) throws Exception {
		Map<String, String> params = new HashMap<>();
		params.put("title", title);
		params.put("rootFolder", rootFolder);
		return afterDialog(service.chooseDirectory(params));
	}

	@BridgeMethod
	public void unZip(String path, String base64) throws Exception {
		Map<String, String> params = new HashMap<>();
		params.put("path", path);
		params.put("base64", base64);
		service.unZip(params);
	}

	@BridgeMethod
	public List<Map<String, String>> findFiles(String findPathStr, boolean withFolders) throws Exception {
		Map<String, String> params = new HashMap<>();
		params.put("findPathStr", findPathStr);
		// The flag is sent as "true" or "false" text, like every value in these maps.
		params.put("withFolders", String.valueOf(withFolders));
		return service.findFiles(params);
	}

	/**
	 * @param entries JSON-массив имен файлов каталога path
	 */
	@BridgeMethod
	public void deleteFiles(String path, String entries) throws Exception {
		Map<String, String> params = new HashMap<>();
		params.put("path", path);
		// The JSON array text is passed on unparsed; the service reads it.
		params.put("entries", entries);
		service.deleteFiles(params);
	}

	@BridgeMethod
	public void moveFile(String pathFrom, String pathTo) throws Exception {
		Map<String, String> params = new HashMap<>();
		params.put("pathFrom", pathFrom);
		params.put("pathTo", pathTo);
		service.moveFile(params);
	}

	@BridgeMethod
	public void openFile(String filePath) throws Exception {
		service.openFile(filePath);
	}

	@BridgeMethod
	public boolean isFileExists(String path) {
		return service.isFileExists(path);
	}

	private <T> T afterDialog(T result) {
		// Bridge methods may run off the JavaFX thread, so the stage call is queued with runLater.
		// The result returns before the stage is actually raised.
		Platform.runLater(stage::toFront);
		return result;
	}
}
