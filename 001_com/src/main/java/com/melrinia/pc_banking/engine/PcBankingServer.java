/*
 * Runs the offline application server as a process-wide singleton, which main creates with port
 * 8765. start exits if the local update check reports that a restart is needed; otherwise it
 * initialises the sinker subsystems and serves HTTP on the loopback address. Requests go through
 * one dispatcher, which builds PcBankingHttpHandler instances from a supplier, and they run on a
 * pool of seven threads. Once schedule is called, a daemon timer checks the dispatcher every
 * minute and calls stop when the dispatcher reports no use; stop ends the process whenever an
 * instance exists.
 */
package com.melrinia.pc_banking.engine;

import com.melrinia.pc_banking.security.AppStore;
import com.melrinia.sinker.Handler;
import com.melrinia.sinker.JsBridgeProxy;
import com.melrinia.sinker.Synchronizer;
import com.melrinia.sinker.thesaurus.RefInformator;
import com.melrinia.sinker.update.UpdateCenter;
import com.sun.net.httpserver.HttpContext;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.BindException;
import java.net.CookieHandler;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Supplier;

import javax.swing.JOptionPane;

public class PcBankingServer {
	
	/**
	 * Set only in main; until then the static getters return null.
	 */
	private static volatile PcBankingServer INSTANCE;

	private final String host;
	private final int initialPort;
	private final StandartConsole console = new StandartConsole();
	private final ExecutorService serverExecutor = Executors.newFixedThreadPool(7, new NamedThreadFactory("pc-banking-request-handler", Executors.defaultThreadFactory()));
	private final AppStore appStore = AppStore.currentAppStore();
	
	private HttpServer server;
	private int port;
	private final Timer idle = new Timer("OnIdle", true);
	private PcBankingHttpHandlerDispatcher dispatcher;

	private PcBankingServer(String host, int port) {
		this.host = host;
		this.initialPort = port;
	}

	public static synchronized void stop() {
		if(INSTANCE == null) return;
		// Waits one second before shutting down; an interrupt only shortens the wait.
		try { Thread.sleep(1000); } catch (InterruptedException e) {}
		try {
			Handler.down();
			INSTANCE.console.echo("Остановка сервера приложений");
			INSTANCE.server.stop(1);
			INSTANCE.serverExecutor.shutdownNow();
			INSTANCE.idle.cancel();
		} finally {
			// Runs even if a shutdown step throws, so the JVM exits in every case once an instance
			// exists.
			System.exit(0);
		}
	}
	
	public static String getHost() {
		return INSTANCE != null? INSTANCE.host: null;
	}
	
	public static Integer getPort() {
		// Gives 0 before bindServer has run and the chosen port afterwards.
		return INSTANCE != null? INSTANCE.port: null;
	}
	
	public static StandartConsole getConsole() {
		return INSTANCE != null? INSTANCE.console: null;
	}
	
	public static String getClientSideLaunchMode() {
		return Handler.getLaunchMode();
	}
	
	public static void schedule() {
		if(INSTANCE != null) {
			INSTANCE.startServerCheckingTask();
		}
	}

	void start() throws Exception {
		// When the local update check returns true, the server is never started: the user is told
		// to restart and the process exits.
		if(processLocalUpdate()) {
			showNeedRestartMessage();
			System.exit(0);
			return;
		}
		startupServer();
	}

	private boolean processLocalUpdate() throws Exception {
		console.echo("Проверка локального обновления");
		UpdateCenter update = new UpdateCenter();
		if(update.checkLocalUpdate(appStore)) {
			console.echo("Проверка локального обновления завершена. Требуется обновление и перезапуск программы");
			File updateLockFile = appStore.getAppFile("workspace/update.lock");
			// The result of the delete is ignored, and the always-on-top splash is hidden before
			// the restart dialog appears.
			updateLockFile.delete();
			PreloadScreen.hideScreen();
			return true;
		}
		console.echo("Проверка локального обновления завершена. Обновление не требуется");
		return false;
	}

	private void showNeedRestartMessage() {
		JOptionPane.showMessageDialog(PreloadScreen.getDialog(), "Обновление завершено. Для продолжения работы перезапустите программу.", "Обновление", JOptionPane.INFORMATION_MESSAGE);
	}
	
	private void startupServer() throws Exception {
		console.echo("Инициализация сервера-оффлайн. Начало");
		RefInformator.init();
		// The update converts stored records by their definitions: the web app's firmware serves
		// them until the page installs its own.
		JsBridgeProxy.setInstance(PcBankingJsBridge.fromWebApp(appStore));
		Synchronizer.update();
		Handler.init();
		server = HttpServer.create();
		// port is assigned here, before any handler is created, because each handler is built with
		// host and port.
		port = bindServer();
		// The {1,number,#} pattern prints the port without grouping, for example 8765 rather than
		// 8,765.
		console.echo("Параметры подключения {0}:{1,number,#}", host, port);
		Supplier<com.sun.net.httpserver.HttpHandler> handlerSupplier = () -> new PcBankingHttpHandler(host, port, appStore, console);
		dispatcher = new PcBankingHttpHandlerDispatcher(handlerSupplier);
		HttpContext ctx = server.createContext("/", dispatcher);
		ctx.setAuthenticator(new PcBankingPrincipal());
		server.setExecutor(serverExecutor);
		console.echo("СЕРВЕР запущен. Адрес точки подключения: {0}:{1,number,#}", host, port);
		server.start();
		console.echo("Инициализация сервера-оффлайн. Конец");
	}
	
	private void startServerCheckingTask() {
		idle.schedule(new TimerTask() {
			@Override
			public void run() {
				// dispatcher is assigned only in startupServer, so schedule must be called after
				// the server has started. The first check runs immediately, then every 60 000 ms.
				if(!dispatcher.usage()) {
					console.echo("Остановка сервера приложений. Нет активных запросов");
					stop();
				}
			}
		}, 0, 60 * 1000);
	}

	/**
	 * Tries ports upward from initialPort on the loopback address: if 8765 is busy, 8766 is tried
	 * next. Only BindException moves on; any other IOException aborts startup.
	 */
	private int bindServer() {
		int p;
		// перебираем порты начиная с initialPort, пока не найдётся свободный
		for(p = initialPort; p < 65535; p++) {
			try {
				server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), p), 0);
				break;
			} catch(BindException e) {
				continue;
			} catch (IOException e) {
				throw new RuntimeException(e);
			}
		}
		return p;
	}

	public static void main(String[] args) throws Exception {
		CookieHandler.setDefault(null);
		// The host string is not used for binding, which always targets the loopback address.
		INSTANCE = new PcBankingServer("http://localhost", 8765);
		INSTANCE.start();
	}
}
