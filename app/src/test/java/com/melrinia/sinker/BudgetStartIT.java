/*
 * Checks that a fresh server process converts budget items stored in the older 17-field layout to
 * 18 fields when it starts. The test copies the install folder, rewrites the items in the copied
 * client database to 17 fields through budgetItems, starts PcBankingServer as a child process
 * there and waits for the address it prints to its log. It then binds a tab, mounts the client,
 * asks for a budget report and kills the process. Finally it reads the items back and expects 18
 * fields with the section id at index 14.
 */
package com.melrinia.sinker;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import __.DatabaseAdminFactory;
import __.pw;

import com.google.gson.Gson;
import com.melrinia.pc_banking.engine.PcBankingServer;
import com.melrinia.sinker.core.BudgetItemInfo;
import com.melrinia.sinker.dao.DaoFactory;
import com.melrinia.sinker.dao.IVelnovioDao;

import java.io.File;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

/**
 * A client database holding budget items of the older 17-field format at the start of the program: the
 * update at start converts them to the 18 fields of the budget_item definition before the page has
 * installed any firmware. A fresh server in a copy of the install folder, as the program starts.
 */
class BudgetStartIT {

    private static final HttpClient CLIENT = HttpClient.newHttpClient();
    /**
     * Offline-RID counter of this test instance; the first request gets 1 and binds the child
     * server to start-tab.
     */
    private long rid;

    @Test
    void startsAndMountsWithBudgetItems() throws Exception {
        // Mounted and unmounted first so that the fixture client's database is in db/ before the
        // copy below.
        ReportsClientDb.mount();
        ReportsClientDb.unmount();
        // next to the install folder of the tests (target/), so the build's clean removes it
        Path root = Files.createTempDirectory(Path.of("").toAbsolutePath().getParent(), "budget-start");
        // Relative paths resolve against the test's working directory, the install folder.
        for (String dir : new String[] {"resources", "workspace"})
            copy(Path.of(dir), root.resolve(dir));
        Files.createDirectories(root.resolve("db"));
        // Only these two databases are copied into the new db folder.
        for (String db : new String[] {"iBank.odb", ReportsClientDb.CLIENT + ".odb"})
            Files.copy(Path.of("db", db), root.resolve("db").resolve(db));
        // the items as an older version stored them: 17 fields, one more before the section id
        Path clientDb = root.resolve("db").resolve(ReportsClientDb.CLIENT + ".odb");
        // The rewrite returns the items it changed; the fixture has three.
        assertEquals(3, budgetItems(clientDb, true).size());

        File log = root.resolve("server.log").toFile();
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // A separate JVM on the test classpath, working in the copy, so its start-up update runs
        // on the copied files. Its stdout and stderr both go to server.log.
        Process server = new ProcessBuilder(java, "-Djava.awt.headless=true",
                "--add-exports", "java.desktop/sun.awt.image=ALL-UNNAMED", "-cp", System.getProperty("java.class.path"),
                PcBankingServer.class.getName()).directory(root.toFile()).redirectErrorStream(true).redirectOutput(log).start();
        try {
            // address polls the log; null means the process ended, or about a minute passed,
            // before an address appeared.
            String url = address(server, log);
            assertNotNull(url, "the server did not start");
            // the address is printed just before the server starts listening
            for (int i = 0; i < 50 && !listens(url); i++)
                Thread.sleep(100);
            // The first request, with RID 1, binds the server to the tab; mountClientDB then opens
            // the copied client database.
            assertEquals(200, send(url, "GET", "/index.html", null).statusCode());
            assertEquals(200, send(url, "POST", "/protected/services/sinkerTransportBridge/mountClientDB/" + ReportsClientDb.CLIENT, "").statusCode());
            HttpResponse<String> report = send(url, "POST", "/protected/services/budget/report", new Gson().toJson(Map.of(
                    "budgetId", ReportsClientDb.BUDGET, "sectionIds", List.of(ReportsClientDb.SECTION_COSTS, ReportsClientDb.SECTION_INCOME))));
            assertEquals(200, report.statusCode(), report.body());
            assertEquals(3, ((List<?>) new Gson().fromJson(report.body(), Map.class).get("details")).size(), report.body());
        } finally {
            // Kills the server and waits for it even when an assertion fails, so no process
            // outlives the test and the files are read again only after it has stopped.
            server.destroyForcibly().waitFor();
        }
        List<BudgetItemInfo> items = budgetItems(clientDb, false);
        assertEquals(3, items.size());
        for (BudgetItemInfo item : items) {
            assertEquals(18, item.content.length);
            // The section id is back at index 14; in the 17-field form it sat at 15.
            assertTrue(item.content[14].equals(ReportsClientDb.SECTION_COSTS) || item.content[14].equals(ReportsClientDb.SECTION_INCOME));
        }
    }

    /** The budget items of a client database file; toOldWidth first rewrites them as 17-field records. */
    private static List<BudgetItemInfo> budgetItems(Path file, boolean toOldWidth) throws Exception {
        pw db = DatabaseAdminFactory.getDatabase(file.toString());
        db.b();
        try {
            IVelnovioDao dao = DaoFactory.createDao(IVelnovioDao.class, db);
            List<BudgetItemInfo> items = dao.list(BudgetItemInfo.class);
            // With toOldWidth false the loop runs over an empty list, so the items are only read.
            for (BudgetItemInfo item : toOldWidth ? items : List.<BudgetItemInfo>of()) {
                Object[] old = new Object[17];
                // Copies fields 0 to 13, leaves index 14 null as the extra field and moves fields
                // 14 and 15 to 15 and 16. Fields 16 and 17 of the 18 are dropped, and a section id
                // at 14 ends up at 15.
                System.arraycopy(item.content, 0, old, 0, 14);
                System.arraycopy(item.content, 14, old, 15, 2);
                item.content = old;
                dao.updateOrm(item);
            }
            // These are the same objects that were rewritten, so callers see the 17-field content.
            return items;
        } finally {
            db.c();
        }
    }

    /** The address the server prints once it has bound its port, or null when it stops before. */
    private static String address(Process server, File log) throws Exception {
        // Any localhost http URL with a port; the first match in the log is taken.
        Pattern bound = Pattern.compile("http://localhost:\\d+");
        // Up to 600 reads 100 ms apart, about a minute, stopping early once the process exits.
        for (int i = 0; i < 600 && server.isAlive(); i++) {
            // The log is read whole each time, and it may not exist yet just after the start.
            Matcher m = bound.matcher(log.exists() ? Files.readString(log.toPath(), Charset.defaultCharset()) : "");
            if (m.find())
                return m.group();
            Thread.sleep(100);
        }
        // When no address was found, the whole log is printed to show why.
        System.out.println(Files.readString(log.toPath(), Charset.defaultCharset()));
        return null;
    }

    private static boolean listens(String url) {
        // Opening a plain socket shows whether the port accepts connections; any IOException
        // counts as not listening yet.
        try (Socket s = new Socket(URI.create(url).getHost(), URI.create(url).getPort())) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private HttpResponse<String> send(String url, String method, String path, String body) throws Exception {
        // The same headers the page sends, with each call taking the next RID of this instance.
        HttpRequest.Builder rq = HttpRequest.newBuilder(URI.create(url + path))
                .header("Content-Type", "application/json; charset=UTF-8")
                .header("Offline-TID", "start-tab").header("Offline-RID", Long.toString(++rid))
                .method(method, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body, StandardCharsets.UTF_8));
        return CLIENT.send(rq.build(), HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
    }

    private static void copy(Path from, Path to) throws Exception {
        try (Stream<Path> files = Files.walk(from)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                // Relativizing and then resolving the string keeps the copied tree under the
                // target; the root itself maps to the target.
                Path target = to.resolve(from.relativize(f).toString());
                // Files.walk yields a directory before its contents, so each directory exists
                // before files are copied into it.
                if (Files.isDirectory(f))
                    Files.createDirectories(target);
                else
                    Files.copy(f, target, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
