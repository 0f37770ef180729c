/*
 * Hosts the JavaFX web view that runs the offline banking page and prepares the page's JavaScript
 * environment. The constructor registers a load listener that runs a fixed startup sequence after
 * each page load succeeds: it re-injects the console, checks the JavaScript stack size, refreshes
 * reference data, injects the bridge objects into window and then calls startApplication(). Every
 * IExecution passed to injectObject is recorded so that stop() can shut it down, along with the
 * shared bridge executor and the transport system.
 */
package com.melrinia.pc_banking.engine;

import com.melrinia.pc_banking.JavaVersionChecker;
import com.melrinia.pc_banking.engine.bridge.BridgeCreator;
import com.melrinia.pc_banking.engine.bridge.ClientPropertiesBridge;
import com.melrinia.pc_banking.engine.bridge.CryptoHelperBridge;
import com.melrinia.pc_banking.engine.bridge.DialupTransportBridge;
import com.melrinia.pc_banking.engine.bridge.FileHelperBridge;
import com.melrinia.pc_banking.engine.bridge.JsOfflineBridge;
import com.melrinia.pc_banking.engine.bridge.PreloadScreenBridge;
import com.melrinia.pc_banking.engine.bridge.PrintBridge;
import com.melrinia.pc_banking.engine.bridge.ServiceTransportBridge;
import com.melrinia.pc_banking.engine.bridge.SinkerTransportBridge;
import com.melrinia.pc_banking.engine.bridge.StatisticBridge;
import com.melrinia.pc_banking.engine.bridge.SynchronizeTransportBridge;
import com.melrinia.pc_banking.engine.bridge.WebEngineJsCaller;
import com.melrinia.pc_banking.engine.bridge.WebViewBridge;
import com.melrinia.sinker.Handler;
import com.melrinia.sinker.JsBridgeProxy;
import com.melrinia.sinker.Synchronizer;
import com.melrinia.sinker.thesaurus.RefInformator;
import com.melrinia.sinker.transport.TransportSystem;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javafx.concurrent.Worker;
import javafx.scene.web.WebEngine;
import javafx.scene.web.WebView;
import javafx.stage.Stage;

import javax.swing.JOptionPane;

import netscape.javascript.JSObject;

public final class OfflineWebEngine {

    private final WebView webView = new WebView();
    private final WebEngine webEngine = webView.getEngine();
    private final JSObject window = (JSObject) webEngine.executeScript("window");
    /**
     * Holds each IExecution passed to injectObject, in call order, so that stop() can shut each
     * one down.
     */
    private final List<IExecution> executions = new ArrayList<>();

    private static final Locale DEFAULT_LOCALE = new Locale("ru", "RU");
    /**
     * One shared console object, injected under the name "console" before the first load and again
     * after each load.
     */
    private static final Console CONSOLE = new Console();

    public OfflineWebEngine(Stage stage) {
        // No page is loaded yet, so this goes into the initial window; the load listener injects
        // it again into each new page.
        injectObject("console", CONSOLE);

        webEngine.setOnError(event -> {
        });

        // Обработчик alert.
        webEngine.setOnAlert(event -> {
        });

        // Обработчик события загрузи страницы.
        webEngine.getLoadWorker().stateProperty().addListener(
                (observable, oldValue, newValue) -> {

                    // Only SUCCEEDED runs the startup sequence; the RUNNING, FAILED and CANCELLED
                    // states are ignored.
                    if (newValue == Worker.State.SUCCEEDED) {
                        // Each loaded page gets a new window object, which drops the console set before the load.
                        injectObject("console", CONSOLE);
                        // Any exception in the steps below hides the preload screen, shows an
                        // error dialog, logs the error and ends the process with status -1.
                        try {
                            JavaVersionChecker javaVersionChecker = new JavaVersionChecker();
                            // If the stack check fails, the process exits with status 0 before any
                            // reference data or bridges are set up.
                            if (!javaVersionChecker.checkAvailableJsStackSize(webEngine)) {
                                System.exit(0);
                                return;
                            }

                            // Переинициализация справочиков RefInformator.
                            RefInformator.init();

                            // Начитываем данные.
                            Synchronizer.update();

                            // Инициализация объектов и функций
                            initGlobals(stage);

                            // Инициализация обработчика.
                            Handler.init();

                            // После всей инициализации можно запускать приложение
                            webEngine.executeScript("startApplication()");
                        } catch (Exception e) {
                            PreloadScreen.hideScreen();
                            String message = "В ходе запуска программы возникла ошибка. " +
                                    "Обратитесь в службу технической поддержки банка.";
                            // The preload screen's dialog is the parent of the message box, and
                            // the screen was hidden just before it.
                            JOptionPane.showMessageDialog(PreloadScreen.getDialog(), message, "Офлайн-Банк", JOptionPane.ERROR_MESSAGE);
                            Handler.writeLog(message, e);
                            System.exit(-1);
                        }
                    }
                }
        );

        // Обработка Context Menu.
        webView.setOnContextMenuRequested(event -> ContextMenu.localize());

        // Changes the default locale for the whole JVM, not just this engine.
        Locale.setDefault(DEFAULT_LOCALE);

    }

    /**
     * Готовый объект WebView для размещения на форме.
     *
     * @return WebView
     */
    public final WebView getWebView() {
        return webView;
    }

    /**
     * Выполнить загрузку страницы.
     *
     * @param url URL страницы.
     */
    public final void openUrl(String url) {
        // Loading is asynchronous: this returns at once, and the startup sequence runs later from
        // the load listener.
        webView.getEngine().load(url);
    }

    /**
     * Вставить объект в JavaScript.
     *
     * @param objName Имя объекта.
     * @param o       Объект.
     */
    public final void injectObject(String objName, Object o) {
        // Each call records an IExecution again, so injecting the same object on every page load
        // adds a new entry each time.
        if (o instanceof IExecution) executions.add((IExecution) o);

        // The window of the page loaded now: the object read before a load is gone after it.
        ((JSObject) webEngine.executeScript("window")).setMember(objName, o);
    }

    /**
     * Остановка работы.
     */
    public final void stop() {
        // The bridge wrappers are shut down first, then BridgeCreator's shared pool and result
        // map, then the transport layer.
        executions.forEach(IExecution::shutdown);
        BridgeCreator.shutdown();
        TransportSystem.shutdown();
    }

    /**
     * Инициализация глобальных объектов и функций.
     *
     * @param stage Главное окно.
     */
    private void initGlobals(Stage stage) {
        // Set before the bridges are injected; the JavaScript caller is bound to this engine under
        // the given path.
        JsBridgeProxy.setInstance(new JsOfflineBridge(new WebEngineJsCaller("offline/bridge/jsBridge", webEngine)));

        // BridgeCreator.create throws IllegalArgumentException for an object that is neither an
        // IExecution nor annotated with Bridge; the load listener catches it and ends the process.
        injectObject("__SinkerTransportBridge__", BridgeCreator.create(new SinkerTransportBridge()));
        injectObject("__SynchronizeTransportBridge__", BridgeCreator.create(new SynchronizeTransportBridge()));
        injectObject("__ServiceTransportBridge__", BridgeCreator.create(new ServiceTransportBridge()));
        injectObject("__CryptoHelper__", BridgeCreator.create(new CryptoHelperBridge()));
        // Needs the WebView to already sit in a scene with a window; otherwise getScene() returns
        // null and the resulting exception stops startup.
        injectObject("__PrintBridge__", BridgeCreator.create(new PrintBridge(webView.getScene().getWindow())));
        injectObject("__FileHelperBridge__", BridgeCreator.create(new FileHelperBridge(stage)));
        injectObject("__StatisticBridge__", BridgeCreator.create(new StatisticBridge()));
        // Uses the shared ClientPropertiesBridge instance instead of creating a new one, as the
        // other bridges do.
        injectObject("__ClientPropertiesBridge__", BridgeCreator.create(ClientPropertiesBridge.getInstance()));
        injectObject("__DialupTransportBridge__", BridgeCreator.create(new DialupTransportBridge()));
        injectObject("__WebViewBridge__", BridgeCreator.create(new WebViewBridge(webView)));
        injectObject("__PreloadScreenBridge__", BridgeCreator.create(new PreloadScreenBridge(stage)));
    }
}
