/*
 * Runs the reference-book step of a bank sync. getRequest reads the stored versions from
 * RefsMetaInfo in the bank database. It lists each book whose version is known and whose table
 * exists, as header/refs/ref name and version. processServerResponse installs a handler for
 * sync/body/refs that reloads each returned book through refreshRef and then records its new
 * version under the same key the request used. The static REFS map ties book names to ORM classes
 * for both directions. It holds six fixed entries and is extended on first use by refs().
 */
package com.melrinia.sinker.services.impl.synchronize;

import com.melrinia.pc_banking.xml.AbstractNodeHandler;
import com.melrinia.pc_banking.xml.XmlFileParser;
import com.melrinia.sinker.ActionInfo;
import com.melrinia.sinker.SyncParams;
import com.melrinia.sinker.core.BankCrossRateInfo;
import com.melrinia.sinker.core.CalendarInfo;
import com.melrinia.sinker.core.ClientSyncInfo;
import com.melrinia.sinker.core.CurrencyInfo;
import com.melrinia.sinker.core.Rate;
import com.melrinia.sinker.core.RefsMetaInfo;
import com.melrinia.sinker.core.RussianSWIFTInfo;
import com.melrinia.sinker.core.XLSTemplate;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.sync.ClientRequests;
import com.melrinia.sinker.thesaurus.Ref;
import com.melrinia.sinker.thesaurus.RefInformator;
import com.melrinia.sinker.thesaurus.RefUpdateScheme;
import com.melrinia.sinker.transport.ServerResponse;
import com.melrinia.util.xml.XMLElement;

import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Справочники банка в iBank.odb. В заголовке запроса - версии имеющихся справочников
 * (RefsMetaInfo "ref.version.&lt;имя&gt;"), сервер присылает только изменившиеся: body/refs/ref
 * name version с записями-строками.
 */
class SyncRefsHelper extends AbstractSyncRequestHelper {

    /**
     * Prefix of every version key in RefsMetaInfo, e.g. "ref.version.currency"; versionKey adds a
     * client suffix for cross rates.
     */
    private static final String VERSION_KEY = "ref.version.";

    /**
     * Insertion-ordered, so requests list the six fixed books first and then the books added by
     * refs(). A class already mapped keeps its fixed name.
     */
    static final Map<String, Class<?>> REFS = new LinkedHashMap<>();

    static {
        REFS.put("bic", RussianSWIFTInfo.class);
        REFS.put("currency", CurrencyInfo.class);
        REFS.put("rate", Rate.class);
        REFS.put("cross_rate", BankCrossRateInfo.class);
        REFS.put("xls_template", XLSTemplate.class);
        REFS.put("calendar", CalendarInfo.class);
    }

    /** Every other reference book of the bank (TUS_IBANK), under the type of its @Ref. */
    private static synchronized Map<String, Class<?>> refs() {
        // The scan repeats on each call until a book named bank_branches is in the map, and it
        // only runs once RefInformator.REF_INFORMATOR is set. Until then, only the six fixed books
        // are synchronized.
        if (!REFS.containsKey("bank_branches") && RefInformator.REF_INFORMATOR != null) {
            for (Class<?> cls : RefInformator.REF_INFORMATOR.getRefClasses(RefUpdateScheme.TUS_IBANK)) {
                // Skips classes already present, so a fixed book such as currency is not
                // registered a second time under its @Ref type.
                if (!REFS.containsValue(cls)) {
                    REFS.put(cls.getAnnotation(Ref.class).type(), cls);
                }
            }
        }
        return REFS;
    }

    /** Ключ версии справочника; кросс-курсы хранятся в БД клиента, и их версия у каждого клиента своя. */
    private static String versionKey(String name, ClientSyncInfo client) {
        // Request and response both build keys here, so the version sent and the version stored
        // always match. For example, cross_rate with clientId 42 gives
        // "ref.version.cross_rate.42", while currency gives "ref.version.currency" for every
        // client.
        return VERSION_KEY + name + (REFS.get(name) == BankCrossRateInfo.class ? "." + client.clientId : "");
    }

    SyncRefsHelper() {
        super("SYNCREFS");
    }

    @Override
    protected XMLElement getRequest(SyncParams syncParams, IVelnovioDao clientCtx, IVelnovioDao bankCtx,
                                    ClientRequests clientRequests, List<ServerResponse> clientMessages) throws Exception {
        XMLElement root = new XMLElement("sync");
        // Needed for the per-client cross-rate key and for the header.
        ClientSyncInfo client = clientCtx.loadClientSyncInfo();
        XMLElement header = prepareHeader(client, syncParams);
        XMLElement refs = new XMLElement("refs");
        // With no RefsMetaInfo, every version is null and the refs element goes out empty.
        RefsMetaInfo meta = bankCtx.load(RefsMetaInfo.class);
        // Calling refs() here runs the lazy scan before REFS.get is used below.
        for (String name : refs().keySet()) {
            String version = meta == null ? null : meta.refs.get(versionKey(name, client));
            // Cross rates are checked in the client database and all other books in the bank
            // database. This is the same split refreshRef uses below. A book with no stored
            // version or no table is not listed.
            if (version != null && (REFS.get(name) == BankCrossRateInfo.class ? clientCtx : bankCtx).existsSchema(REFS.get(name))) {
                XMLElement ref = new XMLElement("ref");
                ref.setAttribute("name", name);
                ref.setAttribute("version", version);
                refs.addChild(ref);
            }
        }
        header.addChild(refs);
        root.addChild(header);
        // The body stays empty because everything this step asks for is in the header.
        root.addChild(new XMLElement("body"));
        return root;
    }

    /**
     * Справочники не зависят от отметки времени клиента: их версии в заголовке.
     */
    @Override
    protected String getTimestamp(SyncParams syncParams) {
        return null;
    }

    @Override
    protected void processServerResponse(ClientSyncInfo clientSyncInfo, boolean isAccess, XmlFileParser parser,
                                         List<ServerResponse> messages, ClientRequests clientRequests,
                                         IVelnovioDao clientCtx, IVelnovioDao bankCtx) throws Exception {
        parser.addNodeListener("sync/body/refs", new AbstractNodeHandler(true) {
            @Override
            public void handle(XMLElement node, Enumeration<XMLElement> refs) throws Exception {
                while (refs.hasMoreElements()) {
                    XMLElement ref = refs.nextElement();
                    String name = ref.getStringAttribute("name");
                    // Names this side does not map are skipped, and no version is recorded for
                    // them.
                    Class<?> orm = refs().get(name);
                    if (orm == null) {
                        continue;
                    }
                    // Cross rates go to the client database and every other book to the bank
                    // database.
                    refreshRef(ref, name, orm, orm == BankCrossRateInfo.class ? clientCtx : bankCtx);
                    // The version is saved only after refreshRef returns, so a failed reload keeps
                    // the old version and the book is requested again next time. Reloading meta
                    // for each book also persists earlier books even if a later one fails.
                    RefsMetaInfo meta = bankCtx.load(RefsMetaInfo.class);
                    if (meta == null) {
                        meta = new RefsMetaInfo();
                    }
                    // Uses clientSyncInfo so a cross-rate version lands under this client's own
                    // key.
                    meta.refs.set(versionKey(name, clientSyncInfo), ref.getStringAttribute("version"));
                    bankCtx.updateOrm(meta);
                    // The number of ref children is reported as the record count.
                    messages.add(ActionInfo.makeUpdate("REFS." + name, "OK",
                            "Обновлен справочник " + name + ": записей " + ref.countChildren()));
                }
            }
        });
    }
}
