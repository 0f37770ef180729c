/*
 * Serves a local web application over the JDK HTTP server: handle() first checks the
 * Offline-TID/Offline-RID tab headers, then sends the request down one of two paths. A path whose
 * last segment has a dot is a static resource, resolved under the temp workspace or webapp
 * directory and streamed back. Any other path becomes a ServiceRequest whose result is returned as
 * JSON. Every failure is turned into a JSON {"message": ...} reply, and every reply gets the CSP
 * headers plus the echoed tab headers.
 */
package com.melrinia.pc_banking.engine;

import com.melrinia.pc_banking.security.AppStore;
import com.melrinia.sinker.OfflineUtils;
import com.melrinia.sinker.services.rest.ServiceProcessor;
import com.melrinia.sinker.services.rest.ServiceRequest;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

public class PcBankingHttpHandler implements HttpHandler {
    /**
     * Static, so it is shared by every handler instance (the dispatcher makes one per thread);
     * once set, it stays bound for the life of the process.
     */
    private static volatile String TAB_ID;
    private final String host;
    private final int port;
    private final AppStore appStore;
    private final StandartConsole console;

    private final ServiceProcessor processor = new ServiceProcessor();

    PcBankingHttpHandler(String host, int port, AppStore appStore, StandartConsole console) {
        this.host = host;
        this.port = port;
        this.appStore = appStore;
        this.console = console;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {

            String path = exchange.getRequestURI().toString();

            // The bare root is served as the start page, so it then takes the resource path.
            path = "/".equals(path) ? "/index.html" : path;

            // Runs before routing, so a rejected tab never reaches file or service code.
            validateRequest(path, exchange);

            if (isResource(path)) {
                processResource(exchange, path);
            } else {
                processServiceRequest(exchange, path);
            }
        } catch (HttpRequestException e) {
            processException(exchange, e);
        } catch (Exception e) {
            // Any other exception, including IllegalArgumentException from checkInsideBase and
            // IllegalStateException from createException, is reported as 400 with its message.
            processException(exchange, new HttpRequestException(e));
        }
    }

    private void validateRequest(String path, HttpExchange exchange) throws IOException {
        final String tid = exchange.getRequestHeaders().getFirst("Offline-TID");
        final String rid = exchange.getRequestHeaders().getFirst("Offline-RID");
        final String contentType = exchange.getRequestHeaders().getFirst("Content-Type");

        console.echo("Обработка запроса: {0}", path + " типа " + contentType + " вкладка " + tid + " запрос " + rid + " в потоке " + Thread.currentThread().getName());

        // The first request of a tab binds the application to that tab
        if (TAB_ID == null && "1".equals(rid)) {
            TAB_ID = tid;
        }

        // Outside dev mode, service calls without both tab headers get 401; resources stay
        // reachable so the page itself can load.
        if (!this.appStore.isDevMode()) {
            if (!isResource(path)) {
                if (tid == null || rid == null) {
                    throw new HttpRequestException("Доступ запрещен", HttpURLConnection.HTTP_UNAUTHORIZED);
                }
            }
        }

        // A request whose TID differs from the bound one is refused with 500, while requests with
        // no TID skip this check.
        if (TAB_ID != null && tid != null) {
            if (!TAB_ID.equals(tid)) {
                throw new HttpRequestException("Доступ запрещен. У Вас уже есть открытая вкладка для работы с приложением 'Офлайн-Банк'", HttpURLConnection.HTTP_INTERNAL_ERROR);
            }
        }
    }

    /**
     * Reads the whole body as UTF-8; the stream is closed by try-with-resources.
     */
    private String getRequestBody(HttpExchange exchange) throws IOException {
        try (final InputStream requestBody = exchange.getRequestBody()) {
            if (requestBody == null)
                return null;

            final ByteArrayOutputStream stream = new ByteArrayOutputStream();
            transfer(requestBody, stream);

            return stream.toString("UTF-8");
        }
    }

    /**
     * Looks only at the last path segment with the query removed, so "/js/app.js?v=2" gives
     * "app.js" (resource) and "/protected/services/accounts?id=1" gives "accounts" (service).
     */
    private boolean isResource(String path) {
        String name = path.substring(path.lastIndexOf("/") + 1);
        name = removeGetParams(name);

        return name.contains(".");
    }

    private void processResource(HttpExchange exchange, String path) throws IOException {
        final File file = getFile(path);

        console.echo("Обработка ответа: {0}. Файл {1}", path, file);

        String mimeType = null;

        // Mime type is chosen by extension only; "app.min.js" yields "js".
        final String fileExt = getFileExt(file);

        if ("html".equals(fileExt)) {
            mimeType = "text/html; charset=UTF-8";
        }

        if ("js".equals(fileExt)) {
            mimeType = "text/javascript; charset=UTF-8";
        }

        if ("map".equals(fileExt)) {
            mimeType = "text/plain; charset=UTF-8";
        }

        if ("css".equals(fileExt)) {
            mimeType = "text/css; charset=UTF-8";
        }

        if ("svg".equals(fileExt)) {
            mimeType = "image/svg+xml";
            // Only logo.svg has its real image format sniffed, since that file may hold a raster
            // image; the type falls back to SVG if sniffing finds nothing.
            if ("logo.svg".equals(file.getName())) {
                final String logoMimeType = getLogoMimeType(file);
                if (logoMimeType != null) {
                    mimeType = logoMimeType;
                }
            }
        }

        if ("png".equals(fileExt)) {
            mimeType = "image/png";
        }

        if ("ico".equals(fileExt)) {
            mimeType = "image/x-icon";
        }

        if ("woff".equals(fileExt)) {
            mimeType = "application/font-woff";
        }

        if ("gz".equals(fileExt)) {
            mimeType = "text/html; charset=UTF-8";
        }

        // Extensions not listed fall back to the platform's content-type probe; if that also
        // fails, the request ends with an error.
        if (mimeType == null) {
            mimeType = Files.probeContentType(file.toPath());
        }

        if (mimeType == null) {
            throw createException("Тип ресурса (Content type) для " + file.getName() + " не установлен");
        }

        // application.js is rewritten on the fly rather than streamed, so it must be checked
        // before the temp-file and secured-file branches.
        if (("application.js").equals(file.getName())) {
            processApplicationFile(exchange, file, mimeType);
            return;
        }

        if (this.appStore.isTempFile(file)) {
            completeResponse(exchange, HttpURLConnection.HTTP_OK, file, mimeType);
            return;
        }

        processResourceFile(exchange, file, mimeType);
    }

    private void processApplicationFile(HttpExchange exchange, File file, String contentType) throws IOException {
        final String secFileContent = this.getSecFileContent(file);

        String content = secFileContent.replace("offline://webapp", host + ":" + port);

        content = content + "(function() {startApplication()})()";

        completeResponse(exchange, HttpURLConnection.HTTP_OK, content.getBytes(StandardCharsets.UTF_8), contentType);
    }

    private void processResourceFile(HttpExchange exchange, File file, String contentType) throws IOException {
        // The served bytes come from the secured counterpart that AppStore maps to the requested
        // file, not from the file itself; if it is absent, the reply is 404.
        final File webAppSecFile = this.appStore.getWebAppSecFile(file);

        if (webAppSecFile.isFile() && webAppSecFile.exists()) {
            completeResponse(exchange, HttpURLConnection.HTTP_OK, webAppSecFile, contentType);
            return;
        }

        throw new HttpRequestException("Ресурс '" + file.getName() + "' не найден", HttpURLConnection.HTTP_NOT_FOUND);
    }

    private void processServiceRequest(HttpExchange exchange, String path) throws IOException {
        final ServiceRequest request = makeServiceRequest(exchange, path);
        Object response = processor.process(request);

        String jsonResult = OfflineUtils.formatToJson(response);

        completeResponse(exchange, HttpURLConnection.HTTP_OK, jsonResult.getBytes("UTF-8"), "application/json; charset=UTF-8");
    }

    private ServiceRequest makeServiceRequest(HttpExchange exchange, String path) throws IOException {
        ServiceRequest request = new ServiceRequest();

        // Strips the query and the "protected/services/" prefix, so
        // "/protected/services/accounts?id=1" becomes "/accounts".
        request.setUrl(removeGetParams(path).replace("protected/services/", ""));

        String body = getRequestBody(exchange);

        if (body != null) {
            // Form posts are converted to a JSON object so the processor always receives
            // JSON-shaped bodies.
            if ("application/x-www-form-urlencoded".equals(exchange.getRequestHeaders().getFirst("Content-Type"))) {
                final Map<String, String> mapFormParams = parseUrlEncodedContent(body);
                body = OfflineUtils.formatToJson(mapFormParams);
            }
        }

        request.setBody(body);

        final String query = exchange.getRequestURI().getQuery();

        if (query != null) {
            Map<String, String> queryParams = queryToMap(query);
            request.setQueryParams(queryParams);
        }

        final String method = exchange.getRequestMethod();
        request.setHttpMethod(method);

        return request;
    }

    private Map<String, String> queryToMap(String query) throws UnsupportedEncodingException {
        return parseUrlEncodedContent(query);
    }

    /**
     * Splits on '&' then '='; for "a=1&b&a=2&c=x=y" it gives a="1" (first value wins through
     * putIfAbsent), b="" and no entry for c, because a pair with three parts matches neither
     * branch.
     */
    private Map<String, String> parseUrlEncodedContent(String body) throws UnsupportedEncodingException {
        final String[] pairs = body.split("&");
        Map<String, String> query_pairs = new HashMap<>();

        for (String pair : pairs) {
            final String[] keyValue = pair.split("=");
            if (keyValue.length == 1) {
                final String paramName = URLDecoder.decode(keyValue[0], "UTF8");
                query_pairs.putIfAbsent(paramName, "");
            } else if (keyValue.length == 2) {
                final String paramName = URLDecoder.decode(keyValue[0], "UTF8");
                final String paramValue = URLDecoder.decode(keyValue[1], "UTF8");
                query_pairs.putIfAbsent(paramName, paramValue);
            }
        }

        return query_pairs;
    }

    /**
     * Up to two leading slashes are stripped. A name that exists as a temp file is served from
     * workspace/tmp. Anything else is prefixed with "webapp/", so "/css/site.css" becomes
     * "webapp/css/site.css".
     */
    private File getFile(String path) {
        String fileName = removeGetParams(path);

        if (fileName.startsWith("/"))
            fileName = fileName.substring(1);

        if (fileName.startsWith("/"))
            fileName = fileName.substring(1);

        AppStore appStore = AppStore.currentAppStore();
        final File tempFile = appStore.getTempFileByName(fileName);
        final String baseName;
        if (tempFile.exists()) {
            fileName = "workspace/tmp/" + fileName;
            baseName = "workspace/tmp";
        } else {
            if (!fileName.startsWith("webapp")) {
                fileName = "webapp/" + fileName;
            }
            baseName = "webapp";
        }

        final File file = appStore.getAppFile(fileName);
        // Rejects names such as "../x" whose normalized absolute path leaves the chosen base
        // directory.
        checkInsideBase(appStore.getAppFile(baseName), file);

        return file;
    }

    /**
     * Both paths are made absolute and normalized before the prefix test, so ".." segments are
     * resolved before the comparison.
     */
    private static void checkInsideBase(File base, File file) {
        final Path basePath = base.toPath().toAbsolutePath().normalize();
        final Path filePath = file.toPath().toAbsolutePath().normalize();
        if (!filePath.startsWith(basePath)) {
            throw new IllegalArgumentException("Ресурс '" + file.getName() + "' не найден");
        }
    }

    /**
     * Returns the text after the last dot, or null when there is no dot; a name ending in a dot
     * also gives null because split drops trailing empty strings.
     */
    private String getFileExt(File file) {
        final String name = file.getName();
        final String[] parts = name.split("\\.");

        if (parts.length > 1) {
            return parts[parts.length - 1];
        }

        return null;
    }

    private String removeGetParams(String path) {
        int index = path.indexOf('?');
        if (index != -1) {
            path = path.substring(0, index);
        }

        return path;
    }

    /**
     * Throws the IllegalStateException itself rather than returning it, so handle() answers with
     * 400.
     */
    private RuntimeException createException(String message) {
        throw new IllegalStateException("Необходимо доработать дебагер:" + message);
    }

    private void processException(HttpExchange exchange, HttpRequestException e) {
        final String path = exchange.getRequestURI().toString();
        try {
            Map<String, String> response = new HashMap<>();
            response.put("message", e.message);
            console.echo("Ошибка: {0}", e.message);
            byte[] result = OfflineUtils.formatToJson(response).getBytes("UTF8");

            // Uses the status carried by the exception: 401, 404 and 500 from explicit checks, 400
            // for wrapped errors.
            completeResponse(exchange, e.httpCode, result, "application/json; charset=UTF-8");

            console.error("Ошибка при обработке запроса:" + path, e);
        } catch (IOException e1) {
            console.error("Ошибка при обработке запроса:" + path, e1);
            throw new RuntimeException(e1);
        }
    }

    private void completeResponse(HttpExchange exchange, int httpStatus, byte[] response, String contentType) throws IOException {
        // Headers must be set before sendResponseHeaders, which fixes the length to the exact byte
        // count.
        addRequiredHeaders(exchange, contentType, null);
        exchange.sendResponseHeaders(httpStatus, response.length);
        try (final OutputStream responseBody = exchange.getResponseBody()) {
            final ByteArrayInputStream stream = new ByteArrayInputStream(response);

            transfer(stream, responseBody);
        }
    }

    private void completeResponse(HttpExchange exchange, int httpStatus, File responseBody, String contentType) throws IOException {
        final String fileExt = getFileExt(responseBody);
        // Files without an extension are served as deflate-compressed, .gz files as gzip
        String contentEncoding = null;
        // Files with no extension and .gz files are assumed to be stored already compressed. The
        // length sent is the size on disk, so the declared encoding must match how the file is
        // stored.
        if (fileExt == null) contentEncoding = "deflate";
        else if ("gz".equals(fileExt)) contentEncoding = "gzip";
        addRequiredHeaders(exchange, contentType, contentEncoding);
        exchange.sendResponseHeaders(httpStatus, responseBody.length());
        try (final OutputStream os = exchange.getResponseBody()) {
            Files.copy(responseBody.toPath(), os);
        }
    }

    /**
     * TID and RID are echoed back so the client can pair each response with its tab and request;
     * the CSP goes under both the standard and the X- header names.
     */
    private void addRequiredHeaders(HttpExchange exchange, String contentType, String contentEncoding) {
        final String cspValue = getCspValue();
        final Headers requestHeaders = exchange.getRequestHeaders();
        final String tid = requestHeaders.getFirst("Offline-TID");
        final String rid = requestHeaders.getFirst("Offline-RID");

        Headers headers = exchange.getResponseHeaders();
        headers.set("Content-Security-Policy", cspValue);
        headers.set("X-Content-Security-Policy", cspValue);
        if (contentEncoding != null) {
            headers.set("Content-Encoding", contentEncoding);
        }
        if (tid != null) {
            headers.set("Offline-TID", tid);
        }
        if (rid != null) {
            headers.set("Offline-RID", rid);
        }

        if (contentType != null)
            headers.set("Content-Type", contentType);
    }

    private String getCspValue() {
        return String.format("default-src 'self' 'unsafe-eval' 'unsafe-inline' blob:;img-src 'self' data: blob:;font-src 'self' data:");
    }

    private String getSecFileContent(File requestFile) throws IOException {
        final ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // The content comes from AppStore's secured stream for the file, decoded as UTF-8.
        try (final InputStream secInputStream = this.appStore.getWebAppFileSecStream(requestFile)) {
            transfer(secInputStream, baos);
        }

        return baos.toString("UTF8");
    }

    /**
     * Copies in 1024-byte chunks until read returns -1 and returns the number of bytes copied.
     */
    private int transfer(InputStream input, OutputStream output) throws IOException {
        int b, total = 0;
        final byte[] buffer = new byte[1024];
        while ((b = input.read(buffer, 0, 1024)) >= 0) {
            output.write(buffer, 0, b);
            total += b;
        }

        return total;
    }

    private String getLogoMimeType(File file) {
        // The first ImageIO reader that accepts the stream names the format, for example "png",
        // which is mapped through "logo.png" to a content type. Read errors are printed and give
        // null.
        try (ImageInputStream iis = ImageIO.createImageInputStream(this.appStore.getWebAppFileSecStream(file))) {
            Iterator readers = ImageIO.getImageReaders(iis);
            if (readers.hasNext()) {
                ImageReader reader = (ImageReader) readers.next();
                reader.setInput(iis);
                reader.read(0);
                String format = reader.getFormatName();
                return URLConnection.guessContentTypeFromName("logo." + format);
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return null;
    }

    static class HttpRequestException extends IOException {
        final String message;
        final int httpCode;

        HttpRequestException(String message, int httpCode) {
            this.message = message;
            this.httpCode = httpCode;
        }

        /**
         * Wrapped exceptions always map to 400, and "Bad Request" is used when the cause has no
         * message.
         */
        HttpRequestException(Exception e) {
            super(e);
            this.message = e.getMessage() == null ? "Bad Request" : e.getMessage();
            this.httpCode = 400;
        }
    }
}
