/*
 * Translates the labels of whatever JavaFX context menu is currently showing into Russian, after
 * WebView has opened it. The public localize schedules the work on the JavaFX thread and scans all
 * windows for a showing ContextMenu. It then walks that menu's items recursively through nested
 * submenus. Each label found in the static LABELS table is replaced.
 */
package com.melrinia.pc_banking.engine;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuItem;
import javafx.stage.Window;

/**
 * Русские надписи контекстного меню WebView. Меню строит WebKit с английскими надписями (набор
 * строк по умолчанию), поэтому пункты показанного меню переименовываются.
 */
public final class ContextMenu {

	/**
	 * Keys must match the English menu text exactly, including case. An item whose text is absent,
	 * such as one already renamed, keeps its label, so running the rename twice changes nothing
	 * more.
	 */
	private static final Map<String, String> LABELS = new HashMap<>();

	static {
		LABELS.put("Copy", "Копировать");
		LABELS.put("Cut", "Вырезать");
		LABELS.put("Paste", "Вставить");
		LABELS.put("Copy Link to Clipboard", "Копировать ссылку");
		LABELS.put("Copy Image to Clipboard", "Копировать изображение");
		LABELS.put("Open Link", "Открыть ссылку");
		LABELS.put("Open Link in New Window", "Открыть ссылку в новом окне");
		LABELS.put("Open Image in New Window", "Открыть изображение в новом окне");
		LABELS.put("Open Frame in New Window", "Открыть фрейм в новом окне");
		LABELS.put("Save Image As", "Сохранить изображение как");
		LABELS.put("Download Linked File", "Загрузить файл по ссылке");
		LABELS.put("Reload page", "Обновить страницу");
		LABELS.put("Stop loading", "Остановить загрузку");
		LABELS.put("Go Back", "Назад");
		LABELS.put("Go Forward", "Вперед");
		LABELS.put("Search the Web", "Искать в Интернете");
	}

	private ContextMenu() {
	}

	/**
	 * Вызывается обработчиком запроса контекстного меню; переименование выполняется после того,
	 * как WebView показал меню.
	 */
	public static void localize() {
		// runLater puts the window scan and the setText calls on the JavaFX thread, where scene
		// graph changes belong. It also lets them run after the current event, once the menu is
		// shown.
		Platform.runLater(() -> {
			for (Window window : Window.getWindows()) {
				// The fully qualified name is needed because this class is itself named
				// ContextMenu.
				if (window instanceof javafx.scene.control.ContextMenu && window.isShowing()) {
					localize(((javafx.scene.control.ContextMenu) window).getItems());
				}
			}
		});
	}

	private static void localize(List<MenuItem> items) {
		for (MenuItem item : items) {
			String label = LABELS.get(item.getText());
			if (label != null) {
				item.setText(label);
			}
			// Recursion reaches submenu items; the Menu's own label was already handled by the
			// lookup above.
			if (item instanceof Menu) {
				localize(((Menu) item).getItems());
			}
		}
	}
}
