/*
 * Sends a service request to the server over an IBTP connection and turns the reply into a
 * ServerResponse. doRequest wraps sendRequest. sendRequest builds the connection through
 * createChannel, then connects, falling back to each resolved address of the host or proxy. It
 * then streams any request body and acts on the server's response code. createChannel registers
 * the RSA-keyed GSL context and fills request headers from fixed values, request parameters,
 * authentication properties and badge entries. The host name, proxy host and PASS2 live in the
 * shared property object, so they carry over from one request to the next.
 */
package com.melrinia.sinker.transport;

import com.melrinia.net.gsl.GSLContext;
import com.melrinia.net.protocol.IBTPConnection;
import com.melrinia.net.protocol.IBTPResponseHeader;
import com.melrinia.pc_banking.engine.SignerSessionManager;
import com.melrinia.security.OIDS;
import com.melrinia.security.gost.CryptoFactory;
import com.melrinia.security.gost.dfp;
import com.melrinia.security.rsa.RSAPublic;
import com.melrinia.signer.MelriniaSignerSession;
import com.melrinia.signer.entities.KeyInfo;
import com.melrinia.signer.entities.KeystoreInfo;
import com.melrinia.signer.entities.KeystoreType;
import com.melrinia.sinker.Handler;
import com.melrinia.sinker.JsBridgeProxy;
import com.melrinia.sinker.SinkerException;
import com.melrinia.util.Utils;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.util.Enumeration;
import java.util.Properties;

public final class OfflineIBTPTransport implements ITransport{

    private final MelriniaBadge badge;
    private final ConnectionSettings connectionSettings;
    /**
     * When true, requests to service paths containing "/protected/" get login, password and
     * signed-session headers.
     */
    private final boolean useAuth;
    private final Services services;
    private final String originalHostName;
    private final Properties clientProps;

    /**
     * Holds the host name, proxy host name and PASS2 across requests, so a fallback address or a
     * new PASS2 found by one request is used by the next.
     */
    private final IDynamicSharedProperty sharedProperties;

    public OfflineIBTPTransport(boolean useAuth, Services services,
                                ConnectionSettings connectionSettings,
                                Properties clProps, IDynamicSharedProperty sharedProperties) {
        this.useAuth = useAuth;
        this.services = services;
        this.connectionSettings = connectionSettings;
        this.clientProps = clProps;
        // Snapshot of the configured host, used to seed the shared host name and as the name to
        // resolve when connecting fails.
        this.originalHostName = connectionSettings.getHost();
        this.sharedProperties = sharedProperties;

        badge = new MelriniaBadge();
    }
    
  private IBTPConnection createChannel(String uid,  Properties params, Properties authProperties) throws Exception {
      // The shared host name starts out empty, so the first call seeds it from the configured
      // host. After a fallback connection it may hold a numeric address instead (see sendRequest),
      // and later channels target that address.
      if(sharedProperties.getHostName() == null) {
          sharedProperties.changeHostName(originalHostName);
      }
    String host = sharedProperties.getHostName();
    int port = connectionSettings.getPort();
    String moduleString = connectionSettings.getRsaModulus();
    String rsaPublic = connectionSettings.getRsaPublicExponent();
    RSAPublic rsaPubKey = new RSAPublic(Utils.hexToBytes(moduleString), Utils.hexToBytes(rsaPublic));
    // Registers the encryption context under this host and port; the fallback loop in sendRequest
    // copies it under each resolved address so a connection to that address finds it.
    GSLContext.putContext(host, port, GSLContext.createContext(rsaPubKey));

    IBTPConnection connection;

    if (!connectionSettings.hasProxySettings()) {
      connection = new IBTPConnection(host, port);
    } else {
      ConnectionProxySettings proxySettings = connectionSettings.getProxySettings();
      connection = new IBTPConnection(host, port, proxySettings.getProxyHost(), proxySettings.getProxyPort(), proxySettings.getProxyLogin(),
                                      proxySettings.getProxyPassword());
    }

    String serviceName = services.getServiceUrl(uid);
    connection.setServiceName(serviceName);
    connection.setRequestEncoding("Cp1251");

    // Stays 0 unless the protected-service branch runs; it selects which badge entries are sent at
    // the end.
    int cp = 0;
    if (useAuth) {
      if (serviceName.contains("/protected/")) {
        MelriniaSignerSession session = SignerSessionManager.getTransportSession();

        byte[] sessionPass = SignerSessionManager.getSessionPassword();

        // A new signed session starts only when there is no session password and authProperties
        // already holds entries. doRequest passes an empty set, so the first pass only fills
        // LOGIN, PASS and CRYPTO_TYPE. If the server then answers code 3, the password is reset
        // and the retry sees a non-empty set, so this branch runs.
        boolean isNeedNewSession = sessionPass == null && authProperties.size() != 0;
        cp = dfp.getJavaVendor();

        if (isNeedNewSession) {
          SignerSessionManager.nextSessionPassword();
          sessionPass = SignerSessionManager.getSessionPassword();
          // The freshly generated session password is signed with the session key and sent as hex,
          // so the server can check it belongs to this key.
          byte[] signPass = session.cmsSign(sessionPass);
          authProperties.setProperty("SIG", Utils.bytesToHex(signPass));

          KeystoreInfo keystoreInfo = session.getKeystoreInfo();
          // A serial number goes into the session id only for file keystores; every other keystore
          // type passes null.
          String serialNumber = keystoreInfo.getType() == KeystoreType.FILE_KEY_STORE ? keystoreInfo.getId() : null;
          String sid = dfp.sid(serialNumber, getAllProperties());
          authProperties.setProperty("DSID", sid);

          if (keystoreInfo.getType() == KeystoreType.HW_DEVICE) {
              authProperties.setProperty("TOKID", keystoreInfo.getId());
          }
          authProperties.setProperty("GI", EnvInfoHelper.getEnvInfo("1", "2", "3"));
          authProperties.setProperty("User-Agent", JsBridgeProxy.getUserAgent());

          UserProfile profile = new UserProfile();
          authProperties.setProperty("COMPNAME", profile.getCompName());
          authProperties.setProperty("USERNAME", profile.getUserName());
          if (profile.hasMacs()) {
              authProperties.setProperty("MACS", profile.getMacs());
          }
          authProperties.setProperty("__V5", "1.7 (ripple)");
        }

        KeyInfo keyInfo = session.getKeyInfo();
        authProperties.setProperty("LOGIN", String.valueOf(keyInfo.getId()));
        // With no session password yet, a one-byte array is hex-encoded instead, so PASS is always
        // present.
        byte[] tmp = null;
        if (sessionPass == null) {
          tmp = new byte[1];
        }
        authProperties.setProperty("PASS", Utils.bytesToHex(sessionPass != null ? sessionPass : tmp));
        // PASS2 comes from a previous successful response (see response code 0 in sendRequest) and
        // is echoed back only once the server has supplied one.
        if(sharedProperties.getPass2() != null) {
          authProperties.setProperty("PASS2", sharedProperties.getPass2());
        }
        authProperties.setProperty("CRYPTO_TYPE", keyInfo.getCryptoType());
      }
    }

    connection.setRequestProperty("ENCODING", "Cp1251");
    connection.setRequestProperty("LOC", "ru_RU");
	connection.setRequestProperty("IP", connectionSettings.getLocalIp());
	connection.setRequestProperty("JAVA_VERSION", System.getProperty("java.version"));
	connection.setRequestProperty("SEQID", Utils.generateSequenceId());

    // Headers are applied in this order: fixed values, request parameters, authentication
    // properties, then badge entries.
    flushParams(params, connection);
    flushParams(authProperties, connection);
    proccessRequestAdapter(cp, connection);
    return connection;
  }

  private void flushParams(Properties params, IBTPConnection connection) {
    if (params != null) {
      // keys() lists only entries stored directly in the Properties object, not its defaults, so
      // default values are not sent.
      Enumeration enm = params.keys();
      while (enm.hasMoreElements()) {
        String key = (String) enm.nextElement();
        connection.setRequestProperty(key, params.getProperty(key));
      }
    }
  }


  @Override
  public final ServerResponse doRequest(ServerRequest request) throws Exception {
    Properties props = new Properties();
    return doRequest(request, props);
  }

  /**
   * A SinkerException, including TransportException, passes through unchanged. Any other failure
   * is rethrown as a plain Exception whose message starts with "Error connecting to the bank
   * server."
   */
  private ServerResponse doRequest(ServerRequest request, Properties props)
      throws Exception {
    try {
      return sendRequest(request, props);
    } catch (SinkerException e) {
      throw e;
    } catch (Throwable e) {
			String msg = "Ошибка при подключении к банковскому серверу. ";
			// These two exception types get advice to check connection settings in place of their
			// own message; all others append their raw message, which may be null.
			if (e instanceof StringIndexOutOfBoundsException
					|| e instanceof EOFException) {
				msg += "Проверьте настройки подключения.";
      }

			else {
    	  msg += e.getMessage();
			}
      throw new Exception(msg, e);
    }
  }

  private ServerResponse sendRequest(ServerRequest request, Properties authProperties) throws Exception {
    // Only these three service ids get the client's crypto providers, Java vendor and OS name and
    // version added. A parameter set is created if the request has none.
    if ("CLIENT_INFO".equals(request.uid) || "SYNCHRONIZER".equals(request.uid) || "CHECK_UPDATES".equals(request.uid)) {
      if(request.param == null) {
        request.param = new Properties();
      }
      MelriniaSignerSession session = SignerSessionManager.getTransportSession();
      request.param.put("CRYPTO_TYPE", session.getKeyInfo().getCryptoType());
      request.param.put("EXT_CRYPTO_TYPE",getCryptoTypes());

      request.param.put("JAVA_VENDOR", String.valueOf(dfp.getJavaVendor()));
      request.param.put("OS_NAME",System.getProperty("os.name"));
      request.param.put("OS_VERSION",System.getProperty("os.version"));
    }

    IBTPConnection connection = null;

    try {
      connection = createChannel(request.uid, request.param, authProperties);
      try {
        connection.connect();
      } catch (IOException e) {
          // Try every resolved address of the host (or proxy) in turn
          String host = originalHostName;
          int port = connectionSettings.getPort();
          ConnectionProxySettings proxy = connectionSettings.getProxySettings();
          if (connectionSettings.hasProxySettings()) {
              host = proxy.getProxyHost();
              port = proxy.getProxyPort();
          }
          // If the name cannot be resolved, that IOException escapes instead of the original
          // connect failure.
          InetAddress[] addresses = InetAddress.getAllByName(host);
          String currentAddress = host;
          for (int i = 0; i < addresses.length; i++) {
              try {
                  currentAddress = addresses[i].getHostAddress();
                  Handler.writeDebugLog("Connecting to " + (i + 1) + " of " + addresses.length + " (" + currentAddress + ")...");
                  GSLContext.putContext(currentAddress, port, GSLContext.getContext(host, port));
                  connection.setConnectingHost(currentAddress);
                  connection.connect();
                  if (connection.isConnected()) {
                      break;
                  }
              } catch (IOException ex) {
                  Handler.writeDebugLog("ERROR: " + ex.getMessage());
              }
          }
          // On success, the address that connected is stored as the proxy host or the server host,
          // whichever was used. If every address failed, the first connect exception is rethrown.
          if (connection.isConnected()) {
              if (connectionSettings.hasProxySettings()) {
                  sharedProperties.changeProxyHostName(currentAddress);
              } else {
                  sharedProperties.changeHostName(currentAddress);
              }
          } else {
              throw e;
          }
      }

      // connect returned without connecting, so the proxy refused. Status 407 on a request without
      // a "retry-count" parameter gives "Proxy server authentication error"; every other case
      // gives "Error connecting to proxy server".
      if (!connection.isConnected()) {
        IBTPResponseHeader header = connection.getResponseHeader();
        boolean canRetry = (request.param == null || request.param.getProperty("retry-count") == null);
        if ((header != null) && (header.getResponseCode() == 407) && canRetry) {
          throw new Exception("Ошибка аутентификации при подключении к прокси-серверу");
        }
        throw new Exception("Ошибка при подключении к прокси-серверу");
      }

      if (request.data != null) {
        String format = request.param.getProperty("Format");
        ContentTypeFactory.objectToConnection(request.data, connection, format);
      }

      // Code 0 means success. Codes 3, 9, 10 and 11 adjust state or the request and resend it with
      // the same authProperties. Code 2 means an invalid certificate. Every other code becomes an
      // exception.
      int responseCode = connection.getResponseCode();
      switch(responseCode) {
        case 0:
          String contentType = connection.getContentType();
          String format = connection.getResponseProperty("Format");
          String warn = connection.getResponseProperty("WARN");
          String warnId = connection.getResponseProperty("WARNID");
          String version = connection.getResponseProperty("VERSION");
          String newPass2 = connection.getResponseProperty("PASS2");
          if (newPass2 != null) {
            sharedProperties.changePass2(newPass2);
          }

          IBTPResponseHeader header = connection.getResponseHeader();
          Enumeration enumeration = header.keys();
          // Stays null when the response header has no keys, so ServerResponse receives null
          // rather than an empty set.
          Properties props = null;
          while (enumeration.hasMoreElements()) {
            if (props == null) {
              props = new Properties();
            }
            String key = (String) enumeration.nextElement();
            props.put(key, header.get(key));
          }
          if (format == null) {
            format = "";
          }
          Object data = ContentTypeFactory.objectFromConnection(contentType, connection, format, props);
          ServerResponse response =  new ServerResponse(request.uid, data, contentType != null ? contentType : "", warn, version, props);
          if (warnId != null && warnId.length() > 0)
              response.warnMsgId = warnId;
          return response;
        case 3:
          // Clearing the session password makes the resend start a new signed session, because
          // authProperties is no longer empty by then.
          SignerSessionManager.resetSessionPassword();
          return sendRequest(request, authProperties);
        case 10:
          GuiSwingBridge.fillTokenSerialExtAuthRequest(request, connection::getResponseProperty);
          return sendRequest(request, authProperties);
        case 11:
          String requestEncoding = connection.getRequestProperty("ENCODING");
          GuiSwingBridge.fillTrustScreenExtAuthRequest(request, requestEncoding, connection::getResponseProperty);
          return sendRequest(request, authProperties);
        case 9:
          GuiSwingBridge.fillOtpExtAuthRequest(request, connection::getResponseProperty);
          return sendRequest(request, authProperties);
        case 2:
            throw new TransportException(connection.getResponseMessage(), TransportException.INVALID_CERT);
        default:

          String message = connection.getResponseMessage();
          // A message such as "SERVER: Access denied" is reported as "Access denied"; code 4 keeps
          // that text with code 4, and code 5 prefixes INVALID_CLIENT_TYPE.
          if (message.startsWith("SERVER: ")) {
            message = message.substring("SERVER: ".length());
          }
          if (responseCode == 4) {
            throw new SinkerException(4, message);
          }
          if (responseCode == 5) {
            message = "INVALID_CLIENT_TYPE " + message;
          }
          throw new Exception(message);
      }
    } catch (Throwable e) {
      // This also covers failures from nested resends. A connection marked cancelled turns any
      // failure into a "Cancelled" TransportException with CONNECTION_CANCELED.
      if (connection != null && connection.wasCancelled()) {
          throw new TransportException("Отменено", TransportException.CONNECTION_CANCELED);
      }
      throw e;
    }
  }

  /**
   * Builds a flat JSON object with seven string fields: the allowed crypto setting plus the
   * provider ids for signing, key generation and digests under the 2001/1994 and 2012 GOST
   * parameter sets.
   */
  private String getCryptoTypes() {
      CryptoFactory.FaultlessCryptoFactory cf = CryptoFactory.getFaultlessInstance();

      String signProv2001 = cf.getSignEngine(OIDS.getParamsByName("id-GostR3410-2001-CryptoPro-A-ParamSet")).getProvider().getId();
      String signProv2012 = cf.getSignEngine(OIDS.getParamsByName("id-tc26-gost-3410-12-512-paramSetA")).getProvider().getId();

      String keygenProv2001 = cf.getKeyGenerator(OIDS.getParamsByName("id-GostR3410-2001-CryptoPro-A-ParamSet")).getProvider().getId();
      String keygenProv2012 = cf.getKeyGenerator(OIDS.getParamsByName("id-tc26-gost-3410-12-512-paramSetA")).getProvider().getId();

      String digestProv1994 = cf.getDigestEngine().getProvider().getId();
      String digestProv2012 = cf.getDigestEngine2012(64).getProvider().getId();

      StringBuilder builder = new StringBuilder(256);
      builder.append("{ \"allowed\": \"").append(CryptoFactory.getAllowedCrypto());
      builder.append("\", \"sign2001\": \"").append(signProv2001);
      builder.append("\", \"sign2012\": \"").append(signProv2012);
      builder.append("\", \"keygen2001\": \"").append(keygenProv2001);
      builder.append("\", \"keygen2012\": \"").append(keygenProv2012);
      builder.append("\", \"digest1994\": \"").append(digestProv1994);
      builder.append("\", \"digest2012\": \"").append(digestProv2012);
      builder.append("\" }");

      return builder.toString();
  }

  private void proccessRequestAdapter(int crypro, IBTPConnection connection) {
    Properties props = new Properties();
    // Entries are copied into a fresh Properties object so flushParams can enumerate them like the
    // other header sets.
    props.putAll(badge.get(crypro));
    flushParams(props, connection);
  }

  private Properties getAllProperties() throws Exception {
    // Client properties act as defaults here, so proxy settings added by putAll take precedence
    // over any client property with the same key.
    Properties props = new Properties(clientProps);
    if (connectionSettings.hasProxySettings()) {
      props.putAll(connectionSettings.getProxySettings().getAsProperties());
    }
    return props;
  }

}
