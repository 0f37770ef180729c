/*
 * Builds the SYNCCLIENTINFO synchronization request and applies the server's answer to the local
 * client store (clientCtx) and bank store (bankCtx). getRequest sends a header-only request: a
 * header from prepareHeader, an optional login_info timestamp and a sendLogonMessage marker, plus
 * an empty body. processServerResponse does no work at once; it registers a listener for the
 * "sync" node, and when the parser reaches it the handler calls the process* methods in a fixed
 * order, each reading one body section. Most sections replace their table by deleting it and
 * inserting fresh rows; accounts and employees are merged by id, and the client record is inserted
 * or updated.
 */
package com.melrinia.sinker.services.impl.synchronize;

import com.melrinia.pc_banking.xml.AbstractNodeHandler;
import com.melrinia.pc_banking.xml.XmlFileParser;
import com.melrinia.sinker.ActionInfo;
import com.melrinia.sinker.ClientInfoTransformer;
import com.melrinia.sinker.Handler;
import com.melrinia.sinker.OfflineUtils;
import com.melrinia.sinker.SinkerException;
import com.melrinia.sinker.SyncParams;
import com.melrinia.sinker.content.ContentConverter;
import com.melrinia.sinker.core.AccountInfo;
import com.melrinia.sinker.core.BranchInfo;
import com.melrinia.sinker.core.CertificateInfo;
import com.melrinia.sinker.core.ClientEmployee;
import com.melrinia.sinker.core.ClientInfo;
import com.melrinia.sinker.core.ClientSyncInfo;
import com.melrinia.sinker.core.DocSignNum;
import com.melrinia.sinker.core.ExtAccountsInfo;
import com.melrinia.sinker.core.KeyId2EmployeeId;
import com.melrinia.sinker.core.KeyInfo;
import com.melrinia.sinker.core.LoginInfo;
import com.melrinia.sinker.core.Profile;
import com.melrinia.sinker.core.RefsMetaInfo;
import com.melrinia.sinker.core.SystemProperty;
import com.melrinia.sinker.core.iBankBIC;
import com.melrinia.sinker.core.sign.SignCombination;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.dao.SystemProperties;
import com.melrinia.sinker.sync.ClientRequests;
import com.melrinia.sinker.sync.SyncUtils;
import com.melrinia.sinker.transport.ServerResponse;
import com.melrinia.sinker.util.DateUtils;
import com.melrinia.sinker.util.Messages;
import com.melrinia.sinker.web.protocol.Content;
import com.melrinia.util.xml.XMLElement;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.text.MessageFormat;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Методы детальной синхронизации с получением информации о клиенте
 */
class SyncClientInfoHelper extends AbstractSyncRequestHelper {

    /**
     * Passes the request name to the base class, which keeps it for this helper.
     */
    SyncClientInfoHelper() {
        super("SYNCCLIENTINFO");
    }

    /**
     * clientCtx may be null; then no ClientSyncInfo is loaded, prepareHeader receives null, and no
     * login_info element is written.
     */
    @Override
    protected XMLElement getRequest(SyncParams syncParams, IVelnovioDao clientCtx,
                                    IVelnovioDao bankCtx, ClientRequests clientRequests, List<ServerResponse> clientMessages) throws Exception {

        XMLElement xRoot = new XMLElement("sync");
        Handler.writeLog("Синхронизация: Создание запроса: Получение информации о клиенте " + syncParams.getSyncTimestamp());
        ClientSyncInfo clientSyncInfo = (clientCtx == null) ? null : clientCtx.loadClientSyncInfo();
        Handler.writeLog("ClientSyncInfo " + clientSyncInfo);

        XMLElement xHeader = prepareHeader(clientSyncInfo, syncParams);

        // login_info is added only when both the stored sync info and the requested timestamp
        // exist, so a store with no sync info sends a header without it even when a timestamp is
        // set.
        if (clientSyncInfo != null && syncParams.getSyncTimestamp() != null) {
            XMLElement xLoginInfo = new XMLElement("login_info");
            xLoginInfo.setAttribute("timestamp", syncParams.getSyncTimestamp());
            xHeader.addChild(xLoginInfo);
        }

        // Added to every request as an empty marker element; the body is also left empty, so the
        // whole request is carried by the header.
        xHeader.addChild(new XMLElement("sendLogonMessage"));
        xRoot.addChild(xHeader);
        Handler.writeLog("[ClientRequ] : Заголовок запроса : " + xHeader);
        xRoot.addChild(new XMLElement("body"));
        Handler.writeLog("Синхронизация: Запрос создан: Получение информации о клиенте");
        Handler.writeLog("[ClientRequ] : ЗАПРОС : " + xRoot);
        return xRoot;
    }

    /**
     * Only registers the handler; the section processing below runs later, when the parser
     * delivers the "sync" node.
     */
    @Override
    protected void processServerResponse(final ClientSyncInfo clientSyncInfo,
                                       final boolean isAccess, final XmlFileParser parser, final List<ServerResponse> messages,
                                       final ClientRequests clientRequests, final IVelnovioDao clientCtx, final IVelnovioDao bankCtx)
            throws Exception {
        // Sections run in the order written. An exception from any section except
        // processLoginInfo, which catches its own, leaves handle and skips every later section,
        // including the timestamp update.
        parser.addNodeListener("sync", new AbstractNodeHandler(true) {
            @Override
            public void handle(XMLElement xRoot, Enumeration<XMLElement> e) throws Exception {
                // Without a root or child enumeration there is nothing to apply, and no store is
                // touched.
                if (xRoot == null || e == null) {
                    return;
                }
                // The children are reattached to xRoot so that the path lookups such as
                // "body/banks" and "header/property" below can find them.
                while (e.hasMoreElements()) {
                    xRoot.addChild(e.nextElement());
                }

                // Определение публичного ключа ФЛ на сервере банка
                processPublicKey(xRoot.getNodes("body/publicgsl"), bankCtx);
                //  Справочник подключенных к системе банков
                processBanks(xRoot.getSingleNode("body/banks"), bankCtx);
                // Обновление информации о клиенте
                processClient(xRoot.getSingleNode("body/client"), clientCtx, bankCtx);
                // Обновление справочника сеансов работы
                processLoginInfo(xRoot.getSingleNode("body/login_info"),clientCtx, messages);
                // Информация о сертификатах
                processCertificate(xRoot.getSingleNode("body/certificates"), clientCtx);

                // Число подписей по документам
                processDocSignNum(xRoot.getSingleNode("body/sign_num_info"), clientCtx);
                // Комбинации подписей
                processSignCombinations(xRoot.getSingleNode("body/sign_combinations"), clientCtx);

                // Rebuilds the key-to-employee table; like the sections above, an absent node
                // leaves the stored table as it was.
                processKey2EmployeeMap(xRoot.getSingleNode("body/key_2_employee"), clientCtx);
                Enumeration propEnum = xRoot.getNodes("header/property");
                // The properties table is cleared only when the header carries at least one
                // property, so a reply without properties keeps the old ones; with properties, the
                // set is replaced entirely, not merged.
                if (propEnum != null && propEnum.hasMoreElements()) {
                    // очищаем таблицу
                    SystemProperties.delete();
                    // и заполняем ее новыми значениями
                    while (propEnum.hasMoreElements()) {
                        XMLElement prop = (XMLElement) propEnum.nextElement();
                        updateSystemProperties(prop.getStringAttribute("name"),
                                prop.getStringAttribute("value"), bankCtx);
                    }
                }

                // Only the field of the passed ClientSyncInfo object is set; this method does not
                // save it to a store.
                XMLElement xTimestamp = xRoot.getSingleNode("header/timestamp");
                if (xTimestamp != null) {
                    clientSyncInfo.syncTimestamp = xTimestamp.getContent();
                }
            }
        });
    }

    /**
     * Applies the bank's public key only when the reply holds exactly one publicgsl node with
     * non-empty exponent and modulus and a Profile exists; in every other case it returns without
     * writing anything.
     */
    private void processPublicKey(Enumeration pub, IVelnovioDao bankCtx) throws Exception {
        XMLElement keyElem;
        if (pub == null || !pub.hasMoreElements()) {
            return;
        } else {
            keyElem = (XMLElement) pub.nextElement();
            /* сейчас идет только 1 публичный ключ банка */
            if (pub.hasMoreElements()) {
                return;
            }
        }
        String publicExponent = keyElem.getStringAttribute("RSAPublicExponent");
        String publicModul = keyElem.getStringAttribute("RSAModulus");

        if (publicExponent == null || publicExponent.length() == 0 || publicModul == null
                || publicModul.length() == 0) {
            return;
        }

        Profile profile = bankCtx.load(Profile.class);
        if (profile == null) {
            return;
        }

        // Изменение содержимого профиля
        String profileContent = profile.getContent();
        // The profile content is parsed into a map and must contain common_profile with a
        // transport map; only the two RSA entries are set, and the other map entries are written
        // back with them.
        Map mapContent = OfflineUtils.parseObject(profileContent, Map.class);

        Map commonProfile = (Map) mapContent.get("common_profile");
        Map transport = (Map) commonProfile.get("transport");
        transport.put("RSAPUBLICEXPONENT", publicExponent);
        transport.put("RSAMODULUS", publicModul);

        profile.setContent(OfflineUtils.formatToJson(mapContent));

        bankCtx.updateOrm(profile);
    }

    /**
     * A missing banks node leaves both bank tables unchanged; otherwise both are cleared and
     * refilled with one iBankBIC row and one BranchInfo row per content record.
     */
    private void processBanks(XMLElement banks, IVelnovioDao bankCtx) throws Exception {
        if (banks == null) {
            return;
        }
        int i = 0;
        // iBankBIC is cleared without a schema check, while BranchInfo's schema is created first
        // when absent.
        bankCtx.deleteOrms(iBankBIC.class);
        // подразделения банка (BranchInfo, номер - externalId), которые называет печать и выгрузка писем
        if (!bankCtx.existsSchema(BranchInfo.class)) {
            bankCtx.createSchema(BranchInfo.class);
        }
        bankCtx.deleteOrms(BranchInfo.class);

        // One iBankBIC object is reused, and its three fields are overwritten before each insert.
        iBankBIC element = new iBankBIC();
        for (Content c : ContentConverter.toContentList(banks.getContent())) {
            element.bic = c.get("BIC");
            element.name = c.get("NAME");
            element.branchId = c.get("ID");
            bankCtx.insertOrm(element);
            BranchInfo branch = new BranchInfo();
            // ID must parse as a long; a non-numeric ID throws after the tables were cleared and
            // earlier rows inserted, so the tables stay partly filled.
            branch.externalId = Long.parseLong(c.get("ID"));
            // Content order is NAME then BIC.
            branch.content = new Object[] {c.get("NAME"), c.get("BIC")};
            bankCtx.insertOrm(branch);
            ++i;
        }
        Handler.writeLog("Банков получено - " + i);
    }

    /**
     * Merges accounts by id, replaces employees, stores the client XML as JSON and refreshes
     * external accounts. Example: stored accounts 10 and 11, server lists 10 and 12: 12 is
     * inserted, 11 deleted, 10 kept as stored.
     */
    private void processClient(XMLElement client, IVelnovioDao clientCtx, IVelnovioDao bankCtx) throws Exception {
        // если список пустой - выходим
        if (client == null || client.countChildren() == 0) {
            return;
        }
        // Only the first child of the client node is processed; any further children are ignored.
        client = (XMLElement) client.getChildren().elementAt(0);

        Enumeration accList = client.getNodes("Bank");

        Set<Integer> actualIds = new HashSet<>();
        while (accList.hasMoreElements()) {
            // Ids from all Bank nodes are pooled, so an account is kept if any bank lists it.
            actualIds.addAll(processClientAccounts((XMLElement) accList.nextElement(), clientCtx));
        }

        // Removal is by oid, for every stored account whose id no bank returned.
        for (AccountInfo ai : clientCtx.list(AccountInfo.class)) {
            if (!actualIds.contains(ai.id)) {
                clientCtx.deleteOrm(ai.oid);
                Handler.writeLog("Удален AccountInfo : " + ai);
            }
        }

        XMLElement empl = client.getSingleNode("ClientEmployees");
        // processClientEmployees returns without changes when getNodes yields null.
        processClientEmployees(empl.getNodes("employeeInfo"), clientCtx);

        ClientInfo clientInfo = clientCtx.loadClientInfo();
        ClientInfo clientInfoVersion = new ClientInfo();
        clientInfoVersion.content = ClientInfoTransformer.clientXmlToJson(client.toString());
        // The existing ClientInfo row is kept and only its content replaced; a new row is inserted
        // only when none is stored.
        if (clientInfo == null) {
            clientCtx.insertOrm(clientInfoVersion);
        } else {

            clientInfo.content = clientInfoVersion.content;
            clientCtx.updateOrm(clientInfo);
        }

        // The client id is read from the VAL of the attr element whose NAME is ID, and becomes the
        // suffix of the refs metadata key.
        XMLElement custNum = client.getSingleNode("attr[@NAME=ID]");
        String clientId = custNum.getAttribute("VAL").toString();

        XMLElement extAccounts;
        if ((extAccounts = client.getSingleNode("ext_accounts")) != null) {
            // Refreshes the ext_accounts reference in the client store through the base-class
            // refreshRef.
            refreshRef(extAccounts, "ext_accounts", ExtAccountsInfo.class, clientCtx);

            RefsMetaInfo meta = bankCtx.load(RefsMetaInfo.class);
            if (meta != null) {
                // Example: client id 42 sets the key "ext_accounts.42".
                meta.refs.set("ext_accounts." + clientId, "");
                bankCtx.updateOrm(meta);
            } else {
                // Thrown after ext_accounts has already been refreshed, so the client store keeps
                // the new data while the metadata is not updated.
                throw new RuntimeException(Messages.get("RefMetaNotFound", 0));
            }
        }

        Handler.writeLog("Сохранен ClientInfo: " + clientInfoVersion);
    }

    /**
     * Upserts employees by externalId and then deletes every stored employee absent from the
     * reply. Example: stored 1 and 2, reply 2 and 3 gives added 1, updated 1, removed 1.
     */
    private void processClientEmployees(Enumeration<XMLElement> employees, IVelnovioDao clientCtx) throws Exception {
        if (employees == null) {
            return;
        }
        int addedCount = 0;
        int updatedCount = 0;
        List<Long> processed = new ArrayList<>();

        while (employees.hasMoreElements()) {
            XMLElement empl = (XMLElement) employees.nextElement();
            String szId = empl.getStringAttribute("ID");
            // ID must be numeric; a bad value throws and stops processing, leaving the earlier
            // employees already written.
            Long id = Long.parseLong(szId);

            ClientEmployee e = new ClientEmployee();
            e.externalId = id;
            e.name = empl.getStringAttribute("NAME");
            e.firstName = empl.getStringAttribute("FIRST_NAME");
            e.lastName = empl.getStringAttribute("LAST_NAME");
            e.patronymic = empl.getStringAttribute("PATRONYMIC");
            e.position = empl.getStringAttribute("POSITION");
            e.status = empl.getStringAttribute("STATUS");
            e.departmentCode = empl.getIntAttribute("DEPARTMENT_CODE");
            e.role = empl.getStringAttribute("ROLE");
            e.snils = empl.getStringAttribute("SNILS");
            e.z0IdCardType = empl.getStringAttribute("IDCARD_TYPE");
            e.z0IdCardSerial = empl.getStringAttribute("IDCARD_SERIAL");
            e.z0IdCardNumber = empl.getStringAttribute("IDCARD_NUMBER");
            String szDate = empl.getStringAttribute("IDCARD_ISSUE_DATE");
            // An absent issue date stays null; a present one must match the base-class sdf format
            // or parsing throws.
            e.z0IdCardIssueDate = (szDate == null) ? null : sdf.parse(szDate);
            e.z0IdCardIssuer = empl.getStringAttribute("IDCARD_ISSUER");
            e.z0IdCardCodeSubdivision = empl.getStringAttribute("IDCARD_CODE_SUBDIVISION");
            e.z0IdCardOther = empl.getStringAttribute("IDCARD_OTHER");

            ClientEmployee predeccsor = clientCtx.loadClientEmployee(id);

            if (predeccsor != null) {
                // Reusing the stored oid makes updateOrm overwrite the existing row, including
                // with nulls for attributes the reply omits.
                e.oid = predeccsor.oid;
                clientCtx.updateOrm(e);
                ++updatedCount;
            } else {
                clientCtx.insertOrm(e);
                ++addedCount;
            }
            processed.add(id);
        }

        int removedCount = 0;

        // Collects the stale employees first, then deletes them one by one by externalId.
        List<ClientEmployee> todelete = clientCtx.listClientEmployees().stream().filter(e -> {
            if (!processed.contains(e.externalId)) {
                return true;
            }
            return false;
        }).collect(Collectors.toList());

        for (ClientEmployee e : todelete) {
            clientCtx.deleteClientEmployee(e.externalId);
            removedCount++;
        }

        Handler.writeLog(MessageFormat.format("Сотрудников добавлено - {0}; обновлено - {1}; удалено - {2}", addedCount,
                updatedCount, removedCount));
    }

    /**
     * Reports progress as REQULoginInfo messages: an insert on start, then an update with OK and
     * the count or with ERR. Any exception is caught and reported, so a bad login section never
     * stops the later sections.
     */
    private void processLoginInfo(XMLElement logins, IVelnovioDao clientCtx, List<ServerResponse> messages) {
        if (logins == null || logins.countChildren() == 0) {
            return;
        }

        // Only the first child is read and must be named "diff".
        XMLElement u = (XMLElement) logins.getChildren().elementAt(0);

        Handler.writeLog("Обновление справочника сеансов работы");
        messages.add(
                ActionInfo.makeInsert("REQULoginInfo", Messages.get("RefreshLoginInfo")));
        try {
            if (!clientCtx.existsSchema(LoginInfo.class))
                clientCtx.createSchema(LoginInfo.class);
            int count = 0;
            // Checked before the table is cleared, so a wrong root keeps the old logins; an
            // unknown entry later in the loop fails after clearing and leaves the table partly
            // refilled.
            if (!"diff".equals(u.getName())) {
                throw new SinkerException(4, Messages.get("ServerRespError"));
            }
            clientCtx.deleteOrms(LoginInfo.class);
            Enumeration logs = u.getNodes();
            while (logs.hasMoreElements()) {
                XMLElement loginU = (XMLElement) logs.nextElement();
                if (!"insert".equals(loginU.getName()) && !"update".equals(loginU.getName())) {
                    throw new SinkerException(4, Messages.get("ServerRespError"));
                }
                LoginInfo login = parseLoginInfo(loginU.getContent());
                // Both insert and update entries are stored as new rows, since the table was
                // cleared; only insert entries are counted.
                if ("insert".equals(loginU.getName())) {
                    ++count;
                    // Example: an inserted login with credentialType 0 and isAllowed "0" adds an
                    // ERR message naming its region, yet the login is still stored and counted.
                    if ((login.credentialType == 0) && !"1".equals(login.isAllowed))
                        messages.add(ActionInfo.makeUpdate("REQULoginInfo", "ERR", Messages.get("Error"),
                            Messages.get("NotAllowedLogin", login.region)));
                }
                clientCtx.insertOrm(login);
                Handler.writeLog("Вставлен сеанс работы от " + login.time);
            }
            messages.add(
                    ActionInfo.makeUpdate("REQULoginInfo", "OK", Messages.get("LoginsCount", Integer.toString(count))));
        } catch (Exception e) {
            Handler.writeLog(e);
            messages.add(
                    ActionInfo.makeUpdate("REQULoginInfo", "ERR", Messages.get("Error"), e.getMessage()));
        }
    }

    /**
     * Replaces both CertificateInfo and KeyInfo rows, one of each per cert node; a missing
     * certificates node leaves both tables unchanged.
     */
    private void processCertificate(XMLElement certificates, IVelnovioDao clientCtx) throws Exception {
        if (certificates == null) {
            return;
        }
        clientCtx.deleteOrms(CertificateInfo.class);
        // Ключи клиента (KeyInfo), которыми подписываются документы, - по их сертификатам.
        if (!clientCtx.existsSchema(KeyInfo.class))
            clientCtx.createSchema(KeyInfo.class);
        clientCtx.deleteOrms(KeyInfo.class);

        Enumeration en = certificates.getNodes("cert");
        while (en.hasMoreElements()) {
            XMLElement cert = (XMLElement) en.nextElement();
            CertificateInfo certInfo = new CertificateInfo();
            certInfo.keyId = cert.getStringAttribute("id");
            // id must be a long and signGroup an int; otherwise parsing throws mid-loop.
            certInfo.signGroup = Integer.parseInt(cert.getStringAttribute("signGroup"));
            // Stores the whole CERTIFICATE element as XML text.
            certInfo.cert = cert.getSingleNode("CERTIFICATE").toString();
            // Inserted before the key's dates are parsed, so a bad date leaves this certificate
            // without a matching KeyInfo row.
            clientCtx.insertOrm(certInfo);
            KeyInfo key = new KeyInfo();
            key.id = Long.parseLong(certInfo.keyId);
            key.group = certInfo.signGroup;
            XMLElement certificate = cert.getSingleNode("CERTIFICATE");
            key.ownerFIO = certificate.getStringAttribute("OWNER");
            // The three dates are read with parseTimestamp and the flag false from the CREATED,
            // VALID_TO and LAST_LOGIN attributes.
            key.zzBeginDate = DateUtils.parseTimestamp(certificate.getStringAttribute("CREATED"), false);
            key.endDate = DateUtils.parseTimestamp(certificate.getStringAttribute("VALID_TO"), false);
            key.lastLoginTime = DateUtils.parseTimestamp(certificate.getStringAttribute("LAST_LOGIN"), false);
            key.status = certificate.getIntAttribute("STATUS");
            key.type = certificate.getIntAttribute("TYPE");
            clientCtx.insertOrm(key);
        }
    }

    /**
     * Replaces the per-document signature counts with one row per info node; sign_num is read as
     * an int.
     */
    private void processDocSignNum(XMLElement signNumInfo, IVelnovioDao clientCtx) throws Exception {
        if (signNumInfo == null)
            return;

        if (!clientCtx.existsSchema(DocSignNum.class))
            clientCtx.createSchema(DocSignNum.class);

        clientCtx.deleteOrms(DocSignNum.class);
        Enumeration en = signNumInfo.getNodes("info");
        while (en.hasMoreElements()) {
            XMLElement ele = (XMLElement)en.nextElement();
            DocSignNum info = new DocSignNum();
            info.account = ele.getStringAttribute("account");
            info.branchId = ele.getStringAttribute("branch_id");
            info.docType = ele.getStringAttribute("type");
            info.signNum = ele.getIntAttribute("sign_num");
            info.z0ByAccount = ele.getStringAttribute("by_account");
            clientCtx.insertOrm(info);
        }
    }

    /**
     * Replaces the sign combinations; each row is keyed either by account and branch or, when
     * account is absent, by document type only.
     */
    private void processSignCombinations(XMLElement signCombinations, IVelnovioDao clientCtx) throws Exception {
        if (signCombinations == null)
            return;

        if (!clientCtx.existsSchema(SignCombination.class))
            clientCtx.createSchema(SignCombination.class);

        clientCtx.deleteOrms(SignCombination.class);
        Enumeration en = signCombinations.getNodes("combination");
        while (en.hasMoreElements()) {
            XMLElement signCombination = (XMLElement)en.nextElement();
            SignCombination sc = new SignCombination();
            String account = signCombination.getStringAttribute("account");
            if (account != null) {
                sc.account = account;
                sc.branchId = signCombination.getStringAttribute("branch_id");
            } else
                sc.docType = signCombination.getStringAttribute("doc_type");
            String emplIds = signCombination.getStringAttribute("employee_ids");
            // employee_ids is separated by ";": "5;7" gives [5, 7]. An empty value yields one
            // empty string, which Long.parseLong rejects.
            String empId[] = emplIds.split(";");
            int i = 0;
            sc.employeeIds = new Long[empId.length];
            for (String e: empId) {
                sc.employeeIds[i++] = Long.parseLong(e);
            }
            clientCtx.insertOrm(sc);
        }
    }

    /**
     * Replaces the key-to-employee table; employee_id must parse as a long.
     */
    private void processKey2EmployeeMap(XMLElement key2Empl, IVelnovioDao clientCtx) throws Exception {
        if (key2Empl == null)
            return;

        if (!clientCtx.existsSchema(KeyId2EmployeeId.class))
            clientCtx.createSchema(KeyId2EmployeeId.class);

        clientCtx.deleteOrms(KeyId2EmployeeId.class);
        Enumeration en = key2Empl.getNodes("key");
        while (en.hasMoreElements()) {
            XMLElement key = (XMLElement)en.nextElement();
            KeyId2EmployeeId k2e = new KeyId2EmployeeId();
            k2e.keyId = key.getStringAttribute("id");
            k2e.employeeId = Long.valueOf(key.getStringAttribute("employee_id"));
            clientCtx.insertOrm(k2e);
        }
    }

    /**
     * Inserts one row with no check for an existing name, so duplicate names in the header become
     * duplicate rows; the caller clears the table first.
     */
    private void updateSystemProperties(String name, String value, IVelnovioDao bankCtx) throws Exception {
        SystemProperty prop = new SystemProperty();
        prop.name = name;
        prop.value = value;
        bankCtx.insertOrm(prop);

        Handler.writeLog("Загружено новое системное свойство " + name + " со значением  " + value);
    }

    /**
     * Returns the IBANK_CODE ids of one bank's accounts and inserts the ones not yet stored;
     * stored accounts are not updated even if number or currency differ. A bank without
     * ClientAccounts returns an empty set.
     */
    private Set<Integer> processClientAccounts(XMLElement bank, IVelnovioDao cs) throws Exception {
        XMLElement bic = bank.getSingleNode("BIC[@TYPE=BIC]");
        String code = bic.getStringAttribute("CODE");

        XMLElement accounts = bank.getSingleNode("ClientAccounts");
        if (accounts == null) {
            Handler.writeLog("Не найдено счетов для банка с БИКом " + code);
            return new HashSet<>();
        }

        Enumeration en = bank.getNodes("ClientAccounts/*");
        XMLElement account;

        Set<Integer> ids = new HashSet<>();
        AccountInfo ai;
        while (en.hasMoreElements()) {
            account = (XMLElement) en.nextElement();

            String number = account.getStringAttribute("NUMBER");
            String currency = account.getStringAttribute("CURRENCY");
            // CREATE_DATE is parsed for every account, even ones already stored, so a bad date
            // fails the whole client section.
            Date openDate = sdf.parse(account.getStringAttribute("CREATE_DATE"));
            int id = account.getIntAttribute("IBANK_CODE");
            ai = cs.findAccount(id);
            if (ai == null) {
                ai = new AccountInfo();
                ai.id = id;
                ai.account = number;
                ai.currency = currency;
                ai.bic = code;
                ai.openDate = openDate;
                // добавляем новый счет
                cs.insertOrm(ai);
                Handler.writeLog("Добавлен AccountInfo: " + ai);
            }

            ids.add(id);
        }
        return ids;
    }

    /**
     * Reads a line-based record whose layout depends on earlier fields: id, type, channel, time,
     * address, result; then owner and sign group for type 0, or owner and login for types 2 and 5;
     * then region and permission when address is non-empty.
     */
    private LoginInfo parseLoginInfo(String loginAsText) throws IOException, ParseException {

        BufferedReader br = new BufferedReader(new StringReader(loginAsText));
        LoginInfo loginInfo = new LoginInfo();
        loginInfo.credentialId = Long.parseLong(br.readLine());
        loginInfo.credentialType = SyncUtils.readInt(br);
        loginInfo.channel = SyncUtils.readString(br);
        // The time line must match the base-class timestamp format, otherwise ParseException is
        // thrown.
        loginInfo.time = timestamp.parse(br.readLine());
        loginInfo.address = SyncUtils.readString(br);
        loginInfo.authResult = SyncUtils.readString(br);
        if (loginInfo.credentialType == 0) {
            loginInfo.zCredentialOwnerName = SyncUtils.readString(br);
            loginInfo.signGroup = SyncUtils.readInt(br);
        }
        if (loginInfo.credentialType == 2 || loginInfo.credentialType == 5) {
            loginInfo.zCredentialOwnerName = SyncUtils.readString(br);
            loginInfo.zLogin = SyncUtils.readString(br);
        }

        // Example: type 0 with an address spans 10 lines (6 + 2 + 2); type 1 without an address
        // spans 6.
        if (loginInfo.address != null && loginInfo.address.length() > 0) {
            loginInfo.region = SyncUtils.readString(br);
            loginInfo.isAllowed = SyncUtils.readString(br);
        }

        return loginInfo;
    }

}
