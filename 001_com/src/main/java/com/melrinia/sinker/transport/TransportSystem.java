/*
 * Lazily creates one shared instance that reads transport.xml and the bank connection settings,
 * builds a fixed pool of transports (HTTPS or IBTP, chosen by the settings) and runs each request
 * on a worker thread. Each worker borrows a transport from a blocking queue and puts it back
 * afterwards. The static doRequest is the entry point: it creates the instance on first use and
 * turns failures into SinkerException. Host, proxy host, second password and trust flag are
 * volatile fields that every transport reads and changes through the IDynamicSharedProperty
 * interface, because each one is given this object. shutdown stops the executor and drops the
 * instance, and reInit builds a fresh one from the settings.
 */
package com.melrinia.sinker.transport;

import com.melrinia.pc_banking.engine.NamedThreadFactory;
import com.melrinia.sinker.SinkerException;
import com.melrinia.util.xml.XMLElement;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.Authenticator;
import java.net.PasswordAuthentication;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TransportSystem implements IDynamicSharedProperty {

    /**
     * Volatile is needed for the double-checked locking in getInstance, so other threads never see
     * a half-built object.
     */
    private static volatile TransportSystem instance;

    private volatile String pass2;
    private volatile String hostName;
    private volatile String proxyHostName;
    /**
     * Capacity equals the number of transports and each taken transport is put back, so put never
     * has to wait for space.
     */
    private ArrayBlockingQueue<ITransport> pool;
    private volatile boolean useHttps;
    private volatile boolean trustCurrentEndpoint;

    private ExecutorService executor;

    /**
     * Any configuration failure escapes as IllegalStateException, so instance stays null and the
     * next getInstance call tries again.
     */
    private TransportSystem() {
        try {
            configure0();
        } catch (Exception e) {
            throw new IllegalStateException("Не удалось проинициализировать транспортную подсистему", e);
        }
    }

    /**
     * Only the second password is cleared; the host names and trust flag keep their values.
     */
    public void reload() {
        pass2 = null;
    }

    private void init(Collection<ITransport> transports) {
        int size = transports.size();

        // With zero transports, both this queue and the fixed thread pool reject the size with
        // IllegalArgumentException, so construction fails.
        pool = new ArrayBlockingQueue<>(size);
        for (ITransport transport : transports) {
            pool.add(transport);
        }

        // One thread per transport lets every transport be in use at once; further submissions
        // wait in the executor's queue.
        executor = Executors.newFixedThreadPool(
                size,
                new NamedThreadFactory("ibtp-transport-thread", Executors.defaultThreadFactory())
        );
    }

    private ServerResponse doSingleRequest(ServerRequest request) throws Exception {
        // get blocks the caller until the worker finishes, and wraps any exception thrown inside
        // in ExecutionException.
        return executor.submit(() -> {
            ITransport transport;
            // Blocks until a transport is free.
            transport = pool.take();
            try {
                return transport.doRequest(request);
            } finally {
                // Runs even when the request throws, so the pool never loses a transport.
                pool.put(transport);
            }
        }).get();
    }

    private void close() {
        // Already queued requests still run; this call does not wait for them.
        executor.shutdown();
    }

    private void configure0() throws Exception {
        // Resolved relative to OfflineIBTPTransport's package, not this class.
        XMLElement xmlElement = loadTransportSettings("transport.xml");

        Services services = new ServicesParser().parse(xmlElement);

        ConnectionSettings connectionSettings = ConnectionSettings.load();
        if (connectionSettings.getHost() == null) {
            throw new IllegalStateException("Не заданы настройки подключения к серверу банка");
        }

        useHttps = connectionSettings.isUseHttps();

        ClientProperties properties = new ClientProperties(connectionSettings.getHost(), services.getRoot());

        properties.load();


        List<ITransport> transports = new ArrayList<>();
        // For example, poolSize="3" with HTTPS enabled gives three OfflineHttpsTransport objects
        // sharing the same services, settings and properties.
        int transportsCount = xmlElement.getIntAttribute("poolSize");
        for (int i = 0; i < transportsCount; i++) {
            if (connectionSettings.isUseHttps()) {
                transports.add(new OfflineHttpsTransport(true, services, connectionSettings, properties.getAll(), this));
            } else {
                transports.add(new OfflineIBTPTransport(true, services, connectionSettings, properties.getAll(), this));
            }
        }


        init(transports);

        if (connectionSettings.isUseHttps() && connectionSettings.hasProxySettings()) {
            ConnectionProxySettings proxySettings;
            proxySettings = connectionSettings.getProxySettings();
            if (proxySettings.getProxyLogin() != null) {
                // The JDK disables Basic authentication for HTTPS proxy tunnelling by default; an
                // empty list enables it.
                System.setProperty("jdk.http.auth.tunneling.disabledSchemes", "");

                // Sets the default Authenticator for the whole JVM, not just these transports.
                Authenticator.setDefault(new Authenticator() {
                    @Override
                    public PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(proxySettings.getProxyLogin(), proxySettings.getProxyPassword());
                    }
                });
            }
        }
    }

    public static void shutdown() {
        if (instance != null) {
            instance.close();
            instance = null;
        }
    }

    public static void reInit() {
        shutdown();
        getInstance();
    }

    public static TransportSystem getInstance() {
        if (instance == null) {
            synchronized (TransportSystem.class) {
                if (instance == null) {
                    instance = new TransportSystem();
                }
            }
        }
        return instance;
    }

    public static ServerResponse doRequest(ServerRequest request) throws SinkerException {
        try {
            return getInstance().doSingleRequest(request);
        } catch (Exception e) {
            if (e instanceof SinkerException) {
                throw (SinkerException) e;
            }
            // Worker failures arrive wrapped: a SinkerException cause is rethrown unchanged, and
            // any other cause becomes code 4 with the cause's message.
            if (e instanceof ExecutionException && e.getCause() != null) {
                if (e.getCause() instanceof SinkerException) {
                    throw (SinkerException) e.getCause();
                }
                throw new SinkerException(4, e.getCause().getMessage(), e);
            }
            throw new SinkerException(4, e.getMessage(), e);
        }
    }

    private static XMLElement loadTransportSettings(String resourceName) throws IOException {
        // The file is decoded as Cp1251; a missing resource gives a null stream and fails here.
        try (Reader transportSettingsReader = new InputStreamReader(OfflineIBTPTransport.class.getResourceAsStream(resourceName), "Cp1251")) {
            return XMLElement.read(transportSettingsReader);
        }
    }

    @Override
    public String getHostName() {
        return hostName;
    }

    @Override
    public void changeHostName(String hostName) {
        this.hostName = hostName;
    }

    @Override
    public String getProxyHostName() {
        return proxyHostName;
    }

    @Override
    public void changeProxyHostName(String proxyHostName) {
        this.proxyHostName = proxyHostName;
    }

    @Override
    public String getPass2() {
        return pass2;
    }

    @Override
    public void changePass2(String pass2) {
        this.pass2 = pass2;
    }

    @Override
    public void trustCurrentEndpoint() {
        // Only a rebuilt instance starts with this flag false again.
        trustCurrentEndpoint = true;
    }

    @Override
    public boolean isTrustCurrentEndpoint() {
        return trustCurrentEndpoint;
    }

    public boolean isUseHttps() {
        return useHttps;
    }
}
