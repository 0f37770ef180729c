/*
 * Sends one IBTP request and reads one response over a socket, directly or through an HTTP proxy
 * CONNECT tunnel. Callers set the service name, encoding and properties, write the body into
 * getOutputStream, and call connect. The first response getter then runs exchange, which writes
 * the whole request over the GSLContext channel and reads the full response into memory; later
 * getters reuse it. responseBody stays set even after disconnect, so one instance carries out at
 * most one exchange.
 */
package com.melrinia.net.protocol;

import com.melrinia.net.gsl.GSLContext;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Клиентское соединение IBTP с сервером банка, напрямую или через HTTP-прокси (CONNECT).
 * Запрос: версия, имя службы, кодировка, свойства и тело; ответ: код, сообщение, свойства и тело.
 * Обмен идет по защищенному каналу {@link GSLContext}, зарегистрированному для host:port.
 */
public class IBTPConnection {

    /**
     * Sent first in every request as a DataOutput UTF string.
     */
    private static final String VERSION = "IBTP/1.0";
    /**
     * In milliseconds; used for the connect attempt and as the timeout of every blocking read, so
     * a silent server ends in SocketTimeoutException after 60 seconds.
     */
    private static final int TIMEOUT = 60000;

    private final String host;
    private final int port;
    private final String proxyHost;
    private final int proxyPort;
    private final String proxyLogin;
    /**
     * Kept as a char array and turned into a String only while building the Proxy-Authorization
     * header.
     */
    private final char[] proxyPassword;
    /**
     * Overrides the address that is dialled; when null, host is dialled, or proxyHost when a proxy
     * is set.
     */
    private String connectingHost;
    private String serviceName;
    /**
     * Only sent to the server as a name; this class encodes nothing with it.
     */
    private String requestEncoding = "Cp1251";
    /**
     * Written in the order keys were first set; setting a key again replaces its value in place.
     */
    private final Map<String, String> requestProperties = new LinkedHashMap<>();
    private final ByteArrayOutputStream body = new ByteArrayOutputStream();
    private Socket socket;
    private GSLContext.Channel channel;
    private IBTPResponseHeader responseHeader;
    /**
     * Non-null once a response has been read; exchange uses it as its done flag.
     */
    private byte[] responseBody;
    /**
     * Set when a connect or read is interrupted or times out, and never reset.
     */
    private boolean cancelled;

    public IBTPConnection(String host, int port) {
        this(host, port, null, 0, null, null);
    }

    public IBTPConnection(String host, int port, String proxyHost, int proxyPort, String proxyLogin, char[] proxyPassword) {
        this.host = host;
        this.port = port;
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.proxyLogin = proxyLogin;
        this.proxyPassword = proxyPassword;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public void setRequestEncoding(String requestEncoding) {
        this.requestEncoding = requestEncoding;
    }

    public void setRequestProperty(String key, String value) {
        requestProperties.put(key, value);
    }

    public String getRequestProperty(String key) {
        return requestProperties.get(key);
    }

    /** Адрес, к которому подключаться: сервер или прокси (по умолчанию - исходное имя). */
    public void setConnectingHost(String connectingHost) {
        this.connectingHost = connectingHost;
    }

    public boolean isConnected() {
        // Only the channel is checked, so a refused proxy tunnel, which leaves channel null, reads
        // as not connected.
        return channel != null;
    }

    public boolean wasCancelled() {
        return cancelled;
    }

    /**
     * Подключается и устанавливает защищенный канал. Отказ прокси не бросает исключение: соединение
     * остается неподключенным, а код прокси доступен в {@link #getResponseHeader()}.
     */
    public void connect() throws IOException {
        // Calls after a success do nothing, but after a proxy refusal they dial again.
        if (isConnected()) {
            return;
        }
        boolean viaProxy = proxyHost != null;
        String target = connectingHost != null ? connectingHost : (viaProxy ? proxyHost : host);
        // The context key uses the server port in every case. With a proxy, the host is always the
        // server host. Without one, the host is the dialled name, falling back to host when
        // connectingHost has no context of its own.
        GSLContext context = GSLContext.getContext(viaProxy ? host : target, port);
        if (context == null) {
            context = GSLContext.getContext(host, port);
        }
        if (context == null) {
            throw new IOException("Не задан защищенный контекст для " + host + ":" + port);
        }
        Socket s = new Socket();
        try {
            // Through a proxy the socket goes to proxyPort, and the server port appears only in
            // the CONNECT line.
            s.connect(new InetSocketAddress(target, viaProxy ? proxyPort : port), TIMEOUT);
            // Also bounds the proxy reply, the handshake and every response read.
            s.setSoTimeout(TIMEOUT);
            // On refusal the socket is closed and connect returns normally; getResponseHeader then
            // holds the proxy status.
            if (viaProxy && !tunnel(s)) {
                s.close();
                return;
            }
            // Opened only after the tunnel is up, so the handshake starts at the first byte after
            // the proxy reply.
            channel = context.open(s.getInputStream(), s.getOutputStream());
            socket = s;
        } catch (InterruptedIOException e) {
            // SocketTimeoutException is an InterruptedIOException, so a timeout also marks the
            // connection cancelled.
            cancelled = true;
            s.close();
            throw e;
        } catch (IOException e) {
            s.close();
            throw e;
        }
    }

    private boolean tunnel(Socket s) throws IOException {
        StringBuilder request = new StringBuilder("CONNECT " + host + ":" + port + " HTTP/1.1\r\nHost: " + host + ":" + port + "\r\n");
        if (proxyLogin != null) {
            // A null password is sent as empty, giving "login:". ISO-8859-1 encoding turns
            // characters outside it into '?'.
            String credentials = proxyLogin + ":" + (proxyPassword == null ? "" : new String(proxyPassword));
            request.append("Proxy-Authorization: Basic ")
                    .append(Base64.getEncoder().encodeToString(credentials.getBytes(StandardCharsets.ISO_8859_1))).append("\r\n");
        }
        request.append("\r\n");
        OutputStream out = s.getOutputStream();
        out.write(request.toString().getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
        InputStream in = s.getInputStream();
        // The status line, for example "HTTP/1.1 407 Proxy Authentication Required"; header lines
        // follow until an empty line or the end of the stream.
        String status = readLine(in);
        Hashtable<String, String> props = new Hashtable<>();
        String line;
        // Reading up to the blank line leaves the stream exactly where the handshake has to begin.
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                // Names are stored as sent, so lookups are case-sensitive. A repeated header keeps
                // its last value, and lines without a colon are dropped.
                props.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
        }
        String[] parts = status == null ? new String[0] : status.split(" ", 3);
        // "HTTP/1.1 407 Proxy Authentication Required" splits into the version, "407" and the
        // reason, giving 407; a missing status line gives -1.
        int code = parts.length > 1 ? Integer.parseInt(parts[1]) : -1;
        // Only 200 counts as success; every other code, including other 2xx codes, is treated as a
        // refusal.
        if (code == 200) {
            return true;
        }
        responseHeader = new IBTPResponseHeader(code, parts.length > 2 ? parts[2] : "", props);
        return false;
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        // Reads one byte at a time so nothing past the line end is consumed; a buffered reader
        // would swallow the start of the handshake.
        while ((b = in.read()) != -1 && b != '\n') {
            // CR bytes are dropped anywhere in the line, not only before LF.
            if (b != '\r') {
                line.write(b);
            }
        }
        // Null only when the stream ends with nothing read; a last line without LF is still
        // returned.
        return b == -1 && line.size() == 0 ? null : line.toString(StandardCharsets.ISO_8859_1);
    }

    /** Тело запроса; отправляется вместе с запросом при первом обращении к ответу. */
    public OutputStream getOutputStream() {
        // Anything written after the first response getter is never sent, since exchange runs only
        // once.
        return body;
    }

    public IBTPResponseHeader getResponseHeader() {
        // Unlike the other getters this does not trigger exchange; it stays null until a response
        // or a proxy refusal has been read.
        return responseHeader;
    }

    public int getResponseCode() throws IOException {
        // exchange throws before this line when no response exists and the channel is not open, so
        // responseHeader is never null here.
        exchange();
        return responseHeader.getResponseCode();
    }

    public String getResponseMessage() throws IOException {
        exchange();
        return responseHeader.getResponseMessage();
    }

    public String getContentType() throws IOException {
        return getResponseProperty("Content-Type");
    }

    public String getResponseProperty(String key) throws IOException {
        exchange();
        // Lookup is by the exact key, so "content-type" does not find "Content-Type".
        return (String) responseHeader.get(key);
    }

    public InputStream getInputStream() throws IOException {
        exchange();
        // Each call returns a new stream over the same buffered bytes, so the body can be read
        // more than once.
        return new ByteArrayInputStream(responseBody);
    }

    public void disconnect() {
        try {
            if (socket != null) {
                socket.close();
            }
        } catch (IOException ignored) {
        }
        // Cleared even when close fails; responseHeader and responseBody stay, so the getters
        // still return the earlier response.
        socket = null;
        channel = null;
    }

    private void exchange() throws IOException {
        if (responseBody != null) {
            return;
        }
        if (!isConnected()) {
            throw new IOException("Соединение не установлено");
        }
        try {
            // The request is three UTF strings (version, service, encoding), a property count with
            // UTF key and value pairs, then an int body length and the raw body. A null service or
            // value is sent as empty.
            DataOutputStream out = new DataOutputStream(channel.out);
            // writeUTF adds a 2-byte length and throws UTFDataFormatException for strings longer
            // than 65535 encoded bytes, which limits every string in the frame.
            out.writeUTF(VERSION);
            out.writeUTF(serviceName == null ? "" : serviceName);
            out.writeUTF(requestEncoding);
            out.writeInt(requestProperties.size());
            for (Map.Entry<String, String> e : requestProperties.entrySet()) {
                out.writeUTF(e.getKey());
                out.writeUTF(e.getValue() == null ? "" : e.getValue());
            }
            out.writeInt(body.size());
            body.writeTo(out);
            // Pushes the request through the cipher stream before blocking on the reply.
            out.flush();

            DataInputStream in = new DataInputStream(channel.in);
            // The response is read in the same shape: code, message, property count with UTF
            // pairs, then the body length and the body.
            int code = in.readInt();
            String message = in.readUTF();
            int count = in.readInt();
            Hashtable<String, String> props = new Hashtable<>();
            for (int i = 0; i < count; i++) {
                props.put(in.readUTF(), in.readUTF());
            }
            // readFully blocks until the announced number of bytes arrives, or throws EOFException
            // if the stream ends first.
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            // Both fields are set only after the whole response has been read, so a failure
            // part-way leaves no response recorded.
            responseHeader = new IBTPResponseHeader(code, message, props);
            responseBody = data;
        } catch (InterruptedIOException e) {
            cancelled = true;
            throw e;
        }
    }
}
