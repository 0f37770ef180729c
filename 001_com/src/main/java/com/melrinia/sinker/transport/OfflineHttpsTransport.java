/*
 * Sends one request to a bank service over HTTPS and turns the reply into a ServerResponse.
 * doRequest passes a fresh Properties to sendRequest, which loops: createChannel builds a
 * connection and its headers, the connection is opened (trying every resolved address if the first
 * attempt fails), the body is written, and the HTTP status and IBTP_CODE header are checked. Some
 * error codes change state and repeat the loop; the others throw. The host name, proxy host name
 * and PASS2 live in the shared IDynamicSharedProperty, so a fallback address or a received PASS2
 * carries over into later requests.
 */
package com.melrinia.sinker.transport;

import com.melrinia.pc_banking.engine.SignerSessionManager;
import com.melrinia.security.OIDS;
import com.melrinia.security.gost.CryptoFactory;
import com.melrinia.security.gost.dfp;
import com.melrinia.signer.MelriniaSignerSession;
import com.melrinia.signer.entities.KeyInfo;
import com.melrinia.signer.entities.KeystoreInfo;
import com.melrinia.signer.entities.KeystoreType;
import com.melrinia.sinker.Handler;
import com.melrinia.sinker.JsBridgeProxy;
import com.melrinia.sinker.SinkerException;
import com.melrinia.util.BASE64;
import com.melrinia.util.Utils;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

/**
 * Реализация транспортного интерфейса с использованием HTTPS
 */
public final class OfflineHttpsTransport implements ITransport {
    // Заголовки ответа, которые не переносятся в свойства ответа
    private static final List<String> HTTPS_IGNORE_HEADER_NAMES = Arrays.asList(
            "server",
            "x-permitted-cross-domain-policies",
            "x-frame-options",
            "x-ua-compatible",
            "strict-transport-security",
            "x-xss-protection",
            "content-security-policy",
            "set-cookie",
            "x-content-type-options");

    private static class TrustEndpointHostnameVerifier implements HostnameVerifier {
        @Override
        public final boolean verify(String hostname, SSLSession session) {
            return true;
        }
    }

    
    private static final HostnameVerifier TRUST_CURRENT_HOSTNAME = new TrustEndpointHostnameVerifier();
    /**
     * Built once when the class is initialised, so a RuntimeException from trustEndpoint makes the
     * whole class fail to initialise.
     */
    private static final SSLSocketFactory TRUST_CURRENT_ENDPOINT = trustEndpoint();

    // Фабрика сокетов, принимающая любой сертификат сервера; используется только при включённом доверии текущей точке подключения
    private static SSLSocketFactory trustEndpoint() {
        final TrustManager[] trustAllCerts = {
                new X509TrustManager() {
                    @Override
                    public final X509Certificate[] getAcceptedIssuers() {
                        return null;
                    }

                    @Override
                    public final void checkClientTrusted(X509Certificate[] certs, String authType) {}

                    @Override
                    public final void checkServerTrusted(X509Certificate[] certs, String authType) {}
                }
        };

        try {
            SSLContext ctx = SSLContext.getInstance("SSL");
            ctx.init(null, trustAllCerts, new SecureRandom());
            return ctx.getSocketFactory();
        } catch (Exception e) {
            throw new RuntimeException("Конфигурация HTTPS-соединения, безусловно доверяющая точке подключения", e);
        }
    }

    // Определения кодировки сообщения статуса http-запроса
    private static final Pattern CHARSET_PATTERN = Pattern.compile(";charset=(.+)$");
    /**
     * Host from the settings at construction time. It is restored into sharedProperties whenever
     * that holds no host, and it is the name resolved for address fallback when no proxy is set.
     */
    private final String originalHostName;
    private final ConnectionSettings connectionSettings;
    private final Properties clientProps;
    private final Services services;
    private final boolean useAuth;
    /**
     * Shared mutable state: the current host or proxy address, the trust-current-endpoint flag and
     * PASS2 are read and written here across requests.
     */
    private final IDynamicSharedProperty sharedProperties;
    private final MelriniaBadge badge;

    public OfflineHttpsTransport(boolean useAuth, Services services, ConnectionSettings connectionSettings, Properties clientProps, IDynamicSharedProperty sharedProperties) {
        this.useAuth = useAuth;
        this.services = services;
        this.connectionSettings = connectionSettings;
        this.clientProps = clientProps;
        originalHostName = connectionSettings.getHost();
        this.sharedProperties = sharedProperties;
        this.badge = new MelriniaBadge();
    }

    /**
     * Builds an unconnected channel for request.uid. request.param must be non-null, because
     * METHOD is read from it unconditionally. Headers are added in this order: request params,
     * then the per-request properties, then badge headers, then Content-Type, then dashed copies.
     * A later setRequestProperty with the same name replaces an earlier value, so Content-Type
     * always wins over a param of that name.
     */
    private HttpsURLConnection createChannel(ServerRequest request, Properties properties) throws Exception {
        String uid = request.uid;
        Properties param = request.param;
        // Keeps getFullPath from building a URL on a null host, for example on the first request
        // or after the shared host was cleared.
        if (sharedProperties.getHostName() == null) {
            sharedProperties.changeHostName(originalHostName);
        }
        String serviceUrl = services.getServiceUrl(uid);
        URL url = new URL(getFullPath(serviceUrl));
        HttpsURLConnection connection;
        if (connectionSettings.hasProxySettings()) {
            ConnectionProxySettings proxySettings = connectionSettings.getProxySettings();
            connection = (HttpsURLConnection) url.openConnection(
                    new Proxy(
                            Proxy.Type.HTTP,
                            new InetSocketAddress(
                                    proxySettings.getProxyHost(),
                                    proxySettings.getProxyPort()
                            )
                    )
            );
        } else {
            connection = (HttpsURLConnection) url.openConnection();
        }
        // Applied only when the shared flag is set; otherwise the connection keeps its default
        // verifier and socket factory.
        if (sharedProperties.isTrustCurrentEndpoint()) {
            connection.setHostnameVerifier(TRUST_CURRENT_HOSTNAME);
            connection.setSSLSocketFactory(TRUST_CURRENT_ENDPOINT);
        }
        connection.setConnectTimeout(30000);
        // A read timeout of 0 means reads wait indefinitely; only connecting is bounded, at 30
        // seconds.
        connection.setReadTimeout(0);
        connection.setRequestMethod(param.getProperty("METHOD", "POST"));
        connection.setUseCaches(false);

        // Output is enabled only when there is a body; sendRequest writes it after connecting.
        if (request.data != null) {
            connection.setDoOutput(true);
        }

        // Stays 0 for unauthenticated or non-protected requests, and that is the value passed to
        // badge.get.
        int javaVendor = 0;
        if (useAuth && serviceUrl.contains("/protected/")) {
            MelriniaSignerSession transportSession = SignerSessionManager.getTransportSession();
            byte[] ssPassword = SignerSessionManager.getSessionPassword();
            // только если ссылка на пароль тождественно `null`,
            // но не если содержимое массива — `new byte[]{ 0 }`
            boolean isCode21NativeAuth = ssPassword == null && properties.size() != 0;
            javaVendor = dfp.getJavaVendor();
            if (isCode21NativeAuth) {
                // A new session password is taken before signing, so SIG and PASS below both use
                // the fresh password.
                SignerSessionManager.nextSessionPassword();
                ssPassword = SignerSessionManager.getSessionPassword();
                properties.setProperty("SIG", Utils.bytesToHex(transportSession.cmsSign(ssPassword)));

                KeystoreInfo keystoreInfo = transportSession.getKeystoreInfo();
                // Only a file key store passes its id. Other store types pass null, and a hardware
                // device sends its id separately as TOKID.
                properties.setProperty("DSID", dfp.sid(keystoreInfo.getType() == KeystoreType.FILE_KEY_STORE
                        ? keystoreInfo.getId() : null, getAllProperties()));

                if (keystoreInfo.getType() == KeystoreType.HW_DEVICE) {
                    properties.setProperty("TOKID", keystoreInfo.getId());
                }

                properties.setProperty("GI", EnvInfoHelper.getEnvInfo("1", "2", "3"));

                UserProfile profile = new UserProfile();
                properties.setProperty("COMPNAME", profile.getCompName());
                properties.setProperty("USERNAME", profile.getUserName());
                if (profile.hasMacs()) {
                    properties.setProperty("MACS", profile.getMacs());
                }

                properties.setProperty("__V5", "1.7 (ripple)");
            }

            KeyInfo keyInfo = transportSession.getKeyInfo();
            properties.setProperty("LOGIN", String.valueOf(keyInfo.getId()));
            // When there is no session password, a one-byte zero array is hex-encoded instead, so
            // PASS is never absent on protected requests.
            properties.setProperty("PASS", Utils.bytesToHex(ssPassword == null ? new byte[] {(byte) 0x00} : ssPassword));
            // PASS2 comes from a previous response (see the end of sendRequest) and is echoed back
            // only on protected requests.
            if (sharedProperties.getPass2() != null) {
                properties.setProperty("PASS2", sharedProperties.getPass2());
            }
            /**
             * Тип алгоритма подписи
             */
            properties.setProperty("CRYPTO_TYPE", keyInfo.getCryptoType());
        }

        connection.setRequestProperty("ENCODING", "Cp1251");
        connection.setRequestProperty("LOC", "ru_RU");
        connection.setRequestProperty("IP", connectionSettings.getLocalIp());
        connection.setRequestProperty("JAVA_VERSION", System.getProperty("java.version"));
        connection.setRequestProperty("SEQID", Utils.generateSequenceId());
        connection.setRequestProperty("User-Agent", JsBridgeProxy.getUserAgent());
        connection.setRequestProperty("Accept-Language", "ru_RU");

        // Request params go first, so same-named entries in properties overwrite them.
        flushParams(param, connection);
        flushParams(properties, connection);
        proccessRequestAdapter(javaVendor, connection);

        String contentType = services.getService(uid).getContentType();
        connection.setRequestProperty("Content-Type", contentType);

        addDashedHeaders(connection);

        return connection;
    }


    /**
     * Copies each direct key of the Properties into a request header, replacing any earlier value.
     * Entries reachable only through the defaults of a Properties are not enumerated by keys(). A
     * null argument is ignored.
     */
    private void flushParams(Properties properties, HttpsURLConnection connection) {
        if (properties != null) {
            Enumeration keys = properties.keys();
            while(keys.hasMoreElements()) {
                String key = (String)keys.nextElement();
                String val = properties.getProperty(key);
                connection.setRequestProperty(key, val);
            }
        }
    }

    /**
     * Дублирует заголовки, в именах которых присутствуют подчеркивания, под именами с дефисами
     * @param connection
     */
    private void addDashedHeaders(HttpsURLConnection connection) {
        // Must run after every other header is set, since it only sees headers already present.
        // Names starting with "$" are skipped. For example, JAVA_VERSION also becomes JAVA-VERSION
        // with the same value, and modifiedHeaders then lists "JAVA-VERSION" among the
        // comma-joined names. It is empty when no name had an underscore.
        final Map<String, List<String>> headers = connection.getRequestProperties();
        List<String> keys = new ArrayList<>();

        for (String header : headers.keySet()) {
            if (!header.startsWith("$") && header.contains("_")) {
                String modifiedHeader = header.replace("_", "-");
                connection.setRequestProperty(modifiedHeader, connection.getRequestProperty(header));
                keys.add(modifiedHeader);
            }
        }
        // Список добавленных заголовков
        connection.setRequestProperty("modifiedHeaders", String.join(",", keys));
    }

    @Override
    public final ServerResponse doRequest(ServerRequest request) throws Exception {
        // A new Properties per call keeps auth headers and the native-auth branch state from
        // leaking between requests.
        return doRequest(request, new Properties());
    }

    private ServerResponse doRequest(ServerRequest request, Properties properties) throws Exception {
        try {
            return sendRequest(request, properties);
        } catch (SinkerException ex) {
            throw ex;
        }
    }

    /**
     * Loops until a 2xx reply with IBTP_CODE absent or 0, or until an exception. Every pass
     * rebuilds the channel from request and properties, so changes made by the error handling
     * below (reset password, extra auth fields) appear in the next attempt's headers.
     */
    private ServerResponse sendRequest(ServerRequest request, Properties properties) throws Exception {
        HttpsURLConnection connection;
        while (true) {
            if ("CLIENT_INFO".equals(request.uid)
             || "SYNCHRONIZER".equals(request.uid)
             || "CHECK_UPDATES".equals(request.uid)) {
                // These three service ids always carry the client's crypto and platform details. A
                // missing param set is created so that createChannel can read METHOD from it.
                if (request.param == null)
                    request.param = new Properties();
                request.param.put("CRYPTO_TYPE", SignerSessionManager.getTransportSession().getKeyInfo().getCryptoType());
                request.param.put("EXT_CRYPTO_TYPE", getCryptoTypes());
                request.param.put("JAVA_VENDOR", String.valueOf(dfp.getJavaVendor()));
                request.param.put("OS_NAME", System.getProperty("os.name"));
                request.param.put("OS_VERSION", System.getProperty("os.version"));
            }

            connection = createChannel(request, properties);

            try {
                connection.connect();
            }
            catch (IOException ex) {
                // Only the HTTPS check service turns a certificate failure, found anywhere in the
                // cause chain, into TransportException code 3. All other services fall through to
                // address fallback.
                if ("CHECK_HTTPS_CONNECTION".equals(request.uid)) {
                    Throwable tex = ex;
                    while (tex != null) {
                        if (tex instanceof CertificateException)
                            throw new TransportException("Сертификат СП не удалось проверить", 3, tex);
                        tex = tex.getCause();
                    }
                }
                // Если соединение не удалось, перебираем все адреса хоста (или прокси)
                String address = originalHostName;
                ConnectionProxySettings proxySettings = connectionSettings.getProxySettings();
                if (connectionSettings.hasProxySettings()) {
                    address = proxySettings.getProxyHost();
                }
                boolean connected = false;
                try {
                    // Each resolved address is written into sharedProperties before the channel is
                    // rebuilt. Without a proxy, getFullPath then builds the URL from that IP. For
                    // example, if the host resolves to two addresses and the first fails, the
                    // second one is used and stays the shared host for later requests. A lookup
                    // failure leaves connected false.
                    InetAddress[] addressAll = InetAddress.getAllByName(address);
                    for (int i = 0; i < addressAll.length; i++) {
                        try {
                            address = addressAll[i].getHostAddress();
                            Handler.writeDebugLog("Connecting to " + (i + 1) + " of " + addressAll.length + " (" + address + ")...");
                            if (connectionSettings.hasProxySettings())
                                sharedProperties.changeProxyHostName(address);
                            else
                                sharedProperties.changeHostName(address);
                            connection = createChannel(request, properties);
                            connection.connect();
                            connected = true;
                            break;
                        } catch (IOException e) {
                            Handler.writeDebugLog("ERROR: " + e.getMessage());
                        }
                    }
                }
                catch (IOException ex1) {
                    Handler.writeDebugLog("ERROR: " + ex1.getMessage());
                }
                if (!connected) {
                    throw new SinkerException(4, "\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0438" +
                            " \u043a \u0441\u0435\u0440\u0432\u0435\u0440\u0443 \u0431\u0430\u043d\u043a\u0430");
                }

                // With a body the code is read after the body is written (isRequestFailed below).
                int responseCode = request.data == null ? connection.getResponseCode() : 0;
                if (responseCode == 407) {
                    // A retry-count param selects a different message text; both branches throw
                    // code 4 with the original connect failure as cause.
                    if (request.param != null &&
                            request.param.getProperty("retry-count") != null) {
                        throw new SinkerException(4, "\u041e\u0448\u0438\u0431\u043a\u0430" +
                                " \u043f\u0440\u0438 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0438 \u043a \u043f\u0440\u043e\u043a\u0441\u0438-\u0441\u0435\u0440\u0432\u0435\u0440\u0443", ex);
                    } else {
                        throw new SinkerException(4, "\u041e\u0448\u0438\u0431\u043a\u0430 " +
                                "\u0430\u0443\u0442\u0435\u043d\u0442\u0438\u0444\u0438\u043a\u0430\u0446\u0438\u0438 " +
                                "\u043f\u0440\u0438 \u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0438 \u043a " +
                                "\u043f\u0440\u043e\u043a\u0441\u0438-\u0441\u0435\u0440\u0432\u0435\u0440\u0443", ex);
                    }
                }

                if (connectionSettings.hasProxySettings()) {
                    sharedProperties.changeProxyHostName(address);
                } else {
                    sharedProperties.changeHostName(address);
                }
            } catch (RuntimeException ex) {
                throw new SinkerException(4, "\u041f\u0440\u043e\u0432\u0435\u0440\u044c\u0442\u0435 \u043d\u0430\u0441\u0442\u0440\u043e\u0439\u043a\u0438 \u043f\u043e\u0434\u043a\u043b\u044e" +
                        "\u0447\u0435\u043d\u0438\u044f. \u0421\u043b\u0443\u0436\u0435\u0431\u043d\u0430\u044f \u043e\u0448\u0438\u0431\u043a\u0430", ex);
            }

            // Writes the body after connect. request.param must be non-null here for the Format
            // lookup.
            if (request.data != null) {
                ContentTypeFactory.objectToHttpsConnection(
                        request.data, connection, request.param.getProperty("Format"));
            }

            if (!isRequestFailed(connection)) {
                break ;
            }

            if (connection.getResponseCode() == 407) {
                throw new SinkerException(4, "\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u0440\u0438 " +
                        "\u043f\u043e\u0434\u043a\u043b\u044e\u0447\u0435\u043d\u0438\u0438 \u043a \u043f\u0440\u043e\u043a\u0441\u0438-\u0441\u0435\u0440\u0432\u0435\u0440\u0443");
            }

            // A non-2xx reply without an IBTP_CODE gives 0 and ends in the default branch, which
            // throws.
            int errCode = getIbtpErrorCode(connection);
            String message = connection.getResponseMessage();
            String aux;
            if ((aux = connection.getHeaderField("IBTP_MSG")) != null && !aux.trim().isEmpty()) {
                // For example, "text/html;charset=UTF-8" decodes as UTF-8, but "text/html;
                // charset=UTF-8", with a space, does not match the pattern and falls back to
                // Cp1251.
                String encoding = getResponseMessageEncoding(connection.getContentType());
                message = new String(BASE64.decode(aux), encoding);
            }

            // Коды 3, 9, 10 и 11 приводят к повтору запроса
            switch (errCode) {
                case 2:
                    throw new TransportException(message, 1);
                case 3:
                    // The reset feeds the next pass: createChannel reads the session password
                    // again and, with properties now filled, may take the native-auth branch.
                    SignerSessionManager.resetSessionPassword();
                    break;
                case 9:
                    // Codes 9 to 11 let GuiSwingBridge add data to the request from the response
                    // headers before the loop sends it again.
                    GuiSwingBridge.fillOtpExtAuthRequest(request, connection::getHeaderField);
                    break;
                case 10:
                    GuiSwingBridge.fillTokenSerialExtAuthRequest(request, connection::getHeaderField);
                    break;
                case 11:
                    GuiSwingBridge.fillTrustScreenExtAuthRequest(request, "Cp1251", connection::getHeaderField);
                    break;
                default:
                    // Strips the 8-character "SERVER: " prefix. Code 5 gets an INVALID_CLIENT_TYPE
                    // prefix; every remaining code, including 0 and 4, throws SinkerException 4.
                    message = (message.startsWith("SERVER: "))
                            ? message.substring(8)
                            : message;
                    switch (errCode) {
                        case 4:
                            throw new SinkerException(4, message);
                        case 5:
                            message = "INVALID_CLIENT_TYPE " + message;
                    }
                    throw new SinkerException(4, message);
            }
        }

        // попытаться распарсить ответ по заголовку «Content-Type»
        String contentType = connection.getContentType();
        String format = connection.getHeaderField("Format");
        String warnMsg = connection.getHeaderField("WARN");
        String warnMsgId = connection.getHeaderField("WARNID");
        String version = connection.getHeaderField("VERSION");
        // A received PASS2 is stored for later protected requests, which send it back from
        // createChannel.
        String pass2 = connection.getHeaderField("PASS2");
        if (pass2 != null) {
            sharedProperties.changePass2(pass2);
        }

        Properties properties1 = new Properties();
        // The null key of the status line and the listed headers (compared in lower case) are left
        // out. getHeaderField returns one value per name, so repeated headers keep only that
        // value.
        for (String key : connection.getHeaderFields().keySet()) {
            String val = connection.getHeaderField(key);
            if (key != null && !HTTPS_IGNORE_HEADER_NAMES.contains(key.toLowerCase())) {
                properties1.put(key, val);
            }
        }

        Object content = ContentTypeFactory.objectFromHttpsConnection(
                contentType, connection, (format == null) ? "" : format, properties1);

        // A missing Content-Type becomes an empty string; warnMsgId is set only when non-empty.
        ServerResponse response = new ServerResponse(request.uid, content, contentType != null ? contentType : "", warnMsg, version, properties1);
        if (warnMsgId != null && warnMsgId.length() > 0) {
            response.warnMsgId = warnMsgId;
        }
        return response;
    }

    /**
     * Builds a JSON-shaped string, { "allowed": ..., "sign2001": ..., ... "digest2012": ... },
     * from provider ids of the signing, key generation and digest engines for the two named
     * parameter sets. The values are appended without escaping, so a quote in an id would break
     * the shape.
     */
    private String getCryptoTypes() {
        StringBuilder buffer = new StringBuilder(256);
        CryptoFactory.FaultlessCryptoFactory cryptoFactory = CryptoFactory.getFaultlessInstance();
        String pKey = cryptoFactory.getSignEngine(OIDS.getParamsByName(
                "id-GostR3410-2001-CryptoPro-A-ParamSet")).getProvider().getId();
        String pKey2 = cryptoFactory.getSignEngine(OIDS.getParamsByName(
                "id-tc26-gost-3410-12-512-paramSetA")).getProvider().getId();
        String dig = cryptoFactory.getKeyGenerator(OIDS.getParamsByName(
                "id-GostR3410-2001-CryptoPro-A-ParamSet")).getProvider().getId();
        String dig2 = cryptoFactory.getKeyGenerator(OIDS.getParamsByName(
                "id-tc26-gost-3410-12-512-paramSetA")).getProvider().getId();
        String dig3 = cryptoFactory.getDigestEngine().getProvider().getId();
        String dig4 = cryptoFactory.getDigestEngine2012(64).getProvider().getId();
        buffer.append("{ \"allowed\": \"").append(CryptoFactory.getAllowedCrypto());
        buffer.append("\", \"sign2001\": \"").append(pKey);
        buffer.append("\", \"sign2012\": \"").append(pKey2);
        buffer.append("\", \"keygen2001\": \"").append(dig);
        buffer.append("\", \"keygen2012\": \"").append(dig2);
        buffer.append("\", \"digest1994\": \"").append(dig3);
        buffer.append("\", \"digest2012\": \"").append(dig4);
        buffer.append("\" }");
        return buffer.toString();
    }

    /**
     * badge.get receives the vendor value from createChannel (0 unless a protected authenticated
     * request). Its map is copied into a Properties so that flushParams can send it as headers.
     */
    private void proccessRequestAdapter(int jvn, HttpsURLConnection connection) {
        Properties props = new Properties();
        props.putAll(badge.get(jvn));
        flushParams(props, connection);
    }

    /**
     * clientProps becomes the defaults of a new Properties, and proxy settings are added on top.
     * clientProps itself is not modified.
     */
    private Properties getAllProperties() throws Exception {
        Properties aux = new Properties(clientProps);
        if (connectionSettings.hasProxySettings()) {
            ConnectionProxySettings setting = connectionSettings.getProxySettings();
            aux.putAll(setting.getAsProperties());
        }
        return aux;
    }

    private String getFullPath(String uid) {
        String aux = sharedProperties.getHostName();
        int port = connectionSettings.getPort();

        aux += ":" + port;
        if (!aux.startsWith("https://")) {
            aux = "https://" + aux;
        }
        if (uid.startsWith("/")) {
            uid = uid.substring(1);
        }
        if (uid.endsWith("/")) {
            uid = uid.substring(0, uid.length() - 1);
        }
        return aux + '/' + uid;
    }

    private String getResponseMessageEncoding(String contentType)
    {
        Matcher matcher;
        // find() takes the first ";charset=" and everything after it up to the end; without a
        // match, Cp1251 is used.
        if (contentType != null && (matcher = CHARSET_PATTERN.matcher(contentType)).find()) {
            return matcher.group(1);
        }
        return "Cp1251";
    }

    /**
     * A 200 reply with IBTP_CODE "3" still counts as failed; only 2xx with code 0 succeeds.
     */
    private boolean isRequestFailed(HttpsURLConnection connection) throws IOException {
        int responseCode = connection.getResponseCode();
        return !((responseCode >= 200 && responseCode < 300) && (getIbtpErrorCode(connection) == 0));
    }

    private int getIbtpErrorCode(HttpsURLConnection connection) {
        String value = connection.getHeaderField("IBTP_CODE");
        // Only plain digits are accepted, so "-1" or " 3" count as 0. A digit string beyond the
        // int range makes parseInt throw NumberFormatException.
        if (value != null && value.matches("\\d+")) {
            return Integer.parseInt(value);
        }
        return 0;
    }
}
