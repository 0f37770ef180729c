// Stand-in for the bank's server (a server that can't be had): the program. `serve` listens on this
// machine for the client's IBTP and HTTPS transports; the other commands put data into its state folder
// (accounts, employees, operations for a statement, rates, cross rates, permissions, client properties, updates, document
// statuses, documents the bank makes for a client, settings).
// Not the bank's code.
package bankserver;

import bankserver.BankState.Account;
import bankserver.BankState.Document;
import bankserver.BankState.Key;
import bankserver.BankState.Operation;
import bankserver.BankState.Update;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class BankServer {

    private static final String STORE_PASSWORD = "changeit";
    private static final String TRANSPORT_XML = "com/melrinia/sinker/transport/transport.xml";

    private BankServer() {
    }

    public static void main(String[] args) throws Exception {
        Map<String, String> opts = new LinkedHashMap<>();
        List<String> pos = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            if (args[i].startsWith("--") && i + 1 < args.length) {
                opts.put(args[i].substring(2), args[++i]);
            } else {
                pos.add(args[i]);
            }
        }
        String command = pos.isEmpty() ? "serve" : pos.remove(0);
        File dir = new File(opts.getOrDefault("state", "bank-server-state")).getAbsoluteFile();
        BankState state = new BankState(dir);
        state.load();
        switch (command) {
            case "serve": serve(state, opts); return;
            case "add-account": addAccount(state, pos); break;
            case "add-operation": addOperation(state, pos); break;
            case "add-rate": addRate(state, pos); break;
            case "add-cross-rate": addCrossRate(state, pos); break;
            case "set-permission": setPermission(state, pos, false); break;
            case "set-property": setPermission(state, pos, true); break;
            case "add-update": addUpdate(state, pos); break;
            case "set-status": setStatus(state, pos); break;
            case "add-document": addDocument(state, pos); break;
            case "bind-key": bindKey(state, pos); break;
            case "add-employee": addEmployee(state, pos); break;
            case "add-subclient": addSubClient(state, pos); break;
            case "block-key": need(pos, 1); key(state, pos.get(0)).status = "BLOCKED"; break;
            case "set": set(state, pos); break;
            case "add-records": Records.add(state, pos); break;
            case "show": System.out.println(BankState.toJson(summary(state))); return;
            default:
                System.err.println("Команды: serve | add-account CLIENT_ID NUMBER [OPEN_SALDO] [DD.MM.YYYY] [CLOSED_DAY] | add-operation ACCOUNT DD.MM.YYYY"
                        + " debit|credit AMOUNT [CORR_ACC] [CORR_NAME] [PURPOSE] [CORR_INN] | add-rate ISO DD.MM.YYYY RATE [NOMINAL]"
                        + " | add-cross-rate FROM TO DD.MM.YYYY RATE [NOMINAL_FROM] [NOMINAL_TO] | set-permission CLIENT_ID SCHEME MASK|-"
                        + " | set-property CLIENT_ID NAME VALUE|-"
                        + " | add-update VERSION FILE [DESCRIPTION] | set-status DOC_EXTERNAL_ID STATUS [MESSAGE] | add-document CLIENT_ID TYPE FILE.json [STATUS] [MESSAGE]"
                        + " | bind-key KEY_ID CLIENT_ID | block-key KEY_ID | add-employee CLIENT_ID LAST_NAME FIRST_NAME [STATUS] | add-subclient CLIENT_ID SUB_CLIENT_ID | set SETTING VALUE | add-records KIND CLIENT_ID FILE.json | show;"
                        + " параметры: --state DIR --ibtp-port N --https-port N --host NAME --use-https true|false --transport-xml FILE");
                System.exit(2);
        }
        state.save();
        System.out.println("Готово: " + command + " " + String.join(" ", pos));
    }

    // ------------------------------------------------------------------ serve

    private static void serve(BankState state, Map<String, String> opts) throws Exception {
        File dir = state.dir;
        dir.mkdirs();
        state.save();
        int ibtpPort = Integer.parseInt(opts.getOrDefault("ibtp-port", "9091"));
        int httpsPort = Integer.parseInt(opts.getOrDefault("https-port", "9443"));
        String host = opts.getOrDefault("host", "localhost");

        Signatures.ensureProvider();
        KeyPair rsa = gslKey(dir);
        RSAPublicKey pub = (RSAPublicKey) rsa.getPublic();
        String modulus = hex(pub.getModulus());
        String exponent = hex(pub.getPublicExponent());

        Properties conn = new Properties();
        conn.setProperty("USE_HTTPS_ENDPOINT", opts.getOrDefault("use-https", "false"));
        conn.setProperty("HOST", host);
        conn.setProperty("PORT", String.valueOf(ibtpPort));
        conn.setProperty("HTTPS_HOST", host);
        conn.setProperty("HTTPS_PORT", String.valueOf(httpsPort));
        conn.setProperty("RSAMODULUS", modulus);
        conn.setProperty("RSAPUBLICEXPONENT", exponent);
        try (OutputStream out = new FileOutputStream(new File(dir, "connection.properties"))) {
            conn.store(out, "bank-server stand-in: connection settings for the client");
        }

        Map<String, String> uids = services(opts.get("transport-xml"));
        Services services = new Services(state, uids, modulus, exponent);
        Wire wire = new Wire(services::handle);
        wire.listenIbtp(ibtpPort, rsa.getPrivate());
        wire.listenHttps(httpsPort, ssl(dir, host));
        log("Сервер банка (стенд) запущен. Папка состояния: " + dir);
        log("  IBTP:  " + host + ":" + ibtpPort + "   HTTPS: https://" + host + ":" + httpsPort);
        log("  RSAMODULUS=" + modulus);
        log("  RSAPUBLICEXPONENT=" + exponent);
        log("  сертификат HTTPS для клиента: " + new File(dir, "client-truststore.p12") + " (пароль " + STORE_PASSWORD + ")");
        log("  служб в transport.xml: " + uids.size());
    }

    /** Path of every Service of the client's transport.xml -> its uid. */
    private static Map<String, String> services(String file) throws Exception {
        byte[] data = null;
        if (file != null) {
            data = Files.readAllBytes(new File(file).toPath());
        } else {
            try (InputStream in = BankServer.class.getClassLoader().getResourceAsStream(TRANSPORT_XML)) {
                if (in != null) {
                    data = in.readAllBytes();
                }
            }
            File repo = new File("001_com/src/main/resources/" + TRANSPORT_XML);
            if (data == null && repo.isFile()) {
                data = Files.readAllBytes(repo.toPath());
            }
        }
        if (data == null) {
            throw new IllegalStateException("Не найден transport.xml клиента: укажите --transport-xml FILE");
        }
        Map<String, String> uids = new LinkedHashMap<>();
        collect(Xml.parse(data), uids);
        return uids;
    }

    private static void collect(Xml x, Map<String, String> uids) {
        if ("Service".equals(x.name) && x.attr("path") != null && x.attr("id") != null) {
            uids.put(Services.normalize(x.attr("path")), x.attr("id"));
        }
        for (Xml c : x.children) {
            collect(c, uids);
        }
    }

    /** The RSA key of the secure channel (GSL); made on first start. */
    private static KeyPair gslKey(File dir) throws Exception {
        File f = new File(dir, "gsl-rsa.key");
        KeyFactory kf = KeyFactory.getInstance("RSA");
        if (f.isFile()) {
            PrivateKey priv = kf.generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(Files.readString(f.toPath()))));
            java.security.interfaces.RSAPrivateCrtKey crt = (java.security.interfaces.RSAPrivateCrtKey) priv;
            return new KeyPair(kf.generatePublic(new java.security.spec.RSAPublicKeySpec(crt.getModulus(), crt.getPublicExponent())), priv);
        }
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
        g.initialize(2048);
        KeyPair pair = g.generateKeyPair();
        Files.writeString(f.toPath(), Base64.getMimeEncoder().encodeToString(pair.getPrivate().getEncoded()));
        return pair;
    }

    /** TLS with a self-signed certificate for host, localhost and 127.0.0.1 (made with keytool on first start). */
    private static SSLContext ssl(File dir, String host) throws Exception {
        File ks = new File(dir, "https.p12");
        if (!ks.isFile()) {
            String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
            String san = "SAN=dns:localhost,ip:127.0.0.1" + ("localhost".equals(host) ? "" : (host.matches("[\\d.]+") ? ",ip:" : ",dns:") + host);
            run(keytool, "-genkeypair", "-alias", "bank", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=" + host + ", O=Bank server stand-in", "-ext", san, "-storetype", "PKCS12",
                    "-keystore", ks.getPath(), "-storepass", STORE_PASSWORD, "-keypass", STORE_PASSWORD);
            File crt = new File(dir, "https.crt");
            run(keytool, "-exportcert", "-rfc", "-alias", "bank", "-keystore", ks.getPath(), "-storepass", STORE_PASSWORD,
                    "-file", crt.getPath());
            run(keytool, "-importcert", "-noprompt", "-alias", "bank", "-file", crt.getPath(), "-storetype", "PKCS12",
                    "-keystore", new File(dir, "client-truststore.p12").getPath(), "-storepass", STORE_PASSWORD);
        }
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(ks)) {
            store.load(in, STORE_PASSWORD.toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(store, STORE_PASSWORD.toCharArray());
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(kmf.getKeyManagers(), null, null);
        return ctx;
    }

    private static void run(String... cmd) throws Exception {
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        if (p.waitFor() != 0) {
            throw new IllegalStateException("keytool: " + out);
        }
    }

    private static String hex(BigInteger value) {
        String h = value.toString(16).toUpperCase();
        return h.length() % 2 == 0 ? h : "0" + h;
    }

    static synchronized void log(String message) {
        System.out.println(new SimpleDateFormat("HH:mm:ss.SSS").format(new Date()) + " " + message);
    }

    // ------------------------------------------------------------------ data commands

    private static void addAccount(BankState state, List<String> pos) {
        need(pos, 2);
        if (state.client(pos.get(0)) == null) {
            throw new IllegalArgumentException("Клиент " + pos.get(0) + " не найден");
        }
        if (!pos.get(1).matches("\\d{20}") || state.accountByNumber(pos.get(1)) != null) {
            throw new IllegalArgumentException("Неверный или уже существующий номер счета " + pos.get(1));
        }
        Date open = pos.size() > 3 ? BankState.parse(pos.get(3)) : null;
        if (pos.size() > 3 && open == null) {
            throw new IllegalArgumentException("Дата " + pos.get(3) + " не в формате ДД.ММ.ГГГГ");
        }
        Account a = state.addAccount(pos.get(0), pos.get(1), null, open);
        if (pos.size() > 2) {
            a.openSaldo = BankState.dec(pos.get(2)).toPlainString();
        }
        // последний закрытый операционный день по счету
        a.closedDate = pos.size() > 4 ? pos.get(4) : null;
    }

    /** A permission (scheme, mask) or a property (name, value) of the client; "-" takes it back. */
    private static void setPermission(BankState state, List<String> pos, boolean property) {
        need(pos, 3);
        BankState.Client c = state.client(pos.get(0));
        if (c == null) {
            throw new IllegalArgumentException("Клиент " + pos.get(0) + " не найден");
        }
        Map<String, String> map = property ? c.properties : c.permissions;
        if ("-".equals(pos.get(2))) {
            map.remove(pos.get(1));
        } else {
            map.put(pos.get(1), pos.get(2));
        }
    }

    private static void addCrossRate(BankState state, List<String> pos) {
        need(pos, 4);
        Date date = BankState.parse(pos.get(2));
        if (date == null) {
            throw new IllegalArgumentException("Дата " + pos.get(2) + " не в формате ДД.ММ.ГГГГ");
        }
        String from = pos.get(0).toUpperCase();
        String to = pos.get(1).toUpperCase();
        String d = BankState.format(BankState.DATE, date);
        state.crossRates.removeIf(r -> from.equals(r.get("currencyFrom")) && to.equals(r.get("currencyTo")) && d.equals(r.get("rateDate")));
        state.crossRates.add(BankState.row("branchId", state.settings.branchId, "clientCategoryId", "0", "rateDate", d,
                "currencyFrom", from, "currencyTo", to, "rate", BankState.dec(pos.get(3)).toPlainString(),
                "nominalFrom", pos.size() > 4 ? pos.get(4) : "1", "nominalTo", pos.size() > 5 ? pos.get(5) : "1"));
    }

    private static void addOperation(BankState state, List<String> pos) {
        need(pos, 4);
        Account a = state.accountByNumber(pos.get(0));
        if (a == null) {
            throw new IllegalArgumentException("Счет " + pos.get(0) + " не найден");
        }
        if (BankState.parse(pos.get(1)) == null) {
            throw new IllegalArgumentException("Дата " + pos.get(1) + " не в формате ДД.ММ.ГГГГ");
        }
        Operation o = new Operation();
        o.uid = state.nextId();
        o.accountId = a.id;
        o.date = BankState.format(BankState.DATE, BankState.parse(pos.get(1)));
        o.documentDate = o.date;
        o.documentNumber = o.uid;
        String amount = BankState.dec(pos.get(3)).toPlainString();
        if ("debit".equalsIgnoreCase(pos.get(2))) {
            o.debit = amount;
        } else if ("credit".equalsIgnoreCase(pos.get(2))) {
            o.credit = amount;
        } else {
            throw new IllegalArgumentException("Ожидается debit или credit");
        }
        o.corrAcc = pos.size() > 4 ? pos.get(4) : null;
        o.corrName = pos.size() > 5 ? pos.get(5) : null;
        o.paymentPurpose = pos.size() > 6 ? pos.get(6) : null;
        o.corrInn = pos.size() > 7 ? pos.get(7) : null;
        o.corrBankBic = state.settings.bankBic;
        o.corrBankAcc = state.settings.bankCorrAccount;
        o.corrBankName = state.settings.bankName;
        o.created = BankState.now();
        state.operations.add(o);
    }

    private static void addRate(BankState state, List<String> pos) {
        need(pos, 3);
        Date date = BankState.parse(pos.get(1));
        if (date == null) {
            throw new IllegalArgumentException("Дата " + pos.get(1) + " не в формате ДД.ММ.ГГГГ");
        }
        String d = BankState.format(BankState.DATE, date);
        state.rates.removeIf(r -> pos.get(0).equals(r.get("isoCode")) && d.equals(r.get("date")));
        state.rates.add(BankState.row("isoCode", pos.get(0).toUpperCase(), "date", d,
                "cbr", BankState.dec(pos.get(2)).toPlainString(), "nominal", pos.size() > 3 ? pos.get(3) : "1"));
    }

    private static void addUpdate(BankState state, List<String> pos) throws Exception {
        need(pos, 2);
        File src = new File(pos.get(1));
        File folder = new File(state.dir, "updates");
        folder.mkdirs();
        String name = pos.get(0) + "-" + src.getName();
        Files.copy(src.toPath(), new File(folder, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
        Update u = new Update();
        u.version = pos.get(0);
        u.fileId = "update-" + pos.get(0);
        u.file = name;
        u.description = pos.size() > 2 ? pos.get(2) : "Обновление " + pos.get(0);
        state.updates.removeIf(x -> x.version.equals(u.version));
        state.updates.add(u);
    }

    private static void setStatus(BankState state, List<String> pos) {
        need(pos, 2);
        for (Document d : state.documents) {
            if (d.externalId.equals(pos.get(0))) {
                d.status = Integer.parseInt(pos.get(1));
                d.message = pos.size() > 2 ? pos.get(2) : "Состояние изменено банком";
                d.statusChanged = BankState.now();
                return;
            }
        }
        throw new IllegalArgumentException("Документ " + pos.get(0) + " не найден");
    }

    /**
     * A document the bank made for the client (such as an incoming payment request): the fields of the type's
     * definition from a JSON object, its id its externalId (else one is given), status 11 (for acceptance) if none.
     */
    private static void addDocument(BankState state, List<String> pos) throws Exception {
        need(pos, 3);
        Document d = new Document();
        d.clientId = pos.get(0);
        d.type = pos.get(1);
        JsonParser.parseString(Files.readString(new File(pos.get(2)).toPath())).getAsJsonObject().entrySet()
                .forEach(f -> d.content.put(f.getKey(), f.getValue().getAsString()));
        d.externalId = d.content.containsKey("externalId") ? d.content.remove("externalId") : state.nextId();
        d.status = pos.size() > 3 ? Integer.parseInt(pos.get(3)) : 11;
        d.message = pos.size() > 4 ? pos.get(4) : "Ожидает акцепта";
        d.received = d.statusChanged = BankState.now();
        state.documents.add(d);
    }

    private static void bindKey(BankState state, List<String> pos) {
        need(pos, 2);
        Key k = key(state, pos.get(0));
        BankState.Client c = state.client(pos.get(1));
        if (c == null) {
            throw new IllegalArgumentException("Клиент " + pos.get(1) + " не найден");
        }
        BankState.Employee e = new BankState.Employee();
        e.id = state.nextId();
        e.lastName = "Сотрудник ключа " + k.id;
        c.employees.add(e);
        k.clientId = c.id;
        k.employeeId = e.id;
        k.status = "ACTIVE";
    }

    /** add-subclient CLIENT_ID SUB_CLIENT_ID: the client, as a financial control centre (ЦФК), manages the sub-client. */
    private static void addSubClient(BankState state, List<String> pos) {
        need(pos, 2);
        BankState.Client c = state.client(pos.get(0));
        if (c == null || state.client(pos.get(1)) == null) {
            throw new IllegalArgumentException("Клиент " + (c == null ? pos.get(0) : pos.get(1)) + " не найден");
        }
        if (!c.subClients.contains(pos.get(1))) {
            c.subClients.add(pos.get(1));
        }
    }

    private static void addEmployee(BankState state, List<String> pos) {
        need(pos, 3);
        BankState.Client c = state.client(pos.get(0));
        if (c == null) {
            throw new IllegalArgumentException("Клиент " + pos.get(0) + " не найден");
        }
        BankState.Employee e = new BankState.Employee();
        e.id = state.nextId();
        e.lastName = pos.get(1);
        e.firstName = pos.get(2);
        e.status = pos.size() > 3 ? pos.get(3) : null;
        c.employees.add(e);
    }

    private static Key key(BankState state, String id) {
        Key k = state.key(id);
        if (k == null) {
            throw new IllegalArgumentException("Ключ " + id + " не найден");
        }
        return k;
    }

    private static void set(BankState state, List<String> pos) {
        need(pos, 2);
        Gson gson = new Gson();
        JsonObject tree = gson.toJsonTree(state.settings).getAsJsonObject();
        if (!tree.has(pos.get(0)) || "nextId".equals(pos.get(0))) {
            throw new IllegalArgumentException("Настройки " + pos.get(0) + " нет; есть: " + tree.keySet());
        }
        tree.addProperty(pos.get(0), pos.get(1));
        state.settings = gson.fromJson(tree, BankState.Settings.class);
    }

    private static Map<String, Object> summary(BankState state) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("clients", state.clients.size());
        List<String> keys = new ArrayList<>();
        state.keys.forEach(k -> keys.add(k.id + " " + k.status + " клиент " + k.clientId));
        m.put("keys", keys);
        List<String> accounts = new ArrayList<>();
        state.accounts.forEach(a -> accounts.add(a.number + " (" + a.id + ") клиент " + a.clientId + " остаток " + state.balance(a)));
        m.put("accounts", accounts);
        List<String> docs = new ArrayList<>();
        state.documents.forEach(d -> docs.add(d.externalId + " " + d.type + " статус " + d.status + " " + d.message));
        m.put("documents", docs);
        m.put("operations", state.operations.size());
        m.put("updates", state.updates.size());
        return m;
    }

    private static void need(List<String> pos, int n) {
        if (pos.size() < n) {
            throw new IllegalArgumentException("Не хватает аргументов команды");
        }
    }
}
