/*
 * Opens the client in the system's default browser at the server's address, after switching zoom
 * handling to the browser variant.
 */
package com.melrinia.pc_banking;

import com.melrinia.pc_banking.engine.MessageDialog;
import com.melrinia.pc_banking.engine.PcBankingServer;
import com.melrinia.sinker.services.impl.bridge.WebViewBrowserZoomHelper;
import com.melrinia.sinker.services.impl.bridge.WebViewHelper;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;

public class PcBankingBrowserClientLauncher implements IPcBankingClientLauncher {

    @Override
    public void launchClient(String[] args) throws IOException {
        WebViewHelper.getInstance().setWebViewZoomHelper(new WebViewBrowserZoomHelper());
        String host = PcBankingServer.getHost();
        Integer port = PcBankingServer.getPort();
        try {
            Desktop.getDesktop().browse(URI.create(host + ":" + port));
        } catch (IOException ex) {
            System.out.println("Не установлен браузер или браузер не может быть запущен");
            MessageDialog.showErr("Ошибка", "Не установлен браузер или браузер не может быть запущен.\n" +
                    "Если браузер установлен, в адресной строке наберите:\n" + host + ":" + port +
                    "\nИначе, установите браузер и запустите приложение Оффлайн-Банк еще раз");
            // Rethrowing lets PcBankingApp offer the JavaFX mode after the user has seen the
            // address to type by hand.
            throw ex;
        }
    }
}
