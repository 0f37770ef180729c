package com.melrinia.pc_banking.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.zip.InflaterInputStream;

import org.junit.jupiter.api.Test;

/** Jobs S3 to S5: the server as the program starts it, its resources and services. */
class PcBankingServerIT {

    @Test
    void servesThePageAndRewritesApplicationJs() throws Exception {
        String url = TestServer.url();
        HttpResponse<byte[]> index = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url + "/")).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(200, index.statusCode());
        assertEquals("deflate", index.headers().firstValue("Content-Encoding").orElse(null));
        assertTrue(index.headers().firstValue("Content-Security-Policy").isPresent());
        String html = new String(new InflaterInputStream(new ByteArrayInputStream(index.body())).readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(html.contains("application.js"), html);

        HttpResponse<byte[]> js = HttpClient.newHttpClient().send(HttpRequest.newBuilder(URI.create(url + "/application.js")).build(),
                HttpResponse.BodyHandlers.ofByteArray());
        String script = new String(js.body(), StandardCharsets.UTF_8);
        assertTrue(script.contains(url), "the page's base address is the server's");
        assertTrue(script.trim().endsWith("(function() {startApplication()})()"));
    }

    @Test
    void servicesNeedTheTabHeadersAndOneTab() throws Exception {
        TestServer.url();
        HttpResponse<String> ok = TestServer.service("/sinkerTransportBridge/isClientDbMount", "");
        assertEquals(200, ok.statusCode(), ok.body());
        assertTrue(ok.body().trim().matches("true|false"), ok.body());

        assertEquals(401, TestServer.send("POST", "/protected/services/sinkerTransportBridge/isClientDbMount", "", null).statusCode());
        HttpResponse<String> otherTab = TestServer.send("POST", "/protected/services/sinkerTransportBridge/isClientDbMount", "", "other-tab");
        assertEquals(500, otherTab.statusCode());
        assertTrue(otherTab.body().contains("вкладка"), otherTab.body());
    }

    @Test
    void pathLeavingTheWebAppIsRefused() throws Exception {
        HttpResponse<String> r = TestServer.send("GET", "/../resources/webapps.dat", null, TestServer.TAB);
        assertTrue(r.statusCode() >= 400, r.statusCode() + " " + r.body());
    }
}
