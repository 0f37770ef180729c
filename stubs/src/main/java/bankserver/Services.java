// Stand-in for the bank's server (a server that can't be had): what it does for each request uid of the
// client (registration, key checks, session authentication, synchronisation steps, updates, OTP
// confirmation, images, key certificates, statement import). Wire formats: see GSLContext and
// IBTPConnection of com.melrinia.net.
// Not the bank's code.
package bankserver;

import bankserver.BankState.Account;
import bankserver.BankState.Client;
import bankserver.BankState.Confirmation;
import bankserver.BankState.Document;
import bankserver.BankState.Employee;
import bankserver.BankState.ExtOper;
import bankserver.BankState.Key;
import bankserver.BankState.Login;
import bankserver.BankState.Operation;
import bankserver.BankState.Session;
import bankserver.BankState.Update;
import bankserver.Wire.Reply;
import bankserver.Wire.Request;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class Services {

    private static final long SESSION_TTL = 30 * 60 * 1000L;
    private static final SecureRandom RANDOM = new SecureRandom();

    private final BankState state;
    private final Map<String, String> uidByPath;
    private final String rsaModulus;
    private final String rsaExponent;

    Services(BankState state, Map<String, String> uidByPath, String rsaModulus, String rsaExponent) {
        this.state = state;
        this.uidByPath = uidByPath;
        this.rsaModulus = rsaModulus;
        this.rsaExponent = rsaExponent;
    }

    /** Dispatches one request; the state is read before and written after, under one lock. */
    Reply handle(Request req) {
        String path = normalize(req.path);
        String uid = uidByPath.get(path);
        synchronized (state) {
            try {
                state.load();
                if (uid == null) {
                    return Reply.error(4, "Служба " + req.path + " не найдена");
                }
                BankServer.log(req.channel + " " + uid + " (" + req.path + ") от " + req.address);
                Key key = null;
                Reply reply;
                if (path.contains("/protected/")) {
                    Object auth = authenticate(req);
                    if (auth instanceof Reply) {
                        state.save();
                        return (Reply) auth;
                    }
                    key = (Key) auth;
                }
                reply = dispatch(uid, req, key);
                if (key != null) {
                    reply.headers.put("PASS2", hex(random(16)));
                }
                state.save();
                return reply;
            } catch (ServerError e) {
                BankServer.log("  отказ: " + e.getMessage());
                return Reply.error(e.code, e.getMessage());
            } catch (Exception e) {
                BankServer.log("  ошибка: " + e);
                e.printStackTrace();
                return Reply.error(4, "Ошибка сервера банка: " + e.getMessage());
            }
        }
    }

    static String normalize(String path) {
        String p = path == null ? "" : path.trim();
        while (p.startsWith("/")) {
            p = p.substring(1);
        }
        while (p.endsWith("/")) {
            p = p.substring(0, p.length() - 1);
        }
        return "/" + p;
    }

    private Reply dispatch(String uid, Request req, Key key) throws Exception {
        switch (uid) {
            case "CHECK_HTTPS_CONNECTION": return Reply.of("text/plain", "OK".getBytes(Xml.CP1251));
            case "REG_KEY": return registerKey(req);
            case "TEST_KEY": return testKey(req);
            case "GET_CLIENT_INFO": return clientName(req);
            case "CLIENT_INFO": return clientInfo(key);
            case "SYNCHRONIZER": return synchronize(req, key);
            case "CHECK_UPDATES": return checkUpdates(req);
            case "FILE_PART": return filePart(req);
            case "GET_CONFIRMATION_INFO": return confirmationInfo(req, key);
            case "SEND_OTP_SMS": return sendOtp(req, key);
            case "CONFIRM_DOC": return confirmDoc(req, key);
            case "GET_IMAGE": return image(req);
            case "EXPORT_KEY_CERTIFICATE": return keyCertificate(req, key);
            case "IMPORT_EXT_OPERS": return importExtOpers(req, key);
            case "GET_CLIENT_TOKENS": return clientTokens(key);
            default: throw new ServerError(4, "Запрос " + uid + " сервером не поддерживается");
        }
    }

    // ------------------------------------------------------------------ authentication

    /**
     * @return the key of the request, or the reply that refuses it. LOGIN is the key id the server gave;
     * a LOGIN it does not know is accepted when the signed session password holds with one of the
     * registered keys (the session then remembers that LOGIN).
     */
    private Object authenticate(Request req) throws Exception {
        String login = BankState.nz(req.header("LOGIN"));
        String pass = req.header("PASS");
        Key key = state.key(login);
        Session session = null;
        for (Session s : state.sessions) {
            if (login.equals(s.login) && (key == null || key.id.equals(s.keyId))) {
                session = s;
            }
        }
        if (key == null && session != null) {
            key = state.key(session.keyId);
        }
        long now = System.currentTimeMillis();
        boolean valid = key != null && session != null && pass != null && pass.equalsIgnoreCase(session.pass)
                && now - session.lastUse < SESSION_TTL && !"00".equals(pass);
        if (!valid) {
            String sig = req.header("SIG");
            if (sig == null || pass == null || "00".equals(pass)) {
                return Reply.error(3, "Требуется новый сеанс");
            }
            Key signer = null;
            String reason = "ключ не найден";
            for (Key k : key != null ? java.util.Collections.singletonList(key) : state.keys) {
                reason = Signatures.verifyCms(unhex(sig), publicKey(k), unhex(pass));
                if (reason == null) {
                    signer = k;
                    break;
                }
            }
            if (key == null && signer == null) {
                return Reply.error(4, "Ключ " + login + " не зарегистрирован в банке");
            }
            login(key != null ? key : signer, req, signer != null);
            if (signer == null) {
                return Reply.error(4, "Подпись сеансового ключа не прошла проверку: " + reason);
            }
            key = signer;
            state.sessions.removeIf(s -> s.login != null && s.login.equals(login));
            session = new Session();
            session.keyId = key.id;
            session.login = login;
            session.pass = pass;
            state.sessions.add(session);
        }
        if ("BLOCKED".equals(key.status)) {
            return Reply.error(4, "Ключ " + key.id + " заблокирован");
        }
        if (key.clientId == null) {
            return Reply.error(4, "Ключ " + key.id + " еще не привязан банком к клиенту");
        }
        session.lastUse = now;
        return key;
    }

    private void login(Key key, Request req, boolean ok) {
        Login l = new Login();
        l.id = state.logins.stream().mapToLong(x -> x.id).max().orElse(0) + 1;
        l.clientId = key.clientId;
        l.keyId = key.id;
        l.owner = ownerName(key);
        l.channel = req.channel;
        l.time = BankState.format(BankState.TIMESTAMP, new Date());
        l.address = req.address;
        l.result = ok ? "OK" : "ERR";
        state.logins.add(l);
    }

    private String ownerName(Key key) {
        Client c = key.clientId == null ? null : state.client(key.clientId);
        if (c != null) {
            for (Employee e : c.employees) {
                if (e.id.equals(key.employeeId)) {
                    return e.fullName();
                }
            }
        }
        return "";
    }

    private static PublicKey publicKey(Key key) throws Exception {
        return Signatures.publicKey(unhex(key.publicKey));
    }

    // ------------------------------------------------------------------ registration

    private Reply registerKey(Request req) throws Exception {
        Xml client = Xml.parse(req.body);
        Xml pub = client.child("PublicKey");
        if (pub == null || pub.attr("encoded") == null) {
            throw new ServerError(4, "В запросе на регистрацию нет открытого ключа");
        }
        byte[] spki = unhex(pub.attr("encoded"));
        Signatures.publicKey(spki); // ключ должен разбираться
        for (Key k : state.keys) {
            if (k.publicKey.equalsIgnoreCase(pub.attr("encoded"))) {
                throw new ServerError(4, "Этот открытый ключ уже зарегистрирован (ключ " + k.id + ")");
            }
        }
        Map<String, String> ownerAttrs = client.child("KeyOwner") == null ? new HashMap<>() : client.child("KeyOwner").attrPairs();
        Client owner;
        Xml org = client.child("OrganizationInfo");
        if (org != null) {
            owner = newClient(client, org.attrPairs());
        } else {
            owner = findClientOf(ownerAttrs);
        }
        Key key = new Key();
        key.id = state.nextId();
        key.publicKey = pub.attr("encoded").toUpperCase();
        key.paramId = pub.attr("paramId");
        key.provider = pub.attr("provider");
        key.tokenSerial = pub.attr("tokenSerial");
        key.algorithm = pub.child("algorithm") == null ? Signatures.keyOid(spki) : pub.child("algorithm").attr("name");
        key.created = BankState.now();
        if (owner != null) {
            key.clientId = owner.id;
            key.employeeId = employeeFor(owner, ownerAttrs).id;
            key.status = "ACTIVE";
        } else {
            key.status = "NEW";
        }
        state.keys.add(key);
        BankServer.log("  зарегистрирован ключ " + key.id + (owner == null ? " (ожидает привязки к клиенту)" : " клиента " + owner.id));
        Map<String, Object> result = new LinkedHashMap<>();
        // systemId/systemName - клиент в системе банка (его БД у клиента называется по systemId)
        result.put("systemId", owner == null ? null : owner.id);
        result.put("systemName", owner == null ? null : owner.name);
        result.put("keyId", key.id);
        result.put("status", key.status);
        result.put("bankSystemId", String.valueOf(state.settings.systemId));
        result.put("bankName", state.settings.bankName);
        return json(result);
    }

    private Client newClient(Xml xml, Map<String, String> org) {
        Client c = new Client();
        c.id = state.nextId();
        c.name = org.get("ORGANIZATION_NAME");
        c.fullName = org.get("FULL_ORGANIZATION_NAME");
        c.nameEn = org.get("ORGANIZATION_NAME_EN");
        c.inn = org.get("INN");
        c.kpp = org.get("KPP");
        c.ogrn = org.get("OGRN");
        c.okpo = org.get("OKPO");
        c.type = org.get("TYPE");
        c.address = org.get("ADDRESS");
        c.factAddress = org.get("FACT_ADDRESS");
        c.phone = org.get("NOTIFICATION_PHONE");
        c.email = org.get("EMAIL");
        if (xml.child("AdditionalInfo") != null) {
            c.lockWord = xml.child("AdditionalInfo").attrPairs().get("LOCK_WORD");
        }
        c.created = BankState.now();
        c.permissions.put("opers", "r"); // выписка
        if (c.name == null || c.name.trim().isEmpty()) {
            throw new ServerError(4, "Не указано наименование организации");
        }
        for (Client other : state.clients) {
            if (c.inn != null && !c.inn.isEmpty() && c.inn.equals(other.inn) && BankState.nz(c.kpp).equals(BankState.nz(other.kpp))) {
                throw new ServerError(4, "Клиент с ИНН " + c.inn + " уже зарегистрирован");
            }
        }
        state.clients.add(c);
        for (Xml bank : xml.all("Bank")) {
            String bic = bank.child("BIC") == null ? null : bank.child("BIC").attr("code");
            Xml accounts = bank.child("ClientAccounts");
            for (Xml acc : accounts == null ? new ArrayList<Xml>() : accounts.all("Account")) {
                String number = acc.attr("number");
                if (number == null || !number.matches("\\d{20}")) {
                    throw new ServerError(4, "Неверный номер счета: " + number);
                }
                Account existing = state.accountByNumber(number);
                if (existing != null && existing.clientId != null) {
                    throw new ServerError(4, "Счет " + number + " принадлежит другому клиенту");
                }
                if (existing != null) {
                    existing.clientId = c.id;
                } else {
                    state.addAccount(c.id, number, bic, null);
                }
            }
        }
        BankServer.log("  зарегистрирован клиент " + c.id + " " + c.name);
        return c;
    }

    /** The client of an employee with the key owner's identity card (or full name). */
    private Client findClientOf(Map<String, String> owner) {
        for (Client c : state.clients) {
            for (Employee e : c.employees) {
                boolean card = owner.get("IDCARD_NUMBER") != null && owner.get("IDCARD_NUMBER").equals(e.idCardNumber)
                        && BankState.nz(owner.get("IDCARD_SERIAL")).equals(BankState.nz(e.idCardSerial));
                boolean name = owner.get("IDCARD_NUMBER") == null && owner.get("LAST_NAME") != null
                        && owner.get("LAST_NAME").equals(e.lastName) && BankState.nz(owner.get("FIRST_NAME")).equals(BankState.nz(e.firstName))
                        && BankState.nz(owner.get("MIDDLE_NAME")).equals(BankState.nz(e.middleName));
                if (card || name) {
                    return c;
                }
            }
        }
        return null;
    }

    private Employee employeeFor(Client c, Map<String, String> owner) {
        for (Employee e : c.employees) {
            if (BankState.nz(owner.get("LAST_NAME")).equals(BankState.nz(e.lastName))
                    && BankState.nz(owner.get("FIRST_NAME")).equals(BankState.nz(e.firstName))
                    && BankState.nz(owner.get("MIDDLE_NAME")).equals(BankState.nz(e.middleName))) {
                return e;
            }
        }
        Employee e = new Employee();
        e.id = state.nextId();
        e.lastName = owner.get("LAST_NAME");
        e.firstName = owner.get("FIRST_NAME");
        e.middleName = owner.get("MIDDLE_NAME");
        e.position = owner.get("POSITION");
        e.phone = c.phone;
        e.idCardType = owner.get("IDCARD_TYPE");
        e.idCardSerial = owner.get("IDCARD_SERIAL");
        e.idCardNumber = owner.get("IDCARD_NUMBER");
        Date issued = BankState.parse(owner.get("IDCARD_ISSUE_DATE"));
        e.idCardIssueDate = issued == null ? null : BankState.format(BankState.DATE, issued);
        e.idCardIssuer = owner.get("IDCARD_ISSUER");
        e.idCardCodeSubdivision = owner.get("IDCARD_CODE_SUBDIVISION");
        e.idCardOther = owner.get("IDCARD_OTHER");
        c.employees.add(e);
        return e;
    }

    // ------------------------------------------------------------------ key checks

    /** keyId, message, signature in a KEY=value body: the key must be known and the signature hold. */
    private Key checkSignedMessage(Request req) throws Exception {
        Map<String, String> body = mapBody(req.body);
        String keyId = firstOf(body, "keyId", "KEY_ID");
        Key key = keyId == null ? null : state.key(keyId.trim());
        if (key == null) {
            throw new ServerError(4, "Ключ " + keyId + " не зарегистрирован в банке");
        }
        String message = BankState.nz(firstOf(body, "message", "MESSAGE"));
        byte[] signature = decodeSignature(BankState.nz(firstOf(body, "signature", "SIGNATURE")));
        PublicKey pk = publicKey(key);
        String reason = Signatures.verifyCms(signature, pk, message.getBytes(StandardCharsets.UTF_8), message.getBytes(Xml.CP1251));
        if (reason != null && (Signatures.verifyRaw(signature, pk, message.getBytes(StandardCharsets.UTF_8), Signatures.keyOid(unhex(key.publicKey)))
                || Signatures.verifyRaw(signature, pk, message.getBytes(Xml.CP1251), Signatures.keyOid(unhex(key.publicKey))))) {
            reason = null;
        }
        if (reason != null) {
            throw new ServerError(4, "Подпись ключом " + key.id + " не прошла проверку: " + reason);
        }
        return key;
    }

    private Reply testKey(Request req) throws Exception {
        Key key = checkSignedMessage(req);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("result", "OK");
        r.put("keyId", key.id);
        r.put("status", key.status);
        return json(r);
    }

    private Reply clientName(Request req) throws Exception {
        Key key = checkSignedMessage(req);
        Client c = key.clientId == null ? null : state.client(key.clientId);
        if (c == null) {
            throw new ServerError(4, "Ключ " + key.id + " еще не привязан банком к клиенту");
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("name", c.name);
        r.put("clientId", c.id);
        r.put("keyId", key.id);
        r.put("status", key.status);
        return json(r);
    }

    private Reply clientInfo(Key key) {
        Client c = state.client(key.clientId);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("id", c.id);
        r.put("name", c.name);
        r.put("inn", c.inn);
        r.put("kpp", c.kpp);
        List<Map<String, String>> accounts = new ArrayList<>();
        for (Account a : state.accountsOf(c.id)) {
            accounts.add(BankState.row("id", String.valueOf(a.id), "account", a.number, "bic", a.bic,
                    "currency", a.currency, "openDate", a.openDate));
        }
        r.put("accounts", accounts);
        return json(r);
    }

    // ------------------------------------------------------------------ synchronisation

    private Reply synchronize(Request req, Key key) throws Exception {
        String step = firstOf(req.headers, "SYNC_STEP", "STEP", "ACTION");
        Xml request = req.body.length == 0 ? new Xml("sync") : Xml.parse(req.body);
        Xml header = request.child("header");
        String since = header == null ? null : (header.child("timestamp") != null ? header.child("timestamp").text : header.attr("timestamp"));
        Date sinceDate = BankState.parse(since == null ? null : since.trim());
        // the client of the request's header (the mounted client database) must be the key's
        String asked = header == null ? null : header.attr("client");
        if (asked != null && !asked.equals(key.clientId)) {
            throw new ServerError(4, "Ключ " + key.id + " не принадлежит клиенту " + asked);
        }
        Client client = state.client(key.clientId);
        Xml reply = new Xml("sync");
        Xml rHeader = reply.add("header");
        Xml body = reply.add("body");
        String now = BankState.now();
        if (step == null) {
            throw new ServerError(4, "Не указан шаг синхронизации (SYNC_STEP)");
        }
        switch (step.toUpperCase()) {
            case "SYNCCLIENTINFO": syncClientInfo(client, key, header == null ? null : header.child("login_info"), rHeader, body); break;
            case "SYNCREFS": syncRefs(header, body); break;
            case "SYNCDOCS": syncDocs(client, request.path("body/documents"), body); break;
            case "SYNCSTATUSES": syncStatuses(client, sinceDate, body); break;
            case "SYNCOPERS": syncOpers(client, request.path("body/accounts"), body); break;
            case "SYNCRECORDS": Records.sync(state.dir, client.id, body); break;
            default: throw new ServerError(4, "Шаг синхронизации " + step + " не поддерживается");
        }
        rHeader.add("timestamp").text(now);
        return Reply.of("xml", reply.bytes()).gzip();
    }

    private void syncClientInfo(Client c, Key key, Xml loginInfo, Xml header, Xml body) {
        advance(c, 5);
        for (Map.Entry<String, String> p : state.settings.systemProperties.entrySet()) {
            header.add("property").set("name", p.getKey()).set("value", p.getValue());
        }
        // the organization's own data, which the client prints on its statements and documents (the client's
        // properties below: the header's properties are the bank's, shared by every client of the install)
        String[][] own = {{"NAME", c.fullName != null && !c.fullName.isEmpty() ? c.fullName : c.name}, {"INN", c.inn}, {"KPP", c.kpp}};
        body.add("publicgsl").set("RSAPublicExponent", rsaExponent).set("RSAModulus", rsaModulus);
        StringBuilder banks = new StringBuilder();
        for (Map<String, String> b : state.banks) {
            if (b.get("branchId") != null) {
                banks.append("ID=").append(b.get("branchId")).append("\tBIC=").append(b.get("bic"))
                        .append("\tNAME=").append(b.get("name")).append('\n');
            }
        }
        body.add("banks").text(banks.toString().trim());

        Xml x = body.add("client").add("client");
        attr(x, "ID", c.id);
        attr(x, "NAME", c.name);
        attr(x, "FULL_NAME", c.fullName);
        attr(x, "NAME_EN", c.nameEn);
        attr(x, "INN", c.inn);
        attr(x, "KPP", c.kpp);
        attr(x, "OGRN", c.ogrn);
        attr(x, "OKPO", c.okpo);
        attr(x, "TYPE", c.type);
        attr(x, "ADDRESS", c.address);
        attr(x, "FACT_ADDRESS", c.factAddress);
        attr(x, "PHONE", c.phone);
        attr(x, "EMAIL", c.email);
        List<Account> accounts = state.accountsOf(c.id); // the client's branch: that of its first account's bank
        attr(x, "BRANCH_ID", accounts.isEmpty() ? null : state.branch(accounts.get(0).bic).get("branchId"));
        for (String[] p : own) { // and as the client's own properties, which the statement forms read
            if (p[1] != null) {
                x.add("property").set("NAME", p[0]).set("VAL", p[1]);
            }
        }
        for (Map.Entry<String, String> p : c.properties.entrySet()) {
            x.add("property").set("NAME", p.getKey()).set("VAL", p.getValue());
        }
        for (Map.Entry<String, String> p : c.permissions.entrySet()) {
            x.add("permission").set("SCHEME", p.getKey()).set("MASK", p.getValue());
        }
        // a financial control centre (ЦФК) gets its sub-clients (multiclient) and their accounts beside its own; each
        // account names its client (CLIENT_ID)
        for (String sub : c.subClients) {
            x.add("multiclient").set("ID", sub).set("NAME", state.client(sub).name);
            accounts.addAll(state.accountsOf(sub));
        }
        Map<String, Xml> byBic = new LinkedHashMap<>();
        for (Account a : accounts) {
            Xml bank = byBic.get(a.bic);
            if (bank == null) {
                bank = x.add("Bank");
                for (Map<String, String> b : state.banks) {
                    if (a.bic.equals(b.get("bic"))) {
                        bank.set("NAME", b.get("name")).set("BRANCH_ID", b.get("branchId")).set("BIC_ACC", b.get("account"));
                    }
                }
                bank.add("BIC").set("TYPE", "BIC").set("CODE", a.bic);
                bank.add("ClientAccounts");
                byBic.put(a.bic, bank);
            }
            bank.child("ClientAccounts").add("Account").set("NUMBER", a.number).set("CURRENCY", a.currency)
                    .set("CREATE_DATE", a.openDate).set("IBANK_CODE", a.id).set("CLIENT_ID", a.clientId)
                    .set("BALANCE", state.balance(a).toPlainString());
        }
        Xml employees = x.add("ClientEmployees");
        for (Employee e : c.employees) {
            employees.add("employeeInfo").set("ID", e.id).set("NAME", e.fullName()).set("FIRST_NAME", e.firstName)
                    .set("LAST_NAME", e.lastName).set("PATRONYMIC", e.middleName).set("POSITION", e.position)
                    .set("STATUS", e.status == null ? "ACTIVE" : e.status).set("DEPARTMENT_CODE", "0").set("ROLE", "SIGNER")
                    .set("IDCARD_TYPE", e.idCardType).set("IDCARD_SERIAL", e.idCardSerial).set("IDCARD_NUMBER", e.idCardNumber)
                    .set("IDCARD_ISSUE_DATE", e.idCardIssueDate).set("IDCARD_ISSUER", e.idCardIssuer)
                    .set("IDCARD_CODE_SUBDIVISION", e.idCardCodeSubdivision).set("IDCARD_OTHER", e.idCardOther);
        }

        List<Login> logins = new ArrayList<>();
        for (Login l : state.logins) {
            if (c.id.equals(l.clientId)) {
                logins.add(l);
            }
        }
        // the client asks for the logins since its last sync (login_info timestamp) and replaces its list with the one sent
        Date loginsSince = loginInfo == null ? null : BankState.parse(loginInfo.attr("timestamp"));
        if (!logins.isEmpty() && (loginsSince == null || BankState.parse(logins.get(logins.size() - 1).time).after(loginsSince))) {
            Xml diff = body.add("login_info").add("diff");
            for (Login l : logins.subList(Math.max(0, logins.size() - 50), logins.size())) {
                diff.add("insert").text(String.join("\n", String.valueOf(l.id), "0", l.channel, l.time, l.address,
                        l.result, l.owner, "1", region(l.address), "1"));
            }
        }

        Xml certs = body.add("certificates");
        Xml k2e = body.add("key_2_employee");
        for (Key k : state.keys) {
            if (c.id.equals(k.clientId) && !"BLOCKED".equals(k.status)) {
                Xml cert = certs.add("cert").set("id", k.id).set("signGroup", "1");
                Date created = BankState.parse(k.created);
                String lastLogin = null;
                for (Login l : state.logins) {
                    if (k.id.equals(l.keyId) && "OK".equals(l.result)) {
                        lastLogin = l.time;
                    }
                }
                // the key's validity, state (2, active, as the client numbers the states of its keys), kind (0 file,
                // 1 device) and last login, which the client's key records (GET_KEYS_INFO) and print stamps show
                cert.add("CERTIFICATE").set("KEY_ID", k.id).set("OWNER", ownerName(k)).set("ALGORITHM", k.algorithm)
                        .set("PARAMS", k.paramId).set("CREATED", k.created).set("VALID_TO", created == null ? null
                                : BankState.format(BankState.TIMESTAMP, new Date(created.getTime() + state.settings.keyValidityDays * 86400000L)))
                        .set("STATUS", "2").set("TYPE", k.tokenSerial == null ? "0" : "1").set("LAST_LOGIN", lastLogin).text(k.publicKey);
                if (k.employeeId != null) {
                    k2e.add("key").set("id", k.id).set("employee_id", k.employeeId);
                }
            }
        }
        Xml signNum = body.add("sign_num_info");
        for (Account a : state.accountsOf(c.id)) {
            signNum.add("info").set("account", a.number).set("branch_id", state.settings.branchId)
                    .set("sign_num", "1").set("by_account", "1");
        }
        for (String type : state.settings.nonPaymentSignTypes) {
            signNum.add("info").set("type", type).set("sign_num", "1").set("by_account", "0");
        }
    }

    /** Where a login came from, as far as the address tells. */
    private static String region(String address) {
        try {
            java.net.InetAddress a = java.net.InetAddress.getByName(address);
            return a.isLoopbackAddress() || a.isSiteLocalAddress() || a.isLinkLocalAddress() ? "Локальная сеть" : "Не определен";
        } catch (IOException e) {
            return "Не определен";
        }
    }

    private static void attr(Xml x, String name, String value) {
        if (value != null) {
            x.add("attr").set("NAME", name).set("VAL", value);
        }
    }

    private void syncRefs(Xml header, Xml body) {
        Map<String, String> known = new HashMap<>();
        Xml refsHeader = header == null ? null : header.child("refs");
        if (refsHeader != null) {
            for (Xml r : refsHeader.all("ref")) {
                known.put(r.attr("name"), r.attr("version"));
            }
        }
        Xml refs = body.add("refs");
        Map<String, List<Map<String, String>>> books = new LinkedHashMap<>();
        books.put("bic", state.banks);
        books.put("currency", state.currencies);
        books.put("rate", state.rates);
        List<Map<String, String>> crossRates = new ArrayList<>();
        books.put("cross_rate", crossRates);
        List<Map<String, String>> branches = new ArrayList<>();
        for (Map<String, String> b : state.banks) {
            if (b.get("branchId") != null) {
                branches.add(BankState.row("branchId", b.get("branchId"), "bik", b.get("bic"), "name", b.get("name"),
                        "shortName", b.get("name")));
                for (Map<String, String> r : state.crossRates) { // the bank's cross rates hold at each of its branches
                    Map<String, String> rate = new LinkedHashMap<>(r);
                    rate.put("branchId", b.get("branchId"));
                    crossRates.add(rate);
                }
            }
        }
        books.put("bank_branches", branches);
        books.putAll(state.books);
        for (Map.Entry<String, List<Map<String, String>>> book : books.entrySet()) {
            String version = state.refVersion(book.getValue());
            if (version.equals(known.get(book.getKey()))) {
                continue;
            }
            Xml ref = refs.add("ref").set("name", book.getKey()).set("version", version);
            for (Map<String, String> row : book.getValue()) {
                Xml r = ref.add("row");
                for (Map.Entry<String, String> f : row.entrySet()) {
                    r.set(f.getKey(), f.getValue());
                }
            }
        }
    }

    private void syncDocs(Client c, Xml documents, Xml body) throws Exception {
        Xml result = body.add("documents");
        if (documents == null) {
            return;
        }
        for (Xml d : documents.all("document")) {
            String contentText = d.child("content") == null ? "" : BankState.nz(d.child("content").text);
            Map<String, String> content = mapBody(contentText.getBytes(StandardCharsets.UTF_8));
            Document doc = null;
            if (d.attr("externalId") != null && !d.attr("externalId").isEmpty()) {
                for (Document x : state.documents) {
                    if (x.externalId.equals(d.attr("externalId")) && c.id.equals(x.clientId)) {
                        doc = x;
                    }
                }
            }
            Xml r = result.add("document").set("id", d.attr("id"));
            if (doc != null && doc.status != 7 && doc.status != 9 && doc.status != 4) {
                r.set("externalId", doc.externalId).set("status", doc.status)
                        .set("message", "Документ уже в обработке, изменения не приняты");
                continue;
            }
            if (doc == null) {
                doc = new Document();
                doc.externalId = state.nextId();
                doc.clientId = c.id;
                state.documents.add(doc);
            }
            doc.clientDocId = d.attr("id");
            doc.type = d.attr("type");
            doc.version = d.attr("version") == null ? 1 : Integer.parseInt(d.attr("version"));
            doc.content = content;
            doc.received = BankState.now();
            doc.signKeys.clear();
            doc.attachments.clear();
            for (Xml a : d.all("attach")) {
                doc.attachments.put(a.attr("name"), BankState.nz(a.text).trim());
            }
            List<String> reasons = new ArrayList<>();
            for (Xml s : d.all("sign")) {
                Key k = state.key(BankState.nz(s.attr("keyId")));
                if (k == null || !c.id.equals(k.clientId) || !"ACTIVE".equals(k.status)) {
                    reasons.add("ключ " + s.attr("keyId") + " не принадлежит клиенту");
                    continue;
                }
                String reason = Signatures.verifyCms(decodeSignature(BankState.nz(s.text).trim()), publicKey(k),
                        contentText.getBytes(Xml.CP1251), contentText.getBytes(StandardCharsets.UTF_8));
                if (reason == null) {
                    doc.signKeys.add(k.id);
                } else {
                    reasons.add("ключ " + k.id + ": " + reason);
                }
            }
            String problem = doc.signKeys.isEmpty() ? (reasons.isEmpty() ? "документ не подписан" : String.join("; ", reasons)) : checkDocument(c, doc);
            if (problem != null) {
                setStatus(doc, 7, problem);
            } else if ("doc/payment".equals(doc.type) && BankState.dec(doc.content.get("AMOUNT")).compareTo(BankState.dec(state.settings.confirmOver)) > 0) {
                setStatus(doc, 9, "Требуется подтверждение одноразовым паролем");
            } else {
                setStatus(doc, 4, "Принят банком");
                recall(c, doc);
            }
            BankServer.log("  документ " + doc.externalId + " (" + doc.type + ") статус " + doc.status + ": " + doc.message);
            r.set("externalId", doc.externalId).set("status", doc.status).set("message", doc.message)
                    .set("statusDate", doc.statusChanged);
        }
    }

    /**
     * An accepted recall (doc/recall) stops the client's document it names (RECALL_DOC_ID, the client's id of it) while
     * the bank has not executed it: that one is rejected as recalled; a recall of a document already executed, rejected
     * or unknown is rejected itself.
     */
    private void recall(Client c, Document doc) {
        if (!"doc/recall".equals(doc.type)) {
            return;
        }
        String id = BankState.nz(doc.content.get("RECALL_DOC_ID"));
        for (Document x : state.documents) {
            if (c.id.equals(x.clientId) && x != doc && (id.equals(x.clientDocId) || id.equals(x.externalId))) {
                if (x.status == 4 || x.status == 5 || x.status == 9) {
                    setStatus(x, 7, "Отозван клиентом (отзыв № " + doc.content.get("NUM_DOC") + ")");
                } else {
                    setStatus(doc, 7, "документ " + id + " не может быть отозван: " + x.message);
                }
                return;
            }
        }
        setStatus(doc, 7, "отзываемый документ " + id + " не найден");
    }

    /** Rules the bank checks for a payment: its own account, an amount, enough money. */
    private String checkDocument(Client c, Document doc) {
        if (!"doc/payment".equals(doc.type)) {
            return null;
        }
        Account a = state.accountByNumber(BankState.nz(doc.content.get("PAYER_ACCOUNT")));
        if (a == null || !c.id.equals(a.clientId)) {
            return "счет плательщика " + doc.content.get("PAYER_ACCOUNT") + " не принадлежит клиенту";
        }
        BigDecimal amount;
        try {
            amount = BankState.dec(doc.content.get("AMOUNT"));
        } catch (NumberFormatException e) {
            return "неверная сумма " + doc.content.get("AMOUNT");
        }
        if (amount.signum() <= 0) {
            return "сумма платежа должна быть больше нуля";
        }
        if (state.balance(a).compareTo(amount) < 0) {
            return "недостаточно средств на счете " + a.number;
        }
        return null;
    }

    private void setStatus(Document doc, int status, String message) {
        doc.status = status;
        doc.message = message;
        doc.statusChanged = BankState.now();
    }

    /**
     * The client's documents of a status whose delay (execDelaySeconds) has passed move on: accepted ones (4) go to execution,
     * those on execution (5) are executed. The bank executes at the first step of a sync (client info), so the balances of that
     * step already hold what the statement of the same sync shows; it takes documents for execution at the statuses step.
     */
    private void advance(Client c, int status) {
        long now = System.currentTimeMillis();
        for (Document d : state.documents) {
            Date changed = BankState.parse(d.statusChanged);
            boolean due = changed == null || now - changed.getTime() >= state.settings.execDelaySeconds * 1000L;
            if (!c.id.equals(d.clientId) || !due || d.status != status) {
                continue;
            }
            if (d.status == 4) {
                setStatus(d, 5, "На исполнении");
            } else {
                execute(d);
            }
        }
    }

    private void syncStatuses(Client c, Date since, Xml body) {
        advance(c, 4);
        Xml statuses = body.add("statuses");
        for (Document d : state.documents) {
            Date changed = BankState.parse(d.statusChanged);
            if (c.id.equals(d.clientId) && (since == null || changed == null || changed.after(since))) {
                Xml x = statuses.add("document").set("id", d.clientDocId).set("externalId", d.externalId)
                        .set("status", d.status).set("message", d.message).set("statusDate", d.statusChanged);
                if (d.clientDocId == null) { // a document the bank made (add-document): its type and fields go too
                    x.set("type", d.type);
                    d.content.forEach(x::set);
                }
            }
        }
    }

    /**
     * Executes a document: a payment debits the payer's account (and credits a payee held here), a currency payment the
     * client's currency account, a salary registry with the organization's account that account (to the salary transit
     * account); a currency purchase or sale converts between the client's rouble and currency accounts.
     */
    private void execute(Document d) {
        if ("doc/payment".equals(d.type)) {
            Operation debit = debit(d, "PAYER_ACCOUNT", "AMOUNT", false);
            if (debit == null) {
                return;
            }
            Account payer = state.account(debit.accountId);
            debit.corrAcc = d.content.get("RCPT_ACCOUNT");
            debit.corrName = d.content.get("RCPT_NAME");
            debit.corrInn = d.content.get("RCPT_INN");
            debit.rcptKpp = d.content.get("RCPT_KPP");
            debit.corrBankBic = d.content.get("RCPT_BANK_BIC");
            debit.corrBankAcc = d.content.get("RCPT_BANK_ACC");
            debit.corrBankName = d.content.get("RCPT_BANK_NAME");
            Account payee = state.accountByNumber(BankState.nz(d.content.get("RCPT_ACCOUNT")));
            if (payee != null && payee.id != payer.id) {
                Operation credit = operation(payee, d);
                credit.credit = debit.debit;
                credit.corrAcc = payer.number;
                Client pc = state.client(payer.clientId);
                credit.corrName = pc == null ? null : pc.name;
                credit.corrInn = pc == null ? null : pc.inn;
                credit.rcptKpp = pc == null ? null : pc.kpp;
                credit.corrBankBic = payer.bic;
                Map<String, String> payerBank = state.branch(payer.bic);
                credit.corrBankAcc = payerBank.get("account");
                credit.corrBankName = payerBank.get("name");
            }
        }
        if ("doc/currency_payment".equals(d.type)) { // a transfer abroad debits the client's currency account
            Operation debit = debit(d, "CLN_ACCOUNT", "AMOUNT", true);
            if (debit == null) {
                return;
            }
            debit.corrAcc = d.content.get("RCPT_ACCOUNT");
            debit.corrName = d.content.get("RCPT_NAME");
            debit.corrBankBic = d.content.get("RCPT_BNK_BIC");
            debit.corrBankName = d.content.get("RCPT_BNK_NAME");
        }
        if ("doc/salary_registry".equals(d.type) && !BankState.nz(d.content.get("ACCOUNT")).isEmpty()) {
            // a registry on the organization's account: its total goes from the account to the salary transit account
            Operation debit = debit(d, "ACCOUNT", "TOTAL_SALARY", true);
            if (debit == null) {
                return;
            }
            Account payer = state.account(debit.accountId);
            String[] transit = {d.content.get("SUM_TRANSFER.0.TRANSIT_ACCOUNT"), d.content.get("SUM_TRANSFER.0.TRANSIT_ACCOUNT_BIC")};
            if (transit[0] == null || transit[0].isEmpty()) {
                transit = Records.salaryTransitAccount(state.dir, d.clientId);
            }
            debit.corrAcc = transit[0];
            debit.corrBankBic = transit[1] == null ? payer.bic : transit[1];
            Map<String, String> bank = state.branch(debit.corrBankBic);
            debit.corrName = bank.get("name");
            debit.corrBankAcc = bank.get("account");
            debit.corrBankName = bank.get("name");
            debit.paymentPurpose = "Перечисление заработной платы по зарплатной ведомости № " + BankState.nz(d.content.get("NUM_DOC"))
                    + " от " + BankState.nz(d.content.get("DATE_DOC")) + ", сотрудников " + BankState.nz(d.content.get("EMPLOYEES_QUANTITY"));
        }
        boolean purchase = "doc/currency_purchase".equals(d.type);
        if (purchase || "doc/currency_sale".equals(d.type)) { // a conversion between the client's rouble and currency accounts
            String currency = BankState.nz(d.content.get(purchase ? "PURCHASE_CURRENCY" : "SALE_CURRENCY"));
            BigDecimal sum = BankState.dec(d.content.get(purchase ? "PURCHASE_SUM" : "SALE_SUM"));
            BigDecimal roubles = BankState.dec(d.content.get(purchase ? "SALE_SUM" : "RECEIVED_SUM"));
            Account rub = null;
            Account cur = null;
            for (Account a : state.accountsOf(d.clientId)) {
                rub = rub == null && "RUB".equals(a.currency) ? a : rub;
                cur = cur == null && currency.equals(a.currency) ? a : cur;
            }
            Account from = purchase ? rub : cur;
            if (rub == null || cur == null || state.balance(from).compareTo(purchase ? roubles : sum) < 0) {
                setStatus(d, 7, rub == null || cur == null ? "Нет счета клиента в валюте " + (rub == null ? "RUB" : currency) : "Недостаточно средств");
                return;
            }
            Operation debit = operation(from, d);
            debit.debit = (purchase ? roubles : sum).toPlainString();
            debit.corrAcc = (purchase ? cur : rub).number;
            Operation credit = operation(purchase ? cur : rub, d);
            credit.credit = (purchase ? sum : roubles).toPlainString();
            credit.corrAcc = from.number;
            debit.paymentPurpose = credit.paymentPurpose = (purchase ? "Покупка " : "Продажа ") + sum.toPlainString() + " " + currency
                    + " по курсу " + BankState.nz(d.content.get(purchase ? "PURCHASE_RATE" : "SALE_RATE"));
            Client client = state.client(d.clientId); // the other party of each is the client's other account
            for (Operation o : List.of(debit, credit)) {
                Account other = o == debit ? (purchase ? cur : rub) : from;
                Map<String, String> bank = state.branch(other.bic);
                o.corrName = client.name;
                o.corrInn = client.inn;
                o.rcptKpp = client.kpp;
                o.corrBankBic = other.bic;
                o.corrBankAcc = bank.get("account");
                o.corrBankName = bank.get("name");
            }
        }
        setStatus(d, 6, "Исполнен");
    }

    /**
     * The debit of a document's amount (amountField) on its account (accountField; clientsOwn: the document's client's),
     * or null, the document refused, without that account or enough money on it.
     */
    private Operation debit(Document d, String accountField, String amountField, boolean clientsOwn) {
        Account payer = state.accountByNumber(BankState.nz(d.content.get(accountField)));
        BigDecimal amount = BankState.dec(d.content.get(amountField));
        if (payer == null || clientsOwn && !payer.clientId.equals(d.clientId) || state.balance(payer).compareTo(amount) < 0) {
            setStatus(d, 7, "Недостаточно средств");
            return null;
        }
        Operation debit = operation(payer, d);
        debit.debit = amount.toPlainString();
        return debit;
    }

    private Operation operation(Account a, Document d) {
        Operation o = new Operation();
        o.uid = state.nextId();
        o.accountId = a.id;
        o.date = BankState.format(BankState.DATE, new Date());
        o.documentDate = d.content.get("DATE_DOC");
        o.documentNumber = d.content.get("NUM_DOC");
        o.paymentPurpose = d.content.get("PAYMENT_DETAILS");
        o.documentId = d.externalId;
        o.created = BankState.now();
        state.operations.add(o);
        return o;
    }

    private void syncOpers(Client c, Xml requested, Xml body) throws Exception {
        Map<Integer, Date> from = new LinkedHashMap<>();
        if (requested != null && !requested.all("account").isEmpty()) {
            for (Xml a : requested.all("account")) {
                from.put(Integer.parseInt(a.attr("id")), BankState.parse(a.attr("from")));
            }
        } else {
            for (Account a : state.accountsOf(c.id)) {
                from.put(a.id, null);
            }
        }
        Xml accounts = body.add("accounts");
        for (Map.Entry<Integer, Date> e : from.entrySet()) {
            Account a = state.account(e.getKey());
            if (a == null || !c.id.equals(a.clientId)) {
                throw new ServerError(4, "Счет " + e.getKey() + " не принадлежит клиенту");
            }
            Map<String, String> bank = state.branch(a.bic);
            Xml x = accounts.add("account").set("id", a.id).set("account", a.number).set("currency", a.currency)
                    .set("openSaldo", BankState.dec(a.openSaldo).toPlainString()).set("closeSaldo", state.balance(a).toPlainString())
                    .set("openSaldoN", rurAmount(a, a.openDate, a.openSaldo)); // its rouble equivalent at the rate of the opening day
            // the account's own closed day (add-account), else the bank's (setting lastClosedDay)
            String closed = !BankState.nz(a.closedDate).isEmpty() ? a.closedDate : BankState.nz(state.settings.lastClosedDay);
            if (!closed.isEmpty()) {
                x.set("lastClosedOperDate", closed);
            }
            for (Operation o : state.operations) {
                if (o.accountId != a.id) {
                    continue;
                }
                // все операции счета (с даты, если она задана): клиент отбрасывает уже полученные по uid
                Date date = BankState.parse(o.date);
                if (e.getValue() == null || date != null && !date.before(e.getValue())) {
                    x.add("oper").set("date", o.date).set("documentDate", o.documentDate).set("documentNumber", o.documentNumber)
                            .set("operationCode", o.operationCode).set("debit", o.debit).set("credit", o.credit)
                            .set("corrAcc", o.corrAcc).set("corrName", o.corrName).set("corrInn", o.corrInn).set("rcptKpp", o.rcptKpp)
                            .set("corrBankBic", o.corrBankBic).set("corrBankAcc", o.corrBankAcc).set("corrBankName", o.corrBankName)
                            .set("paymentPurpose", o.paymentPurpose).set("zzzzzzzzzzdocumentId", o.documentId)
                            .set("zzzzzzzzzzzzzOperationUid", o.uid)
                            // the client's own side (the corr* fields are the other party), and the operation's hash
                            .set("zName", c.name).set("zInn", c.inn).set("zKpp", c.kpp).set("zzzClnAcc", a.number)
                            .set("zBankBic", a.bic).set("zBankAcc", bank.get("account")).set("zBankName", bank.get("name"))
                            .set("zzzzzzzzzoperHash", hash(a.number + "/" + o.uid))
                            .set("rurOperAmount", rurAmount(a, o.date, o.debit == null ? o.credit : o.debit));
                }
            }
            Records.opers(state.dir, a.number, e.getValue(), x);
        }
    }

    /** The rouble equivalent of an amount of a currency account on a date (an operation's), at the CB rate of that date (none without a rate). */
    private String rurAmount(Account a, String day, String sum) {
        Date date = BankState.parse(day);
        Map<String, String> rate = null;
        for (Map<String, String> r : state.rates) {
            Date d = BankState.parse(r.get("date"));
            if (r.get("isoCode").equals(a.currency) && date != null && d != null && !d.after(date)
                    && (rate == null || d.after(BankState.parse(rate.get("date"))))) {
                rate = r;
            }
        }
        if ("RUB".equals(a.currency) || rate == null) {
            return null;
        }
        return BankState.dec(sum).multiply(BankState.dec(rate.get("cbr"))).divide(BankState.dec(rate.get("nominal")), 2, java.math.RoundingMode.HALF_UP)
                .toPlainString();
    }

    // ------------------------------------------------------------------ updates

    private Reply checkUpdates(Request req) {
        String current = firstOf(req.headers, "VERSION", "OFFLINE_VERSION");
        Update best = null;
        for (Update u : state.updates) {
            if (compareVersions(u.version, current == null ? "0" : current) > 0
                    && (best == null || compareVersions(u.version, best.version) > 0)) {
                best = u;
            }
        }
        Map<String, Object> r = new LinkedHashMap<>();
        if (best == null) {
            r.put("update", "false");
        } else {
            File f = updateFile(best);
            r.put("update", "true");
            r.put("version", best.version);
            r.put("fileId", best.fileId);
            r.put("fileName", f.getName());
            r.put("size", String.valueOf(f.length()));
            r.put("description", best.description);
        }
        return json(r);
    }

    private File updateFile(Update u) {
        return new File(new File(state.dir, "updates"), u.file);
    }

    private Reply filePart(Request req) throws IOException {
        String fileId = req.header("FILE_ID");
        long offset = Long.parseLong(BankState.nz(req.header("FILE_OFFSET")).trim().isEmpty() ? "0" : req.header("FILE_OFFSET").trim());
        Update update = null;
        for (Update u : state.updates) {
            if (u.fileId.equals(fileId)) {
                update = u;
            }
        }
        File f = update == null ? null : updateFile(update);
        if (f == null || !f.isFile()) {
            Reply r = Reply.of("text/plain", new byte[0]);
            r.headers.put("FILE_NOT_FOUND", String.valueOf(fileId));
            return r;
        }
        if (offset < 0) {
            BankServer.log("  клиент больше не нуждается в файле " + fileId);
            return Reply.of("text/plain", "OK".getBytes(Xml.CP1251));
        }
        if (state.settings.filePartBreakAt > 0 && offset >= state.settings.filePartBreakAt) {
            throw new ServerError(4, "Связь прервана при передаче файла " + fileId + " со смещения " + offset);
        }
        byte[] all = Files.readAllBytes(f.toPath());
        int from = (int) Math.min(offset, all.length);
        Reply r = Reply.of("file", Arrays.copyOfRange(all, from, all.length));
        r.headers.put("FILE_ID", fileId);
        r.headers.put("EXPECTED_BYTES", String.valueOf(all.length - from));
        if (state.settings.filePartSize > 0 && r.body.length > state.settings.filePartSize) {
            // обрыв передачи: клиент докачивает остаток со следующего смещения
            r.cutAfter = state.settings.filePartSize;
        }
        return r;
    }

    static int compareVersions(String a, String b) {
        String[] x = a.split("[.\\-]");
        String[] y = b.split("[.\\-]");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length && x[i].matches("\\d+") ? Long.parseLong(x[i]) : 0;
            long q = i < y.length && y[i].matches("\\d+") ? Long.parseLong(y[i]) : 0;
            if (p != q) {
                return Long.compare(p, q);
            }
        }
        return 0;
    }

    // ------------------------------------------------------------------ OTP confirmation

    private Reply confirmationInfo(Request req, Key key) {
        Confirmation conf = new Confirmation();
        conf.sessionId = hex(random(8));
        conf.clientId = key.clientId;
        conf.keyId = key.id;
        conf.confirmType = firstOf(req.headers, "confirmType", "CONFIRM_TYPE");
        conf.docType = firstOf(req.headers, "docType", "DOC_TYPE");
        Map<String, Object> r = new LinkedHashMap<>();
        Client c = state.client(key.clientId);
        if (c.phone == null || c.phone.isEmpty()) {
            r.put("exception", "true");
            r.put("msg", "У клиента не указан телефон для одноразовых паролей");
            return json(r);
        }
        state.confirmations.add(conf);
        r.put("exception", "false");
        r.put("SESSION_ID", conf.sessionId);
        return json(r);
    }

    private Confirmation confirmation(String sessionId, Key key) {
        for (Confirmation c : state.confirmations) {
            if (c.sessionId.equals(sessionId) && c.clientId.equals(key.clientId) && !c.closed) {
                return c;
            }
        }
        throw new ServerError(4, "Сеанс подтверждения " + sessionId + " не найден или закрыт");
    }

    private Reply sendOtp(Request req, Key key) throws IOException {
        Confirmation conf = confirmation(firstOf(req.headers, "sessionId", "SESSION_ID"), key);
        conf.ids = firstOf(req.headers, "ids", "IDS");
        conf.otp = String.format("%06d", RANDOM.nextInt(1000000));
        conf.attempts = 0;
        Client c = state.client(key.clientId);
        String line = BankState.now() + " SMS на " + c.phone + ": одноразовый пароль " + conf.otp
                + " для подтверждения документов " + conf.ids + " (сеанс " + conf.sessionId + ")";
        Files.writeString(new File(state.dir, "sms.log").toPath(), line + System.lineSeparator(), StandardCharsets.UTF_8,
                java.nio.file.StandardOpenOption.CREATE, java.nio.file.StandardOpenOption.APPEND);
        BankServer.log("  " + line);
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("result", "OK");
        return json(r);
    }

    private Reply confirmDoc(Request req, Key key) throws IOException {
        Map<String, String> body = mapBody(req.body);
        Confirmation conf = confirmation(BankState.nz(firstOf(body, "sessionId", "SESSION_ID")), key);
        Map<String, Object> r = new LinkedHashMap<>();
        if (conf.otp == null) {
            throw new ServerError(4, "Одноразовый пароль по сеансу " + conf.sessionId + " не отправлялся");
        }
        if (!conf.otp.equals(BankState.nz(firstOf(body, "otp", "OTP")).trim())) {
            conf.attempts++;
            boolean last = conf.attempts >= 3;
            conf.closed = last;
            r.put("code", "1");
            r.put("otpcode", last ? "2" : "1");
            r.put("msg", last ? "Неверный одноразовый пароль. Попытки исчерпаны, запросите новый пароль"
                    : "Неверный одноразовый пароль. Осталось попыток: " + (3 - conf.attempts));
            return json(r);
        }
        conf.closed = true;
        int confirmed = 0;
        String ids = BankState.nz(firstOf(body, "ids", "IDS"));
        for (String id : ids.replaceAll("[\\[\\]\" ]", "").split("[,;]")) {
            for (Document d : state.documents) {
                if ((id.equals(d.externalId) || id.equals(d.clientDocId)) && key.clientId.equals(d.clientId) && d.status == 9) {
                    setStatus(d, 4, "Подтвержден одноразовым паролем, принят банком");
                    confirmed++;
                }
            }
        }
        r.put("code", "0");
        r.put("otpcode", "0");
        r.put("msg", "Подтверждено документов: " + confirmed);
        return json(r);
    }

    // ------------------------------------------------------------------ other services

    private Reply image(Request req) throws IOException {
        String name = BankState.nz(firstOf(req.headers, "URL", "url", "IMAGE")).replace('\\', '/');
        name = name.substring(name.lastIndexOf('/') + 1);
        File f = new File(new File(state.dir, "images"), name);
        if (name.isEmpty() || !f.isFile()) {
            throw new ServerError(4, "Изображение " + name + " не найдено на сервере");
        }
        return Reply.of("raw", Files.readAllBytes(f.toPath()));
    }

    private Reply keyCertificate(Request req, Key login) {
        String id = firstOf(req.headers, "KEY_ID", "keyId");
        Key k = id == null ? login : state.key(id);
        if (k == null || !login.clientId.equals(k.clientId)) {
            throw new ServerError(4, "Ключ " + id + " не найден у клиента");
        }
        Client c = state.client(k.clientId);
        String text = "-----BEGIN KEY CERTIFICATE-----\n"
                + "Банк: " + state.settings.bankName + " (БИК " + state.settings.bankBic + ")\n"
                + "Клиент: " + c.name + ", ИНН " + BankState.nz(c.inn) + "\n"
                + "Владелец ключа: " + ownerName(k) + "\n"
                + "Идентификатор ключа: " + k.id + "\n"
                + "Алгоритм: " + k.algorithm + ", параметры " + k.paramId + "\n"
                + "Зарегистрирован: " + k.created + ", состояние " + k.status + "\n"
                + "Открытый ключ:\n" + k.publicKey.replaceAll("(.{64})", "$1\n") + "\n"
                + "-----END KEY CERTIFICATE-----\n";
        return Reply.of("text/plain", text.getBytes(Xml.CP1251));
    }

    /** A zip of statement files; files in the 1C exchange format are booked as operations on outside accounts. */
    private Reply importExtOpers(Request req, Key key) throws IOException {
        List<Map<String, Object>> results = new ArrayList<>();
        try (ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(req.body))) {
            ZipEntry e;
            while ((e = zip.getNextEntry()) != null) {
                if (e.isDirectory()) {
                    continue;
                }
                byte[] data = zip.readAllBytes();
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("fileName", e.getName());
                String text = new String(data, Xml.CP1251);
                if (!text.startsWith("1CClientBankExchange")) {
                    r.put("status", "ERROR");
                    r.put("message", "Формат файла не поддерживается (ожидается 1CClientBankExchange)");
                    r.put("count", "0");
                } else {
                    int count = 0;
                    Map<String, String> doc = null;
                    String own = null; // РасчСчет заголовка файла - счет выписки
                    String first = null; // ДатаНачала заголовка - с нее открыт счет, которого банк не знал
                    for (String line : text.split("\r?\n")) {
                        if (doc == null && line.startsWith("РасчСчет=")) {
                            own = line.substring(line.indexOf('=') + 1).trim();
                        } else if (doc == null && line.startsWith("ДатаНачала=")) {
                            first = line.substring(line.indexOf('=') + 1).trim();
                        } else if (line.startsWith("СекцияДокумент")) {
                            doc = new HashMap<>();
                        } else if (line.startsWith("КонецДокумента") && doc != null) {
                            ExtOper o = new ExtOper();
                            o.clientId = key.clientId;
                            o.file = e.getName();
                            o.account = own != null ? own : doc.getOrDefault("ПлательщикСчет", doc.get("ПолучательСчет"));
                            o.date = doc.get("Дата");
                            o.amount = doc.get("Сумма");
                            o.number = doc.get("Номер");
                            o.payer = doc.get("Плательщик");
                            o.receiver = doc.get("Получатель");
                            o.purpose = doc.get("НазначениеПлатежа");
                            state.extOpers.add(o);
                            bookExtOper(key, o, !doc.getOrDefault("ПолучательСчет", "").equals(o.account), doc,
                                    first != null ? first : o.date);
                            count++;
                            doc = null;
                        } else if (doc != null && line.indexOf('=') > 0) {
                            doc.put(line.substring(0, line.indexOf('=')), line.substring(line.indexOf('=') + 1));
                        }
                    }
                    r.put("status", "OK");
                    r.put("message", "Загружено операций: " + count);
                    r.put("count", String.valueOf(count));
                }
                results.add(r);
            }
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("IMPORT_RESULT_LIST", results);
        return Reply.of("text/plain", BankState.toJson(r).getBytes(Xml.CP1251));
    }

    /** The statement line becomes an operation of its account (an outside account is added to the client), so SYNCOPERS brings it. */
    private void bookExtOper(Key key, ExtOper x, boolean debit, Map<String, String> doc, String first) {
        Account a = state.accountByNumber(x.account);
        if (a == null && x.account != null && x.account.matches("\\d{20}")) {
            a = state.addAccount(key.clientId, x.account, doc.get(debit ? "ПлательщикБИК" : "ПолучательБИК"), BankState.parse(first));
        }
        if (a == null || !key.clientId.equals(a.clientId)) {
            return;
        }
        Operation o = new Operation();
        o.uid = state.nextId();
        o.accountId = a.id;
        o.date = x.date;
        o.documentDate = x.date;
        o.documentNumber = x.number;
        o.debit = debit ? BankState.dec(x.amount).toPlainString() : null;
        o.credit = debit ? null : BankState.dec(x.amount).toPlainString();
        o.corrAcc = doc.get(debit ? "ПолучательСчет" : "ПлательщикСчет");
        o.corrName = debit ? x.receiver : x.payer;
        o.corrInn = doc.get(debit ? "ПолучательИНН" : "ПлательщикИНН");
        o.corrBankBic = doc.get(debit ? "ПолучательБИК" : "ПлательщикБИК");
        o.paymentPurpose = x.purpose;
        o.created = BankState.now();
        state.operations.add(o);
    }

    private Reply clientTokens(Key key) {
        Client c = state.client(key.clientId);
        List<Map<String, String>> tokens = new ArrayList<>();
        for (Employee e : c.employees) {
            String phone = e.phone != null ? e.phone : c.phone;
            if (phone != null && !phone.isEmpty()) {
                tokens.add(BankState.row("type", "SMS", "id", e.id, "owner", e.fullName(), "phone", mask(phone), "active",
                        String.valueOf(!"BLOCKED".equals(e.status))));
            }
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("tokens", tokens);
        return json(r);
    }

    private static String mask(String phone) {
        return phone.length() <= 4 ? phone : "*".repeat(phone.length() - 4) + phone.substring(phone.length() - 4);
    }

    // ------------------------------------------------------------------ helpers

    private static Reply json(Object value) {
        return Reply.of("application/json;charset=UTF-8", BankState.toJson(value).getBytes(StandardCharsets.UTF_8));
    }

    /** KEY=value lines (ContentConverter text form), Cp1251 unless the bytes are valid UTF-8. */
    static Map<String, String> mapBody(byte[] body) {
        String text = new String(body, StandardCharsets.UTF_8);
        if (text.contains("\uFFFD")) {
            text = new String(body, Xml.CP1251);
        }
        Map<String, String> map = new LinkedHashMap<>();
        for (String line : text.split("\r?\n")) {
            for (String pair : line.split("\t")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    map.put(pair.substring(0, eq).trim(), pair.substring(eq + 1));
                }
            }
        }
        return map;
    }

    private static String firstOf(Map<String, String> map, String... names) {
        for (String n : names) {
            if (map.get(n) != null) {
                return map.get(n);
            }
        }
        return null;
    }

    /** A signature given as hex or base64. */
    private static byte[] decodeSignature(String text) {
        String t = text.replaceAll("\\s", "");
        if (t.matches("[0-9a-fA-F]+") && t.length() % 2 == 0) {
            return unhex(t);
        }
        return java.util.Base64.getDecoder().decode(t);
    }

    static byte[] unhex(String hex) {
        String h = hex.trim();
        byte[] b = new byte[h.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
        }
        return b;
    }

    static String hex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (byte b : data) {
            sb.append(String.format("%02X", b));
        }
        return sb.toString();
    }

    private static String hash(String text) throws Exception {
        return hex(java.security.MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))).substring(0, 32);
    }

    private static byte[] random(int n) {
        byte[] b = new byte[n];
        RANDOM.nextBytes(b);
        return b;
    }

    /** A refusal with the code the client shows (4) or acts on. */
    static final class ServerError extends RuntimeException {
        final int code;

        ServerError(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
