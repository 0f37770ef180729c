package com.melrinia.sinker.services.impl.remote;

import com.melrinia.pc_banking.engine.TestServer;
import com.melrinia.sinker.transport.ConnectionSettings;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

/** Starts the bank-server stand-in once on free ports with a temp state folder and points the client at it. */
public final class BankServerFixture {

    static File state;

    private BankServerFixture() {
    }

    public static synchronized File start() throws Exception {
        if (state == null) {
            File dir = Files.createTempDirectory("bank-server-it").toFile();
            bankserver.BankServer.main(new String[]{"serve", "--state", dir.getPath(),
                    "--ibtp-port", String.valueOf(freePort()), "--https-port", String.valueOf(freePort())});
            System.setProperty(ConnectionSettings.SETTINGS_FILE_PROPERTY, new File(dir, "connection.properties").getPath());
            TestServer.service("/sinkerTransportBridge/reInitTransportSystem", "");
            state = dir;
        }
        return state;
    }

    private static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
