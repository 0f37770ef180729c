// Stand-in for the bank's server (a server that can't be had): its two listeners, IBTP over the GSL
// secure channel (RSA-wrapped AES/CTR session key, see com.melrinia.net.gsl.GSLContext and
// com.melrinia.net.protocol.IBTPConnection) and HTTPS (a small HTTP/1.1 reader over TLS, so that header
// names go out exactly as written). Not the bank's code.
package bankserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.PrivateKey;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;

final class Wire {

    /** One request as the server sees it: service path, headers (any case), body (unpacked). */
    static final class Request {
        String channel;
        String address;
        String path;
        final Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        byte[] body = new byte[0];

        String header(String name) {
            return headers.get(name);
        }
    }

    /** The answer: IBTP code (0 - success), message, headers and body. */
    static final class Reply {
        int code;
        String message = "OK";
        final Map<String, String> headers = new LinkedHashMap<>();
        byte[] body = new byte[0];
        /** HTTPS only: bytes actually written before the connection is cut (-1 - all). */
        int cutAfter = -1;

        static Reply error(int code, String message) {
            Reply r = new Reply();
            r.code = code;
            r.message = message;
            r.headers.put("Content-Type", "text/plain");
            return r;
        }

        static Reply of(String contentType, byte[] body) {
            Reply r = new Reply();
            r.headers.put("Content-Type", contentType);
            r.body = body;
            return r;
        }

        Reply gzip() throws IOException {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
                gz.write(body);
            }
            body = out.toByteArray();
            headers.put("Format", "gzip");
            return this;
        }
    }

    private final Function<Request, Reply> handler;
    private final ExecutorService pool = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "bank-server-connection");
        t.setDaemon(true);
        return t;
    });

    Wire(Function<Request, Reply> handler) {
        this.handler = handler;
    }

    // ------------------------------------------------------------------ IBTP

    void listenIbtp(int port, PrivateKey rsaKey) throws IOException {
        ServerSocket server = new ServerSocket(port);
        accept(server, s -> ibtp(s, rsaKey));
    }

    private void ibtp(Socket s, PrivateKey rsaKey) throws Exception {
        s.setSoTimeout(120000);
        DataInputStream raw = new DataInputStream(new BufferedInputStream(s.getInputStream()));
        byte[] wrapped = new byte[raw.readInt()];
        raw.readFully(wrapped);
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, rsaKey);
        byte[] secret = rsa.doFinal(wrapped);
        SecretKeySpec key = new SecretKeySpec(secret, 0, 32, "AES");
        Cipher dec = Cipher.getInstance("AES/CTR/NoPadding");
        dec.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(secret, 32, 16));
        Cipher enc = Cipher.getInstance("AES/CTR/NoPadding");
        enc.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(secret, 48, 16));
        DataInputStream in = new DataInputStream(new CipherInputStream(raw, dec));
        DataOutputStream out = new DataOutputStream(new CipherOutputStream(s.getOutputStream(), enc));

        Request req = new Request();
        req.channel = "IBTP";
        req.address = s.getInetAddress().getHostAddress();
        in.readUTF(); // версия протокола
        req.path = in.readUTF();
        in.readUTF(); // кодировка запроса
        int n = in.readInt();
        for (int i = 0; i < n; i++) {
            req.headers.put(in.readUTF(), in.readUTF());
        }
        byte[] body = new byte[in.readInt()];
        in.readFully(body);
        req.body = unpack(body);

        Reply reply = handler.apply(req);
        byte[] data = reply.body;
        if (reply.cutAfter >= 0 && reply.cutAfter < data.length) {
            // IBTP объявляет длину тела: обрыв передается как укороченная часть
            data = java.util.Arrays.copyOf(data, reply.cutAfter);
        }
        out.writeInt(reply.code);
        out.writeUTF(reply.message == null ? "" : reply.message);
        out.writeInt(reply.headers.size());
        for (Map.Entry<String, String> e : reply.headers.entrySet()) {
            out.writeUTF(e.getKey());
            out.writeUTF(e.getValue());
        }
        out.writeInt(data.length);
        out.write(data);
        out.flush();
    }

    // ------------------------------------------------------------------ HTTPS

    void listenHttps(int port, SSLContext ssl) throws IOException {
        ServerSocket server = ssl.getServerSocketFactory().createServerSocket(port);
        accept(server, this::https);
    }

    private void https(Socket s) throws Exception {
        s.setSoTimeout(120000);
        InputStream in = new BufferedInputStream(s.getInputStream());
        String requestLine = line(in);
        if (requestLine == null || requestLine.isEmpty()) {
            return;
        }
        Request req = new Request();
        req.channel = "HTTPS";
        req.address = s.getInetAddress().getHostAddress();
        String target = requestLine.split(" ")[1];
        int q = target.indexOf('?');
        req.path = q < 0 ? target : target.substring(0, q);
        String l;
        while ((l = line(in)) != null && !l.isEmpty()) {
            int colon = l.indexOf(':');
            if (colon > 0) {
                req.headers.put(l.substring(0, colon).trim(), l.substring(colon + 1).trim());
            }
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        if ("chunked".equalsIgnoreCase(req.header("Transfer-Encoding"))) {
            int size;
            while ((size = Integer.parseInt(line(in).split(";")[0].trim(), 16)) > 0) {
                body.write(in.readNBytes(size));
                line(in);
            }
            while ((l = line(in)) != null && !l.isEmpty()) {
                // trailer
            }
        } else if (req.header("Content-Length") != null) {
            body.write(in.readNBytes(Integer.parseInt(req.header("Content-Length").trim())));
        }
        req.body = unpack(body.toByteArray());

        Reply reply = handler.apply(req);
        StringBuilder head = new StringBuilder("HTTP/1.1 200 OK\r\n");
        for (Map.Entry<String, String> e : reply.headers.entrySet()) {
            head.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
        }
        if (reply.code != 0) {
            head.append("IBTP_CODE: ").append(reply.code).append("\r\n");
            head.append("IBTP_MSG: ").append(Base64.getEncoder().encodeToString(
                    reply.message.getBytes(Xml.CP1251))).append("\r\n");
        }
        head.append("Content-Length: ").append(reply.body.length).append("\r\n");
        head.append("Connection: close\r\n\r\n");
        OutputStream out = s.getOutputStream();
        out.write(head.toString().getBytes(StandardCharsets.UTF_8));
        int length = reply.cutAfter >= 0 ? Math.min(reply.cutAfter, reply.body.length) : reply.body.length;
        out.write(reply.body, 0, length);
        out.flush();
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1 && c != '\n') {
            if (c != '\r') {
                b.write(c);
            }
        }
        return c == -1 && b.size() == 0 ? null : b.toString(StandardCharsets.UTF_8);
    }

    // ------------------------------------------------------------------ common

    private interface Connection {
        void serve(Socket s) throws Exception;
    }

    private void accept(ServerSocket server, Connection connection) {
        Thread t = new Thread(() -> {
            while (!server.isClosed()) {
                try {
                    Socket s = server.accept();
                    pool.execute(() -> {
                        try (s) {
                            connection.serve(s);
                        } catch (Exception e) {
                            BankServer.log("Соединение " + s.getRemoteSocketAddress() + " прервано: " + e);
                        }
                    });
                } catch (IOException e) {
                    BankServer.log("Ошибка приема соединения: " + e);
                }
            }
        }, "bank-server-accept-" + server.getLocalPort());
        t.start();
    }

    /** Bodies packed by the client (Format: gzip) are recognised by the gzip magic. */
    private static byte[] unpack(byte[] body) throws IOException {
        if (body.length > 2 && (body[0] & 0xFF) == 0x1F && (body[1] & 0xFF) == 0x8B) {
            try (InputStream gz = new GZIPInputStream(new ByteArrayInputStream(body))) {
                return gz.readAllBytes();
            }
        }
        return body;
    }
}
