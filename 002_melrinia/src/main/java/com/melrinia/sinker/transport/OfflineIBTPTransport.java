/*
 * Sends one ServerRequest to the bank server over an IBTP connection and turns the reply into a
 * ServerResponse. doRequest wraps sendRequest, which adds client and crypto details for some
 * request ids and gets a configured connection from createChannel. createChannel sets the
 * RSA-based GSL context, the proxy, the auth properties for protected services and the badge
 * properties. sendRequest then connects, falling back across every resolved address, and acts on
 * the numeric response code, re-sending the same request for codes 3, 9, 10 and 11. The
 * sharedProperties object carries the chosen host, proxy host and PASS2 value from one request to
 * the next.
 */
package com.melrinia.sinker.transport;

import com.melrinia.net.gsl.GSLContext;
import com.melrinia.net.protocol.IBTPConnection;
import com.melrinia.net.protocol.IBTPResponseHeader;
import com.melrinia.security.CryptoEngine;
import com.melrinia.security.CryptoHelper;
import com.melrinia.security.OIDS;
import com.melrinia.security.gost.CryptoFactory;
import com.melrinia.security.rsa.RSAPublic;
import com.melrinia.sinker.Handler;
import com.melrinia.sinker.SinkerException;
import com.melrinia.util.Utils;

import java.io.EOFException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.Enumeration;
import java.util.Properties;

public final class OfflineIBTPTransport implements ITransport
{
  /**
   * When false, no login, session or signature properties are added, even for protected services.
   */
  private final boolean useAuth;
  private final Services services;
  private final ConnectionSettings connectionSettings;
  private final IDynamicSharedProperty sharedProperties;
  /**
   * Host from the settings at construction; it seeds the shared host name when that is unset and
   * is the name resolved again when a connect fails.
   */
  private final String originalHostName;
  private final Properties clientProps;
  private final MelriniaBadge badge;

  public OfflineIBTPTransport(boolean useAuth,
                              Services services,
                              ConnectionSettings connectionSettings,
                              Properties clientProps,
                              IDynamicSharedProperty props)
  {
    this.useAuth = useAuth;
    this.services = services;
    this.connectionSettings = connectionSettings;
    this.clientProps = clientProps;
    originalHostName = this.connectionSettings.getHost();
    sharedProperties = props;
    badge = new MelriniaBadge();
  }

  /**
   * Builds an unconnected connection for the service mapped from the request uid. It applies the
   * fixed headers first, then the request params (carray), then the auth properties (props), then
   * the badge properties, in that order.
   */
  private IBTPConnection createChannel(String name, Properties carray, Properties props) throws Exception
  {
    // Once a failover in sendRequest stores a working address here, later channels use that
    // address instead of the configured host.
    if (sharedProperties.getHostName() == null)
      sharedProperties.changeHostName(originalHostName);
    String host = sharedProperties.getHostName();
    int port = connectionSettings.getPort();

    String rsaKeyModulus = connectionSettings.getRsaModulus();
    String rsaPublicExponent = connectionSettings.getRsaPublicExponent();
    byte[] rsaModulus = Utils.hexToBytes(rsaKeyModulus);
    byte[] rsaExp = Utils.hexToBytes(rsaPublicExponent);
    RSAPublic rsaPublic = new RSAPublic(rsaModulus, rsaExp);
    GSLContext context = GSLContext.createContext(rsaPublic);
    // The context is registered per host and port; sendRequest copies this entry to each resolved
    // address so a fallback connection finds it.
    GSLContext.putContext(host, port, context);
    IBTPConnection ibtp = null;
    if (!connectionSettings.hasProxySettings())
    {
      ibtp = new IBTPConnection(host, port);
    }
    else
    {
      ConnectionProxySettings proxySettings =
              connectionSettings.getProxySettings();
      ibtp = new IBTPConnection(host, port, proxySettings.getProxyHost(),
              proxySettings.getProxyPort(),
              proxySettings.getProxyLogin(),
              proxySettings.getProxyPassword());
    }
    String servName = services.getServiceUrl(name);
    ibtp.setServiceName(servName);
    ibtp.setRequestEncoding("Cp1251");
    // selects the badge passed to the request adapter
    int sep = 0;
    if (useAuth && servName.contains("/protected/"))
    {
      CryptoHelper helper = CryptoHelper.getInstance(services.getRoot());
      CryptoEngine key = CryptoHelper.getEngine(services.getRoot());
      byte[] session = helper.getSessionPassword();
      // A new session starts only when there is no session password and props already holds
      // entries. From doRequest, props starts empty, so the first protected request sends no
      // signature. Props is filled below with LOGIN, PASS and CRYPTO_TYPE, and resends reuse the
      // same props. So after a code-3 reset, a null session password on the next pass takes this
      // branch.
      boolean isNewSession = session == null && props.size() != 0;
      sep = key.getJavaVersion();
      if (isNewSession)
      {
        URL ksFile = key.getKeystoreURL();
        GuiSwingBridge.showKeystorePinCodeDialog(key, ksFile);
        GuiSwingBridge.showKeyPasswordDialog(key);
        helper.nextSessionPassword();
        session = helper.getSessionPassword();
        // The fresh session password is signed as CMS when the keystore supports trust signing,
        // otherwise with a plain signature, and sent as hex in SIG.
        byte[] sign = key.isTrustSignSupported(ksFile) ? key.signCMS(session, null, false) : key.sign(session);
        String sign64 = Utils.bytesToHex(sign);
        props.setProperty("SIG", sign64);
        // The DSID value is computed from the client properties plus any proxy settings.
        props.setProperty("DSID", key.sid(getAllProperties()));
        if (key.getHwDeviceSerial() != null)
          props.setProperty("TOKID", Utils.bytesToHex(key.getHwDeviceSerial()));
        UserProfile upi = new UserProfile();
        props.setProperty("COMPNAME", upi.getCompName());
        props.setProperty("USERNAME", upi.getUserName());
        if (upi.hasMacs())
          props.setProperty("MACS", upi.getMacs());

        props.setProperty("__V5", "1.7 (ripple)");
      }
      String SN = key.getKeySN();
      props.setProperty("LOGIN", SN);
      // With no session password, PASS carries the hex of a single zero byte rather than being
      // left out.
      String sessionHex = Utils.bytesToHex(session == null ? new byte[]{0} : session);
      props.setProperty("PASS", sessionHex);
      // PASS2 is the value a previous response returned in its PASS2 header.
      if (sharedProperties.getPass2() != null)
        props.setProperty("PASS2", sharedProperties.getPass2());
      props.setProperty("CRYPTO_TYPE", key.getSignProvider().getId());
    }

    ibtp.setRequestProperty("ENCODING", "Cp1251");
    ibtp.setRequestProperty("LOC", "ru_RU");
    ibtp.setRequestProperty("IP", connectionSettings.getLocalIp());
    ibtp.setRequestProperty("JAVA_VERSION", System.getProperty("java.version"));
    ibtp.setRequestProperty("SEQID", Utils.generateSequenceId());
    flushParams(carray, ibtp);
    flushParams(props, ibtp);
    proccessRequestAdapter(sep, ibtp);
    return ibtp;
  }

  /**
   * A null Properties is ignored. Each key is cast to String, so only String keys are expected.
   */
  private void flushParams(Properties carray, IBTPConnection ibtp)
  {
    if (carray != null)
    {
      Enumeration enu = carray.keys();
      while (enu.hasMoreElements())
      {
        String key = (String) enu.nextElement();
        ibtp.setRequestProperty(key, carray.getProperty(key));
      }
    }
  }

  @Override
  public final ServerResponse doRequest(ServerRequest req) throws Exception
  {
    return doRequest(req, new Properties());
  }

  /**
   * SinkerException and TransportException reach the caller unchanged. Any other failure is
   * wrapped in an Exception with a connection-error prefix. StringIndexOutOfBounds and EOF
   * failures get a hint to check the connection settings instead of their own message.
   */
  private ServerResponse doRequest(ServerRequest req, Properties props) throws Exception
  {
    try
    {
      return sendRequest(req, props);
    }
    catch (SinkerException se)
    {
      throw se;
    }
    catch (TransportException te)
    {
      throw te;
    }
    catch (Throwable e)
    {
      String head = "Ошибка при подключении к банковскому серверу. ";
      if (e instanceof StringIndexOutOfBoundsException || e instanceof EOFException)
        throw new Exception(head + "Проверьте настройки подключения.", e);
      else
        throw new Exception(head + e.getMessage(), e);
    }
  }

  private ServerResponse sendRequest(ServerRequest req, Properties props) throws Exception
  {
    String root = services.getRoot();

    // These three uids get crypto, Java vendor and OS details added to req.param, which is created
    // if null. The values are put again on every resend.
    if ("CLIENT_INFO".equals(req.uid) || "SYNCHRONIZER".equals(req.uid) || "CHECK_UPDATES".equals(req.uid))
    {
      if (req.param == null)
        req.param = new Properties();
      req.param.put("CRYPTO_TYPE", CryptoHelper.getEngine(root).getSignProvider().getId());
      req.param.put("EXT_CRYPTO_TYPE", getCryptoTypes());
      req.param.put("JAVA_VENDOR", CryptoHelper.getEngine(root).getJavaVendor());
      req.param.put("OS_NAME", System.getProperty("os.name"));
      req.param.put("OS_VERSION", System.getProperty("os.version"));
    }
    IBTPConnection ibtp = null;
    try
    {
      ibtp = createChannel(req.uid, req.param, props);
      try
      {
        ibtp.connect();
      }
      catch (IOException e)
      {
        // try every address the host (or proxy) resolves to
        String host = originalHostName;
        int port = connectionSettings.getPort();
        ConnectionProxySettings proxySettings = connectionSettings.getProxySettings();
        if (connectionSettings.hasProxySettings())
        {
          host = proxySettings.getProxyHost();
          port = proxySettings.getProxyPort();
        }
        InetAddress[] addrs = InetAddress.getAllByName(host);
        for (int i = 0; i < addrs.length && !ibtp.isConnected(); i++)
        {
          try
          {
            String addr = addrs[i].getHostAddress();
            Handler.writeDebugLog("Connecting to " + (i + 1) + " of " + addrs.length + " (" + addr + ")...");
            GSLContext.putContext(addr, port, GSLContext.getContext(host, port));
            ibtp.setConnectingHost(addr);
            ibtp.connect();
            if (ibtp.isConnected())
            {
              if (connectionSettings.hasProxySettings())
              {
                sharedProperties.changeProxyHostName(addr);
              }
              else
              {
                sharedProperties.changeHostName(addr);
              }
            }
          }
          catch (IOException ex)
          {
            Handler.writeDebugLog("ERROR: " + ex.getMessage());
          }
        }
        if (!ibtp.isConnected())
        {
          throw e;
        }
      }
      // The connect returned without an exception but no connection is open. A 407 proxy reply
      // gives a proxy-authentication message unless the request carries a retry-count param; any
      // other case gives a general proxy error.
      if (!ibtp.isConnected())
      {
        IBTPResponseHeader headers = ibtp.getResponseHeader();
        if (headers != null && headers.getResponseCode() == HttpURLConnection.HTTP_PROXY_AUTH &&
                (req.param == null || req.param.getProperty("retry-count") == null))
        {
          throw new Exception("Ошибка аутентификации при подключении к прокси-серверу");
        }
        throw new Exception("Ошибка при подключении к прокси-серверу");
      }
      // The body is written through ContentTypeFactory using the request's Format param as its
      // encoding.
      if (req.data != null)
      {
        String encoding = req.param.getProperty("Format");
        ContentTypeFactory.objectToConnection(req.data, ibtp, encoding);
      }
      String mes;
      ServerResponse rsp;
      int respCode = ibtp.getResponseCode();
      switch (respCode)
      {
        case 0:
          String type = ibtp.getContentType();
          String encoding = ibtp.getResponseProperty("Format");
          String warn = ibtp.getResponseProperty("WARN");
          String warnId = ibtp.getResponseProperty("WARNID");
          String version = ibtp.getResponseProperty("VERSION");
          String pass2 = ibtp.getResponseProperty("PASS2");
          // The stored value is sent back as PASS2 on later protected requests.
          if (pass2 != null)
          {
            sharedProperties.changePass2(pass2);
          }
          IBTPResponseHeader rspHeaders = ibtp.getResponseHeader();
          Enumeration enu = rspHeaders.keys();
          // Stays null when the response has no headers, and null is then passed on to the content
          // decoder and the response.
          Properties oProps = null;
          while (enu.hasMoreElements())
          {
            if (oProps == null)
              oProps = new Properties();
            String key = (String) enu.nextElement();
            oProps.put(key, rspHeaders.get(key));
          }
          // A missing Format header is passed on as an empty string.
          if (encoding == null) encoding = "";
          Object obj = ContentTypeFactory.objectFromConnection(type, ibtp, encoding, oProps);
          rsp = new ServerResponse(
                  req.uid, //ID
                  obj, //obj
                  type != null ? type : "",
                  warn, version, oProps);
          if (warnId != null && warnId.length() > 0)
            rsp.warnMsgId = warnId;
          return rsp;
        case 2:
          throw new TransportException(ibtp.getResponseMessage(), 1);
        // The session password is reset and the same request is sent again with the same props.
        // createChannel can then start a new signed session.
        case 3:
          CryptoHelper helper = CryptoHelper.getInstance(root);
          helper.resetSessionPassword();
          return sendRequest(req, props);
        // A leading "SERVER: " is stripped from the message. Code 4 becomes a SinkerException;
        // code 5 is prefixed with INVALID_CLIENT_TYPE. For example, code 7 with "SERVER: denied"
        // throws Exception("denied").
        default:
          mes = ibtp.getResponseMessage();
          if (mes.startsWith("SERVER: "))
            mes = mes.substring("SERVER: ".length());
          if (respCode == 4)
            throw new SinkerException(4, mes);
          if (respCode == 5)
            mes = "INVALID_CLIENT_TYPE " + mes;
          throw new Exception(mes);
        // Codes 9, 10 and 11 ask the GUI bridge to add extra authentication data to req, then send
        // the request again.
        case 9:
          GuiSwingBridge.fillOtpExtAuthRequest(req, ibtp);
          return sendRequest(req, props);
        case 10:
          GuiSwingBridge.fillTokenSerialExtAuthRequest(req, ibtp);
          return sendRequest(req, props);
        case 11:
          GuiSwingBridge.fillTrustScreenExtAuthRequest(root, req, ibtp);
          return sendRequest(req, props);
      }
    }
    catch (Throwable thr)
    {
      // If the connection reports it was cancelled, any failure becomes TransportException code 0.
      if (ibtp != null && ibtp.wasCancelled())
      {
        throw new TransportException("Отменено", 0);
      }
      throw thr;
    }
  }

  /**
   * Returns a JSON-style object string with the allowed-crypto value and the provider ids for
   * signing and key generation under two parameter sets, plus two digest engines.
   */
  private String getCryptoTypes()
  {
    CryptoFactory.FaultlessCryptoFactory factory = CryptoFactory.getFaultlessInstance();
    String sign2001 = factory.getSignEngine(
            OIDS.getParamsByName("id-GostR3410-2001-CryptoPro-A-ParamSet")).
            getProvider().getId();
    String sign2012 = factory.getSignEngine(
            OIDS.getParamsByName("id-tc26-gost-3410-12-512-paramSetA")).
            getProvider().getId();
    String keygen2001 = factory.getKeyGenerator(
            OIDS.getParamsByName("id-GostR3410-2001-CryptoPro-A-ParamSet")).
            getProvider().getId();
    String keygen2012 = factory.getKeyGenerator(
            OIDS.getParamsByName("id-tc26-gost-3410-12-512-paramSetA")).
            getProvider().getId();
    String digest1994 = factory.getDigestEngine().getProvider().getId();
    String digest2012 = factory.getDigestEngine2012(64).getProvider().getId();

    StringBuilder sb = new StringBuilder(256);
    sb.append("{ \"allowed\": \"").append(CryptoFactory.getAllowedCrypto()).append("\"");
    sb.append(", \"sign2001\": \"").append(sign2001).append("\"");
    sb.append(", \"sign2012\": \"").append(sign2012).append("\"");
    sb.append(", \"keygen2001\": \"").append(keygen2001).append("\"");
    sb.append(", \"keygen2012\": \"").append(keygen2012).append("\"");
    sb.append(", \"digest1994\": \"").append(digest1994).append("\"");
    sb.append(", \"digest2012\": \"").append(digest2012).append("\"");
    sb.append(" }");
    return sb.toString();
  }

  /**
   * Copies the badge properties for the given selector into a new Properties and sends each one as
   * a request header.
   */
  private void proccessRequestAdapter(int sep, IBTPConnection ibtp)
  {
    Properties props = new Properties();
    props.putAll(this.badge.get(sep));
    flushParams(props, ibtp);
  }

  /**
   * Client properties act as defaults of the new Properties and are not copied into it; proxy
   * settings are put on top as direct entries.
   */
  private Properties getAllProperties() throws Exception
  {
    Properties props = new Properties(clientProps);
    if (connectionSettings.hasProxySettings())
    {
      props.putAll(connectionSettings
              .getProxySettings()
              .getAsProperties());
    }
    return props;
  }
}
