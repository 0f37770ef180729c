/*
 * Replaces whole tables of bank records with what the reply lists. The handler registered in
 * processServerResponse looks up the kind of each records element in KINDS, empties that table and
 * inserts one record per row built by toRecord. Kinds not in the map are skipped, and kinds
 * missing from the reply are left as they were. toRecord sends each attribute to an ORM field, to
 * the content lines of records that have a content field, or to the value array of ContentRef
 * records. Array slots are placed by the type description or by PLAIN_CONTENT, and toValue
 * converts each value by its formatter.
 */
package com.melrinia.sinker.services.impl.synchronize;

import com.melrinia.pc_banking.xml.AbstractNodeHandler;
import com.melrinia.pc_banking.xml.XmlFileParser;
import com.melrinia.sinker.ActionInfo;
import com.melrinia.sinker.Handler;
import com.melrinia.sinker.SyncParams;
import com.melrinia.sinker.content.ContentField;
import com.melrinia.sinker.content.ContentMeta;
import com.melrinia.sinker.core.AcceptCriteriaInfo;
import com.melrinia.sinker.core.BudgetAccountsInfo;
import com.melrinia.sinker.core.BudgetCodeInfo;
import com.melrinia.sinker.core.BudgetCodeSectionInfo;
import com.melrinia.sinker.core.BudgetCodesRefInfo;
import com.melrinia.sinker.core.BudgetInfo;
import com.melrinia.sinker.core.BudgetItemInfo;
import com.melrinia.sinker.core.ClientSyncInfo;
import com.melrinia.sinker.core.ContentRef;
import com.melrinia.sinker.core.Contract;
import com.melrinia.sinker.core.CurmContractInfo;
import com.melrinia.sinker.core.CurmGtd;
import com.melrinia.sinker.core.InvestmentInfo;
import com.melrinia.sinker.core.MailboxInfo;
import com.melrinia.sinker.core.SalaryTransitAccountsInfo;
import com.melrinia.sinker.core.SentMessageInfo;
import com.melrinia.sinker.core.StateCharge;
import com.melrinia.sinker.core.WebTexts;
import com.melrinia.sinker.dao.IVelnovioDao;
import com.melrinia.sinker.sync.ClientRequests;
import com.melrinia.sinker.transport.ServerResponse;
import com.melrinia.util.xml.XMLElement;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Записи банка о клиенте, которые читают отчеты и обработчики: бюджеты и их справочники, договоры,
 * контракты и ГТД валютного контроля, критерии акцепта документов, отправленные уведомления,
 * госпошлины, депозитные продукты, транзитные счета зарплатного проекта, почтовые ящики банка (получатели писем), тексты банка (iBank.odb).
 * Ответ - body/records kind="вид" со строками; присланный вид заменяется целиком. Атрибуты строки - поля класса записи с теми же
 * именами; у записей справочников (ContentRef) остальные атрибуты - поля содержимого по именам их
 * описания (числа, суммы и даты - по форматеру поля), у записей с полем content - его строки
 * КЛЮЧ=значение.
 */
class SyncRecordsHelper extends AbstractSyncRequestHelper {

    /**
     * Maps the kind name in the reply to the ORM class of its table; insertion order is kept, but
     * lookup is by name only.
     */
    static final Map<String, Class<?>> KINDS = new LinkedHashMap<>();

    /** Поля содержимого справочников без описания в прошивке, по номерам: имя:s - строка, имя:n - число. */
    private static final Map<Class<?>, String[]> PLAIN_CONTENT = new LinkedHashMap<>();

    static {
        KINDS.put("budget", BudgetInfo.class);
        KINDS.put("budget_item", BudgetItemInfo.class);
        KINDS.put("budget_codes_ref", BudgetCodesRefInfo.class);
        KINDS.put("budget_codes_sections", BudgetCodeSectionInfo.class);
        KINDS.put("budget_codes", BudgetCodeInfo.class);
        KINDS.put("budget_accounts", BudgetAccountsInfo.class);
        KINDS.put("contract", Contract.class);
        KINDS.put("curm_contract", CurmContractInfo.class);
        KINDS.put("curm_gtd", CurmGtd.class);
        KINDS.put("accept_criteria", AcceptCriteriaInfo.class);
        KINDS.put("sent_message", SentMessageInfo.class);
        KINDS.put("state_charge", StateCharge.class);
        KINDS.put("investment", InvestmentInfo.class);
        KINDS.put("web_text", WebTexts.class);
        KINDS.put("salary_transit_accounts", SalaryTransitAccountsInfo.class);
        KINDS.put("mailboxes", MailboxInfo.class);
        // Array position is the content slot: for BudgetCodeSectionInfo, NAME goes to 0,
        // IS_DEFAULT to 1 and TYPE to 2. Null entries reserve slots that no attribute can fill, so
        // BudgetAccountsInfo puts BIC at 2 and ACCOUNT at 3, with 0 and 1 left null.
        PLAIN_CONTENT.put(BudgetCodeSectionInfo.class, new String[] {"NAME:s", "IS_DEFAULT:n", "TYPE:n"});
        PLAIN_CONTENT.put(BudgetAccountsInfo.class, new String[] {null, null, "BIC:s", "ACCOUNT:s"});
    }

    SyncRecordsHelper() {
        super("SYNCRECORDS");
    }

    @Override
    protected void processServerResponse(ClientSyncInfo clientSyncInfo, boolean isAccess, XmlFileParser parser,
                                         List<ServerResponse> messages, ClientRequests clientRequests,
                                         IVelnovioDao clientCtx, IVelnovioDao bankCtx) throws Exception {
        parser.addNodeListener("sync/body/records", new AbstractNodeHandler(true) {
            @Override
            public void handle(XMLElement node, Enumeration<XMLElement> kinds) throws Exception {
                while (kinds.hasMoreElements()) {
                    XMLElement kind = kinds.nextElement();
                    Class<?> orm = KINDS.get(kind.getStringAttribute("kind"));
                    if (orm == null) {
                        continue;
                    }
                    // WebTexts records are kept in the bank context; every other kind is stored
                    // with the client.
                    IVelnovioDao dao = orm == WebTexts.class ? bankCtx : clientCtx;
                    if (!dao.existsSchema(orm)) {
                        dao.createSchema(orm);
                    }
                    // Delete, then insert: a kind sent with no rows leaves its table empty.
                    dao.deleteOrms(orm);
                    for (XMLElement row : kind.getChildren()) {
                        dao.insertOrm(toRecord(orm, row));
                    }
                    Handler.writeLog("Записи банка " + kind.getStringAttribute("kind") + ": " + kind.countChildren());
                    messages.add(ActionInfo.makeUpdate("RECORDS." + kind.getStringAttribute("kind"), "OK",
                            "Получены записи " + kind.getStringAttribute("kind") + ": " + kind.countChildren()));
                }
            }
        });
    }

    private Object toRecord(Class<?> orm, XMLElement row) throws Exception {
        Object record = orm.getDeclaredConstructor().newInstance();
        // Records that are not ContentRef take only fields and content lines; ContentRef records
        // also fill the content array.
        ContentRef ref = record instanceof ContentRef ? (ContentRef) record : null;
        String[] plain = PLAIN_CONTENT.get(orm);
        // The type description is used only when no PLAIN_CONTENT entry exists; with one, meta
        // stays null and names are matched against the table.
        ContentMeta meta = ref == null || plain != null ? null : ref.getMeta();
        List<Object> content = new ArrayList<>();
        StringBuilder lines = new StringBuilder();
        Enumeration<String> names = row.enumerateAttributeNames();
        while (names.hasMoreElements()) {
            String name = names.nextElement();
            String value = row.getStringAttribute(name);
            ContentField field = meta == null ? null : meta.getField(name);
            // id is -1 when the name is neither a described field nor in the plain table, which
            // sends the attribute to setField below.
            int id = field != null ? field.getId() : plainId(plain, name);
            // hasField sees only public fields, while setField finds declared fields of any
            // visibility. A non-ContentRef class with a public content field collects the names it
            // lacks as KEY=value lines.
            if (ref == null && !hasField(orm, name) && hasField(orm, "content")) {
                // поля, которых у записи нет, - в ее содержимое строками КЛЮЧ=значение
                lines.append(name).append('=').append(value).append('\n');
                continue;
            }
            if (ref == null || id < 0) {
                setField(record, name, value);
                continue;
            }
            // Pads with nulls so that set(id) works when slots arrive out of order.
            while (content.size() <= id) {
                content.add(null);
            }
            // For the plain table the formatter is the text after the colon, so BIC:s gives s, and
            // toValue returns the value unchanged.
            String formater = field != null ? field.getFormater() : plain[id].substring(plain[id].indexOf(':') + 1);
            content.set(id, toValue(formater, value));
        }
        if (lines.length() > 0) {
            setField(record, "content", lines.toString());
        }
        if (ref != null) {
            // The array is padded to the full field count so that slots with no attribute hold
            // null; it is longer only if an id reached past that count.
            int size = meta != null ? meta.getFieldCount() : plain.length;
            while (content.size() < size) {
                content.add(null);
            }
            ref.content = content.toArray();
        }
        return record;
    }

    private static boolean hasField(Class<?> orm, String name) {
        try {
            // getField also finds inherited public fields; a missing field is reported as false.
            return orm.getField(name) != null;
        } catch (NoSuchFieldException e) {
            return false;
        }
    }

    private static int plainId(String[] plain, String name) {
        // Matches the name followed by a colon as a prefix, so NAME does not match NAME_X; a null
        // table yields -1.
        for (int i = 0; plain != null && i < plain.length; i++) {
            if (plain[i] != null && plain[i].startsWith(name + ":")) {
                return i;
            }
        }
        return -1;
    }

    /** Число без дробной части - Long (номера, ключи дерева, ссылки), сумма - BigDecimal, дата - Date. */
    private Object toValue(String formater, String value) throws Exception {
        // Blank input gives null for every formatter.
        if (value == null || value.trim().isEmpty()) {
            return null;
        }
        String v = value.trim();
        if ("date".equals(formater)) {
            // More than 10 characters is read as a day with time, otherwise as a day only.
            return v.length() > 10 ? timestamp.parse(v) : sdf.parse(v);
        }
        if ("amount".equals(formater)) {
            return new BigDecimal(v.replace(',', '.'));
        }
        if ("number".equals(formater) || "n".equals(formater)) {
            // An integer such as -7 becomes Long -7; anything else, such as 12,50, becomes
            // BigDecimal 12.50 after the comma is replaced.
            return v.matches("-?\\d+") ? (Object) Long.valueOf(v) : new BigDecimal(v.replace(',', '.'));
        }
        // Unknown formatters, s included, return the value untrimmed.
        return value;
    }
}
