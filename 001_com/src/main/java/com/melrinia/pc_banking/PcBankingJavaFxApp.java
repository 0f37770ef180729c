/*
 * JavaFX desktop client: a single WebView window that loads the page served at PcBankingServer's
 * host and port. start builds the window, restores its saved size and maximized state, and sends
 * popup windows to an outside browser. It also registers the WebView for zoom and printing, and
 * installs a close handler that saves the size back. The saved keys are read before the first show
 * and written on each close, so the next launch reopens at the last normal size. stop shuts the
 * server down once the JavaFX application exits.
 */
package com.melrinia.pc_banking;

import com.melrinia.pc_banking.engine.DesktopHelper;
import com.melrinia.pc_banking.engine.MessageDialog;
import com.melrinia.pc_banking.engine.PcBankingServer;
import com.melrinia.pc_banking.security.AppStore;
import com.melrinia.sinker.services.impl.bridge.ClientPropertiesHelper;
import com.melrinia.sinker.services.impl.bridge.WebViewHelper;

import java.io.IOException;
import java.io.InputStream;
import java.net.CookieHandler;
import java.net.URI;

import javafx.application.Application;
import javafx.beans.value.ObservableValue;
import javafx.collections.ObservableList;
import javafx.geometry.Rectangle2D;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.scene.web.PopupFeatures;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Screen;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import lombok.SneakyThrows;

public class PcBankingJavaFxApp extends Application {

    private static final String WEB_SCREEN_MAXIMIZED = "screenMaximized";
    private static final String WEB_SCREEN_WIDTH = "screenWidth";
    private static final String WEB_SCREEN_HEIGHT = "screenHeight";

    public static void main(String[] args) throws Exception {
        // Application.launch does not return until the application has exited, so callers block
        // for the life of the window.
        launch(args);
    }

    @Override
    public void init() throws Exception {
        super.init();
        System.setProperty("prism.text", "t2k"); // Подключаем t2k
    }

    @Override
    public void start(Stage primaryStage) {

        // The defaults are 70% of the primary screen's usable area; e.g. visual bounds of 1920 by
        // 1040 give a 1344 by 728 scene when no size is saved.
        Rectangle2D primaryScreenBounds = Screen.getPrimary().getVisualBounds();

        primaryStage.setTitle("Офлайн-Банк");
        // Назначаем иконку приложения
        ObservableList<Image> icons = primaryStage.getIcons();
        icons.addAll(getImage("ibank2_24.png"), getImage("ibank2_32.png"), getImage("ibank2_48.png"));

        final WebView webview = new WebView();

        // Получаем размеры окна, загружаем предыдущий размер
        WindowSize windowSize = getLastWindowSize(primaryScreenBounds.getWidth() * 0.7, primaryScreenBounds.getHeight() * 0.7, primaryStage);

        String uri = URI.create(PcBankingServer.getHost() + ":" + PcBankingServer.getPort()).toString();
        webview.getEngine().load(uri);

        // Each page request for a new window gets a fresh engine with no view, so the popup is not
        // shown in this window. Whenever that engine's location becomes a non-empty URL, the URL
        // is handed to DesktopHelper to open outside the app.
        webview.getEngine().setCreatePopupHandler((PopupFeatures config) -> {
            final WebEngine popupWebEngine = new WebEngine();
            popupWebEngine.locationProperty().addListener((ObservableValue<? extends String> v, String oldValue, String newValue) -> {
                if (!newValue.isEmpty()) {
                    try {
                        DesktopHelper.browse(URI.create(newValue), PcBankingServer.getConsole());
                    } catch (IOException ex) {
                        // Open failures are reported in a dialog and logged rather than thrown
                        // back into the web engine.
                        MessageDialog.showErr("Ошибка", ex.getMessage());
                        ex.printStackTrace();
                    }
                }
            });
            return popupWebEngine;
        });

        // Отключаем CookieHandler
        CookieHandler.setDefault(null);

        // The scene size is the content area, which matches what the close handler saves from
        // getScene.
        Scene scene = new Scene(webview, windowSize.width, windowSize.height);
        primaryStage.setScene(scene);

        // From here on, zoom requests made through WebViewHelper act on this WebView.
        WebViewHelper.getInstance().setWebViewZoomHelper(new WebViewJavaFxZoomHelper(webview));

        addClosingHandler(primaryStage);

        // This must follow setScene, because the scene has a window only once it is on the stage,
        // and print dialogs use that window as their owner.
        PrintEngine.newInstance(webview.getScene().getWindow());

        primaryStage.show();
    }

    @Override
    public void stop() throws Exception {
        super.stop();
        // JavaFX calls stop when the application exits, so the server is stopped only after the
        // window is gone.
        PcBankingServer.stop();
    }

    // Обработчик закрытия окна
    private void addClosingHandler(final Stage primaryStage) {
        ClientPropertiesHelper propertiesHelper = ClientPropertiesHelper.getInstance();
        primaryStage.setOnCloseRequest((WindowEvent event) -> {
            // The maximized flag is saved on every close, but width and height only when not
            // maximized, so the last normal size survives a maximized session.
            propertiesHelper.setClientProperty(WEB_SCREEN_MAXIMIZED, String.valueOf(primaryStage.isMaximized()), true);
            if (!primaryStage.isMaximized()) {
                propertiesHelper.setClientProperty(WEB_SCREEN_WIDTH, String.valueOf(primaryStage.getScene().getWidth()), true);
                propertiesHelper.setClientProperty(WEB_SCREEN_HEIGHT, String.valueOf(primaryStage.getScene().getHeight()), true);
            }
        });
    }

    //Получение размеров окна
    private WindowSize getLastWindowSize(double defaultWidth, double defaultHeight, Stage primaryStage) {

        ClientPropertiesHelper propertiesHelper = ClientPropertiesHelper.getInstance();
        // Each dimension is null when unsaved and falls back to its default independently.
        Double width = propertiesHelper.getDoubleProperty(WEB_SCREEN_WIDTH);
        Double height = propertiesHelper.getDoubleProperty(WEB_SCREEN_HEIGHT);
        // Boolean.parseBoolean yields false for a missing value, so a first launch opens
        // unmaximized; the flag takes effect when the stage is shown.
        primaryStage.setMaximized(Boolean.parseBoolean(propertiesHelper.getClientProperty(WEB_SCREEN_MAXIMIZED)));

        // Если размеры не сохранены - берем размеры по умолчанию
        WindowSize windowSize = new WindowSize(width != null ? width : defaultWidth, height != null ? height : defaultHeight);

        return windowSize;
    }

    @SneakyThrows
    private Image getImage(String fileName) {
        AppStore appStore = AppStore.currentAppStore();
        // The icon is read through the app store's file stream, which try-with-resources closes;
        // any failure becomes a RuntimeException naming the file, and that aborts start.
        try (InputStream inputStream = appStore.getWebAppFileSecStream(appStore.getAppFile("webapp/img/icons/" + fileName))) {
            return new Image(inputStream);
        } catch (Exception ex) {
            throw new RuntimeException("Ошибка при загрузке изображения из ресурсов: " + fileName, ex);
        }
    }


    /**
     * Immutable width and height pair returned by getLastWindowSize.
     */
    static class WindowSize {
        private final double width;
        private final double height;

        private WindowSize(double width, double height) {
            this.width = width;
            this.height = height;
        }
    }
}
