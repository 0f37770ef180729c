/*
 * Sends HTTP requests to the local server through TestServer's url, service and send helpers. The
 * tests check that the page comes deflate-encoded with a Content-Security-Policy and that
 * application.js is rewritten with the server's own address. They also check that protected
 * services need a tab header naming the current tab and that a path climbing out of the webapp is
 * refused. The last test runs this class's main in a child JVM inside a fresh install folder with
 * no connection settings, and reads the status lines main prints.
 */
package com.melrinia.pc_banking.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;
import java.util.zip.InflaterInputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server as the program starts it, its resources and services. */
class PcBankingServerIT {

    @Test
    void servesThePageAndRewritesApplicationJs() throws Exception {
        String url = TestServer.url();
        HttpResponse<byte[]> index = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url + "/")).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, index.statusCode());
        assertEquals("deflate", index.headers().firstValue("Content-Encoding").orElse(null));
        assertTrue(index.headers().firstValue("Content-Security-Policy").isPresent());
        // java.net.http.HttpClient does not decode Content-Encoding, so the body is inflated here.
        String html = new String(new InflaterInputStream(new ByteArrayInputStream(index.body())).readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(html.contains("application.js"), html);

        HttpResponse<byte[]> js = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url + "/application.js")).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        String script = new String(js.body(), StandardCharsets.UTF_8);
        assertTrue(script.contains(url), "the page's base address is the server's");
        // The rewritten script must end by calling startApplication.
        assertTrue(script.trim().endsWith("(function() {startApplication()})()"));
    }

    @Test
    void servicesNeedTheTabHeadersAndOneTab() throws Exception {
        TestServer.url();
        HttpResponse<String> ok = TestServer.service("/sinkerTransportBridge/isClientDbMount", "");
        assertEquals(200, ok.statusCode(), ok.body());
        assertTrue(ok.body().trim().matches("true|false"), ok.body());

        // With no tab header the service answers 401; with a foreign tab value it answers 500 and
        // a message containing "вкладка".
        assertEquals(401, TestServer.send("POST", "/protected/services/sinkerTransportBridge/isClientDbMount", "", null).statusCode());
        HttpResponse<String> otherTab = TestServer.send("POST", "/protected/services/sinkerTransportBridge/isClientDbMount", "", "other-tab");
        assertEquals(500, otherTab.statusCode());
        assertTrue(otherTab.body().contains("вкладка"), otherTab.body());
    }

    @Test
    void pathLeavingTheWebAppIsRefused() throws Exception {
        // The request carries the valid TAB header, so any status of 400 or more comes from the
        // ".." path and not from a missing tab.
        HttpResponse<String> r = TestServer.send("GET", "/../resources/webapps.dat", null, TestServer.TAB);
        assertTrue(r.statusCode() >= 400, r.statusCode() + " " + r.body());
    }

    /**
     * A new install before the bank's connection settings are given (a folder of its own, no
     * connection.properties): the properties bridge keeps a property and the page's shutdown stops the program.
     */
    @Test
    void withoutConnectionSettingsPropertiesAreKeptAndShutdownStops(@TempDir Path dir) throws Exception {
        OfflineWebEngineIT.copy(Path.of("resources"), dir.resolve("resources"));
        OfflineWebEngineIT.copy(Path.of("workspace"), dir.resolve("workspace"));
        // Starts this class's own main, the page calls below, in a copy of resources and workspace
        // with no connection.properties.
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-Djava.awt.headless=true", "-cp",
                System.getProperty("java.class.path"), PcBankingServerIT.class.getName())
                .directory(dir.toFile()).redirectErrorStream(true).redirectOutput(dir.resolve("out.txt").toFile()).start();
        // stopped is true only when the child ended on its own within a minute, which is the proof
        // that shutdown stopped the program; destroyForcibly then cleans up either way.
        boolean stopped = p.waitFor(1, TimeUnit.MINUTES);
        p.destroyForcibly();
        String out = Files.readString(dir.resolve("out.txt"));
        // The child must have got 200 for both calls and must have read back exactly the property
        // it set.
        assertTrue(out.contains("set=200\n") && out.contains("props={\"cpNew\":\"1\"}\n") && out.contains("shutdown=200\n"), out);
        assertTrue(stopped, out);
    }

    /** The page's calls in the install of the test above. */
    public static void main(String[] args) throws Exception {
        // The key and value go as a JSON body, and getClientAllProps below must return them as
        // {"cpNew":"1"}.
        System.out.println("set=" + TestServer.service("/clientPropertiesBridge/setClientProperty", "{\"key\":\"cpNew\",\"value\":\"1\"}").statusCode());
        System.out.println("props=" + TestServer.service("/clientPropertiesBridge/getClientAllProps", "").body());
        // Called last, because it is expected to stop the server and end this JVM.
        System.out.println("shutdown=" + TestServer.service("/sinkerTransportBridge/shutdown", "").statusCode());
    }
}
