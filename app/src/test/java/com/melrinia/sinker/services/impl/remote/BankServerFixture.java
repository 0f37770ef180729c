/*
 * Runs bankserver.BankServer in-process once per JVM and gives the remote integration tests
 * helpers to drive it and the client. start() creates a temp state folder and launches the serve
 * command on two OS-chosen ports. It then points ConnectionSettings at the server's
 * connection.properties and re-initialises the client transport. Every other helper either calls
 * start() or reads the state field it sets, so start() must run first. Commands and data edits all
 * act on that one state folder, and sync() runs a synchronisation through RemoteIT.call.
 */
package com.melrinia.sinker.services.impl.remote;

import com.melrinia.pc_banking.engine.TestServer;
import com.melrinia.sinker.transport.ConnectionSettings;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonParser;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Starts the bank-server stand-in once on free ports with a temp state folder and points the client at it. */
public final class BankServerFixture {

    /**
     * The shared state folder; null until start() completes, and read directly by other test
     * classes.
     */
    static File state;

    private BankServerFixture() {
    }

    public static synchronized File start() throws Exception {
        // The folder is assigned only after every step succeeds, so a failed startup leaves state
        // null and the next call starts over.
        if (state == null) {
            File dir = Files.createTempDirectory("bank-server-it").toFile();
            bankserver.BankServer.main(new String[]{"serve", "--state", dir.getPath(),
                    "--ibtp-port", String.valueOf(freePort()), "--https-port", String.valueOf(freePort())});
            // The property is set before the transport is re-initialised, so the reinit picks up
            // the server's settings file.
            System.setProperty(ConnectionSettings.SETTINGS_FILE_PROPERTY, new File(dir, "connection.properties").getPath());
            TestServer.service("/sinkerTransportBridge/reInitTransportSystem", "");
            state = dir;
        }
        return state;
    }

    /** A copy of the stand-in's connection.properties with the transport switched to its HTTPS endpoint. */
    public static File httpsSettings() throws Exception {
        java.util.Properties settings = new java.util.Properties();
        try (java.io.InputStream in = new java.io.FileInputStream(new File(start(), "connection.properties"))) {
            settings.load(in);
        }
        // Only this key changes; the host and other settings stay as the server wrote them. Each
        // call writes into a new temp folder.
        settings.setProperty("USE_HTTPS_ENDPOINT", "true");
        File https = new File(Files.createTempDirectory("https-it").toFile(), "connection.properties");
        try (java.io.OutputStream out = new java.io.FileOutputStream(https)) {
            settings.store(out, null);
        }
        return https;
    }

    /** The stand-in's add-records with the records (JSON, single quotes allowed) written to a file, as a user puts them in. */
    public static void addRecords(String kind, String clientId, String records) throws Exception {
        File file = File.createTempFile(kind, ".json");
        // Gson parses leniently, so single-quoted input is re-serialised as strict JSON before the
        // server reads the file.
        Files.writeString(file.toPath(), JsonParser.parseString(records).toString(), StandardCharsets.UTF_8);
        bankserver.BankServer.main(new String[] {"add-records", kind, clientId, file.getPath(), "--state", state.getPath()});
    }

    /** A command of the stand-in (add-account, add-operation, set, ...) on its state folder, as a user runs it. */
    public static void command(String... args) throws Exception {
        // Appends --state and the folder after the caller's arguments: (set, a, b) becomes (set,
        // a, b, --state, folder).
        String[] all = java.util.Arrays.copyOf(args, args.length + 2);
        all[args.length] = "--state";
        all[args.length + 1] = start().getPath();
        bankserver.BankServer.main(all);
    }

    /** A row added to a reference book of the stand-in (refs/NAME.json), as a user edits the file. */
    public static void addRef(String name, String... fields) throws Exception {
        java.nio.file.Path file = start().toPath().resolve("refs/" + name + ".json");
        // An existing book is extended; a missing one starts as an empty array.
        com.google.gson.JsonArray rows = Files.isRegularFile(file) ? JsonParser.parseString(Files.readString(file)).getAsJsonArray()
                : new com.google.gson.JsonArray();
        com.google.gson.JsonObject row = new com.google.gson.JsonObject();
        // fields alternates name and value; an odd count throws ArrayIndexOutOfBoundsException on
        // the last name.
        for (int i = 0; i < fields.length; i += 2) {
            row.addProperty(fields[i], fields[i + 1]);
        }
        rows.add(row);
        Files.writeString(file, rows.toString());
    }

    /** SYNCHRONIZER as the page runs it; the steps' messages. */
    public static String sync() throws Exception {
        String r = RemoteIT.call("/synchronizeTransportBridge/doRequest", "{\"uid\":\"SYNCHRONIZER\",\"param\":{}}");
        // Fails the calling test if any step reports a message of type error.
        assertTrue(!r.contains("\"type\":\"error\""), r);
        return r;
    }

    private static int freePort() throws Exception {
        // Port 0 lets the OS pick a free port, and the socket is closed before the number is
        // returned so the server can bind it.
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }
}
